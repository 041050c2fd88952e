/*
 * Holds message text and a list of Recipient objects, and flattens them into nested Hashtable and
 * Vector values.
 */
package com.renvorio.mdcoder.dao.model;

import java.util.Hashtable;
import java.util.Vector;

public class Message {

    public String message;
    public MDTVector recipients = new MDTVector();

    public Message() {
    }

    /**
     * Produces MessageContent with the text and Recipients with a Vector of one Hashtable per
     * recipient, keyed RecipientAddress and RecipientName, in list order. Hashtable rejects null
     * values, so a null message, address or name throws NullPointerException here.
     */
    public Hashtable bindToMap() {
        Hashtable result = new Hashtable();

        Vector recipientsObject = new Vector();
        for (int i=0; i<this.recipients.size(); i++) {
            // Every element of recipients must be a Recipient, or the cast fails.
            Recipient recipient = (Recipient) this.recipients.elementAt(i);
            Hashtable recipientObject = new Hashtable();
            recipientObject.put("RecipientAddress",recipient.getDeviceAddress());
            recipientObject.put("RecipientName",recipient.getDeviceName());
            recipientsObject.addElement(recipientObject);
        }

        result.put("MessageContent",this.message);
        result.put("Recipients",recipientsObject);
        return result;
    }

    public String getMessage() {
        return this.message;
    }

    public MDTVector getRecipients() {
        return this.recipients;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public void setRecipients(MDTVector value) {
        this.recipients = value;
    }

}
