/*
 * Sends through MailerService's path with an empty attachment list, so send takes its plain-text
 * branch and never checks for the form photos.
 */
package com.soldaria.yogacom.pro.util;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Sends the welcome mail with the profile's password to the user, by SMTP through the same
 * server as MailerService, without attachments. Same extras and result codes as MailerService.
 */
public class PasswordMailerService extends MailerService {

    public PasswordMailerService() {
        super("PasswordMailerService");
    }

    @Override
    protected List<File> attachments() {
        return Collections.emptyList();
    }
}
