/*
 * Plain holder for one ticket message: its text, date, order position, author id and removed flag,
 * plus a link back to its Ticket. No method checks or works out anything, so every value is
 * whatever the caller set.
 */
package com.soldaria.yogacom.pro.beans;

/**
 * One message of a support ticket. isMy marks the user's own messages; the helpdesk's answers
 * are the others.
 */
public class TicketComment {

    private int id;
    private boolean isMy;
    private boolean isRemoved;
    private String text;
    private String modificationDate;
    /**
     * Order of the message within its ticket, as given by the caller; nothing here keeps it unique
     * or in sequence.
     */
    private int position;
    private String uuid;
    private String authorId;
    /**
     * The back link is separate from Ticket.comments, so setting one side leaves the other as it
     * was.
     */
    private Ticket ticket;

    public void setId(int id) {
        this.id = id;
    }

    public boolean isMy() {
        return isMy;
    }

    public void setMy(boolean isMy) {
        this.isMy = isMy;
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The helpdesk's author id of the comment, as read from the ticket's XML.
     */
    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }
}
