/*
 * Stand-in for the contacts getter library: reads one contact from the phone's contacts provider
 * (ContactsContract).
 */
package com.quadevan.androidcontacts.contactgetter.main.contactsGetter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.quadevan.androidcontacts.contactgetter.entity.ContactData;
import com.quadevan.androidcontacts.contactgetter.main.FieldType;

public class ContactsGetterBuilder {

    private final Context context;

    public ContactsGetterBuilder(Context context) {
        this.context = context;
    }

    /** ContactData here holds only the id, display name and lookup key, read whatever fields are asked for. */
    public ContactsGetterBuilder addField(FieldType... fieldTypes) {
        return this;
    }

    /** The contact with this id, or null when there is none. */
    public ContactData getById(int id) {
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(id)}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new ContactData(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
        }
    }
}
