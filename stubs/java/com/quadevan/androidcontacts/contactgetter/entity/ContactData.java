/*
 * Stand-in for the contacts getter library: one contact of the phone's contacts provider (its id,
 * display name and lookup key).
 */
package com.quadevan.androidcontacts.contactgetter.entity;

public class ContactData {

    private final int contactId;
    private final String compositeName;
    private final String lookupKey;

    public ContactData(int contactId, String compositeName, String lookupKey) {
        this.contactId = contactId;
        this.compositeName = compositeName;
        this.lookupKey = lookupKey;
    }

    public int getContactId() {
        return contactId;
    }

    public String getCompositeName() {
        return compositeName;
    }

    public String getLookupKey() {
        return lookupKey;
    }
}
