/*
 * Stores mail contacts in the device address book, and reads them back, through the older people
 * and contact-methods content provider. addContacts walks a list and hands each entry to
 * addContact. addContact asks hasContact for a person with the same name and only otherwise calls
 * createContact, which inserts the person plus optional phone and email rows. Every
 * queryContactsWithEmail overload ends in the String overload, which queries the email view with
 * one fixed projection and sort, so callers always get the same column layout whatever the filter.
 */
package com.youdao.mail.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;

import com.youdao.mail.info.MailContact;

import java.util.LinkedList;

public final class SyncContactsTaskV3 {

    /**
     * Column order is id, name, address; getEmailNameAndValue names the last two of these same
     * columns.
     */
    private static final String[] PROJECTION = { People._ID, People.NAME,
            ContactMethods.DATA };
    /**
     * Most-contacted people come first; people with equal counts are ordered by name.
     */
    private static final String SORT_V3 = People.TIMES_CONTACTED + " DESC, "
            + People.NAME;

    /**
     * Each lookup runs after the previous entry's insert, so two list entries with the same name
     * produce only one person.
     */
    public static void addContacts(Context context, LinkedList<MailContact> mailContacts) {
        for (MailContact mc : mailContacts) {
            addContact(context.getContentResolver(), mc);
        }
    }

    public static void addContact(ContentResolver resolver, MailContact mc) {
        if (hasContact(resolver, mc)) {
            return;
        }
        createContact(resolver, mc);
    }

    /**
     * Matches on name alone, and a null name is searched as the empty string; any returned row
     * means the contact exists, and the cursor is closed on both paths.
     */
    public static boolean hasContact(ContentResolver resolver, MailContact mc) {
        String name = mc.name;
        if (name == null) {
            name = "";
        }
        String where = People.NAME + "=?";
        Cursor cursor = resolver.query(People.CONTENT_URI, new String[] {
            People.NAME
        }, where, new String[] {
            name
        }, null);
        if (cursor == null) {
            return false;
        } else {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        }
    }

    /**
     * The phone and email rows are inserted under the Uri returned for the new person, so the
     * person insert has to happen first.
     */
    public static void createContact(ContentResolver resolver, MailContact mc) {
        ContentValues p = new ContentValues();
        p.put(People.NAME, mc.name);
        Uri personInserted = Contacts.People.createPersonInMyContactsGroup(resolver, p);

        // add a phone number
        String phoneNumber = mc.phoneNumber;
        if (phoneNumber != null && phoneNumber.length() > 0) {
            // The same values object is reused; clearing it drops the name so only phone columns
            // are sent.
            p.clear();
            p.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_MOBILE);
            p.put(Contacts.PhonesColumns.ISPRIMARY, 1);
            p.put(Contacts.PhonesColumns.NUMBER, phoneNumber);
            resolver.insert(Uri.withAppendedPath(personInserted,
                    People.Phones.CONTENT_DIRECTORY), p);
        }

        // add an email address
        String mailAddress = mc.mailAddress;
        // A null or empty address adds no email row, so the person can end up with only a name and
        // maybe a phone.
        if (mailAddress != null && mailAddress.length() > 0) {
            p.clear();
            p.put(Contacts.ContactMethodsColumns.TYPE,
                    Contacts.ContactMethodsColumns.TYPE_WORK);
            p.put(Contacts.ContactMethodsColumns.ISPRIMARY, 1);
            p.put(Contacts.ContactMethodsColumns.KIND,
                    Contacts.KIND_EMAIL);
            p.put(Contacts.ContactMethodsColumns.DATA, mailAddress);
            resolver.insert(Uri.withAppendedPath(personInserted,
                    People.ContactMethods.CONTENT_DIRECTORY), p);
        }
    }

    public static String[] getEmailNameAndValue() {
        return (new String[] { Contacts.PeopleColumns.NAME,
            Contacts.ContactMethodsColumns.DATA });
    }

    public static Cursor queryContactsWithEmail(ContentResolver resolver,
            CharSequence seq) {
        String whereClause;
        // For seq "ab" the escaped pattern is 'ab%' and the clause becomes (people.NAME LIKE
        // 'ab%') OR (contact_methods.DATA LIKE 'ab%'), matching names or addresses that start with
        // the typed text.
        if (seq != null) {
            String prefix = seq.toString();
            String likeStr = DatabaseUtils.sqlEscapeString(prefix + '%');
            whereClause = "people." + Contacts.PeopleColumns.NAME + " LIKE " + likeStr
                    + ") OR (contact_methods." + Contacts.ContactMethodsColumns.DATA + " LIKE "
                    + likeStr;
            whereClause = "(" + whereClause + ")";
        } else {
            // A null clause returns every email row.
            whereClause = null;
        }

        return queryContactsWithEmail(resolver, whereClause);
    }

    public static Cursor queryContactsWithEmail(ContentResolver resolver) {
        // Rows with an empty name are left out; a NULL name also fails this SQL comparison.
        String selection = Contacts.PeopleColumns.NAME + " <> ''";
        return queryContactsWithEmail(resolver, selection);
    }

    public static Cursor queryContactsWithEmail(ContentResolver resolver,
            String whereClause) {
        Cursor c = resolver.query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
                PROJECTION, whereClause, null,
                SORT_V3);
        return c;
    }

}
