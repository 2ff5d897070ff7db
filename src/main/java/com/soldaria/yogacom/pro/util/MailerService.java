/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras,
 * send builds and sends one SMTP message, and the outcome goes back through the ResultReceiver
 * extra. attachments() decides the files, so a subclass changes what is attached by overriding it
 * alone. With files the message is multipart: the text first, then each file as an image/png part;
 * without files it is a plain text message. Any exception, from a missing photo to a refused
 * connection, ends as RESULT_FAILED.
 */
package com.soldaria.yogacom.pro.util;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.MailcapCommandMap;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends the individual-program request form by SMTP, with the two photos that
 * RequestProgramActivity leaves in the data folder's /temp/.
 *
 * Extras: Intent.EXTRA_EMAIL (the recipient, a String), Intent.EXTRA_SUBJECT,
 * Intent.EXTRA_TEXT, and "ResultReceiver", which gets send(RESULT_SENT, null) once the mail is
 * sent and send(RESULT_FAILED, null) when it could not be.
 */
public class MailerService extends IntentService {

    private static final String TAG = "MailerService";

    /** The SMTP server the app's mail goes through, and the address it is sent from. */
    static final String SMTP_HOST = "smtp.example";
    static final int SMTP_PORT = 25;
    static final String SENDER = "noreply@smtp.example";

    public static final int RESULT_SENT = 1;
    public static final int RESULT_FAILED = 2;

    /**
     * The content handlers for the parts built here, named directly rather than looked up in
     * whichever META-INF/mailcap comes first on the class path (another mail library's may).
     */
    private static final MailcapCommandMap HANDLERS = new MailcapCommandMap();

    static {
        HANDLERS.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        HANDLERS.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
    }

    /** The photos RequestProgramActivity compresses into the data folder's /temp/. */
    private static final String[] PHOTOS = { "form_photo_side.png", "form_photo_front.png" };

    public MailerService() {
        this("MailerService");
    }

    protected MailerService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Optional: without it the result is not reported, and only a failure leaves a log line.
        ResultReceiver receiver = intent.getParcelableExtra("ResultReceiver");
        int result;
        try {
            send(intent.getStringExtra(Intent.EXTRA_EMAIL), intent.getStringExtra(Intent.EXTRA_SUBJECT),
                    intent.getStringExtra(Intent.EXTRA_TEXT), attachments());
            result = RESULT_SENT;
        } catch (Exception e) {
            Log.w(TAG, "Sending failed", e);
            result = RESULT_FAILED;
        }
        if (receiver != null) {
            receiver.send(result, null);
        }
    }

    /** The files to attach: both form photos. */
    protected List<File> attachments() {
        String folder = Constants.getDataPath(this, "/temp/");
        List<File> files = new ArrayList<File>();
        for (String name : PHOTOS) {
            // Files are only named here; send checks whether they exist.
            files.add(new File(folder, name));
        }
        return files;
    }

    private static void send(String to, String subject, String text, List<File> files)
            throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", SMTP_HOST);
        props.put("mail.smtp.port", String.valueOf(SMTP_PORT));
        // Timeouts in milliseconds, 15 s to connect and 30 s for each read, so an unreachable
        // server fails the intent instead of holding the worker.
        props.put("mail.smtp.connectiontimeout", "15000");
        props.put("mail.smtp.timeout", "30000");
        // The SMTP transport is named too, for the same reason as HANDLERS.
        props.put("mail.smtp.class", "com.sun.mail.smtp.SMTPTransport");
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(SENDER));
        // Strict parsing rejects a malformed address with an AddressException before anything is
        // sent.
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(to.trim(), true));
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());
        if (files.isEmpty()) {
            message.setText(text, "UTF-8");
        } else {
            Multipart multipart = new MimeMultipart();
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(text, "UTF-8");
            textPart.getDataHandler().setCommandMap(HANDLERS);
            multipart.addBodyPart(textPart);
            for (File file : files) {
                // A missing photo stops the whole send, so no mail goes out with fewer attachments
                // than expected.
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                MimeBodyPart filePart = new MimeBodyPart();
                filePart.attachFile(file, "image/png", null);
                multipart.addBodyPart(filePart);
            }
            message.setContent(multipart);
        }
        // Set on the message as well as on the text part, because both the multipart and a plain
        // text body are written through their data handlers.
        message.getDataHandler().setCommandMap(HANDLERS);
        Transport.send(message);
    }
}
