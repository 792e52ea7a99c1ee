/*
 * Stand-in for the contacts getter library: the kinds of contact data a getter can be asked for.
 */
package com.quadevan.androidcontacts.contactgetter.main;

public enum FieldType {
    EMAILS,
    PHONE_NUMBERS,
    NAME_DATA
}
