/*
 * Support ticket model that also binds its own list row, showing the subject and the ticket
 * number. status is a plain int; TicketStatus gives the numbers it takes through getStatus, and
 * callers convert between the two. comments is filled only when the caller loads it, and uuid and
 * the removed flag are plain stored values.
 */
package com.soldaria.yogacom.pro.beans;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;

import java.util.List;

/**
 * Live support question. identifier is the helpdesk's ticket id, taken from the Location of the
 * created ticket; the local tables link comments to it.
 */
public class Ticket implements IVizualizer {

    /**
     * Helpdesk ticket states with their numeric status ids.
     */
    public enum TicketStatus {
        VMZendeskTicketStatusNew(0),
        VMZendeskTicketStatusOpen(1),
        VMZendeskTicketStatusPending(2),
        VMZendeskTicketStatusSolved(3),
        VMZendeskTicketStatusClosed(4);

        /**
         * The number stored in Ticket.status. For these constants it equals the ordinal, 0 to 4,
         * but getStatus returns it explicitly, so the numbers do not depend on declaration order.
         */
        private final int status;

        private TicketStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    private String identifier;
    /**
     * Holds a TicketStatus number, not the enum, for example 3 for solved.
     */
    private int status;
    private String subject;
    /**
     * Kept as text exactly as given; nothing here parses it.
     */
    private String modificationDate;
    private String uuid;
    /**
     * Only a flag; setting it does not take the ticket out of any list.
     */
    private boolean isRemoved;
    private List<TicketComment> comments;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    public void setRemoved(boolean isRemoved) {
        this.isRemoved = isRemoved;
    }

    /**
     * Null for tickets read by DBHelper.getAllTickets, which loads no comments.
     */
    public List<TicketComment> getComments() {
        return comments;
    }

    public void setComments(List<TicketComment> comments) {
        this.comments = comments;
    }

    @Override
    public void showTo(Activity ctx, View mView, int pos, int itemType) {
        // The row shows the subject and, beside it, the ticket number, e.g. "#123".
        TextView tvSubject = (TextView) mView.findViewById(R.id.ticketSubject);
        tvSubject.setText(subject);
        TextView tvTapped = (TextView) mView.findViewById(R.id.tappedText);
        // Plain concatenation, so the row shows "#null" while the identifier is unset.
        tvTapped.setText("#" + identifier);
    }
}
