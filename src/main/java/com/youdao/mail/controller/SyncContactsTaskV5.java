/*
 * Does the same contact import and lookup as the V3 class, but through ContactsContract, writing
 * each new contact as a raw contact under a fixed account name and type. addContacts passes each
 * entry to addContact. addContact skips the entry when hasContact finds an email row with the same
 * display name; otherwise it calls createContact, which builds and applies one batch of inserts.
 * createGroup applies a separate batch that adds a visible, non-syncing group for the same account
 * pair. The queryContactsWithEmail overloads read the email data with one shared projection and
 * sort, either filtered by typed text or unfiltered.
 */
package com.youdao.mail.controller;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.mail.info.MailContact;

import java.util.ArrayList;
import java.util.LinkedList;

public final class SyncContactsTaskV5 {

    private static final String TAG = "SyncContactsTaskV5";
    /**
     * Column order is id, display name, address; getEmailNameAndValue names the last two.
     */
    private static final String[] PROJECTION = { Contacts._ID,
            Contacts.DISPLAY_NAME, Email.DATA
    };
    private static final String SORT = Contacts.TIMES_CONTACTED + " DESC, "
            + Contacts.DISPLAY_NAME;
    /**
     * These two values form the account pair stamped on every raw contact and on the group from
     * createGroup, so entries created before and after a change to either would not share an
     * account.
     */
    public static final String MY_CONTACT_TYPE_KEY = "com.youdao.com";
    public static final String MY_CONTACT_NAME = "Pumail";

    /**
     * Stops at the first contact whose batch throws; entries processed before it stay inserted.
     */
    public static void addContacts(Context context, LinkedList<MailContact> mailContacts) throws RemoteException,
            OperationApplicationException {
        for (MailContact mc : mailContacts) {
            addContact(context.getContentResolver(), mc);
        }
    }

    public static void addContact(ContentResolver resolver, MailContact mc) throws RemoteException, OperationApplicationException {
        if (hasContact(resolver, mc)) {
            return;
        }
        Log.d(TAG, "Add new contact " + mc.name);
        createContact(resolver, mc);
    }

    /**
     * Searches the email table, so only a contact with at least one email row and this exact
     * display name counts; a same-named contact without email is not found, and a second one gets
     * created. A null name is searched as the text null because of String.valueOf.
     */
    public static boolean hasContact(ContentResolver resolver, MailContact mc) {
        String name = mc.getName();
        String selection = Contacts.DISPLAY_NAME + "=?";
        Cursor cursor = resolver.query(Email.CONTENT_URI,
                new String[] {
                    Email._ID
                },
                selection, new String[] {
                    String.valueOf(name)
                }, null);

        if (cursor == null) {
            return false;
        } else {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }

        }

    }

    public static void createGroup(ContentResolver resolver) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // GROUP_VISIBLE 1 makes the group shown, and SHOULD_SYNC 0 keeps it out of syncing.
        ops.add(ContentProviderOperation.newInsert(Groups.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, MY_CONTACT_NAME)
                .withValue(RawContacts.ACCOUNT_TYPE, MY_CONTACT_TYPE_KEY)
                .withValue(Groups.GROUP_VISIBLE, 1)
                .withValue(Groups.SHOULD_SYNC, 0).build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    public static void createContact(ContentResolver resolver, MailContact mc) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // make contact entry
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, MY_CONTACT_TYPE_KEY)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, MY_CONTACT_NAME)
                .build());

        // Add Name
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        mc.getName()).build());

        // The phone is saved with the mobile type, and only when it is non-empty.
        if (!TextUtils.isEmpty(mc.phoneNumber)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mc.phoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }

        // The email is saved with the other type, and only when it is non-empty.
        if (!TextUtils.isEmpty(mc.mailAddress)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, mc.mailAddress)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                    .build());
        }

        // All inserts reach the provider in one applyBatch call; a failure surfaces as
        // RemoteException or OperationApplicationException to the caller.
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    public static String[] getEmailNameAndValue() {
        return new String[] { Contacts.DISPLAY_NAME,
                Email.DATA };
    }

    public static Cursor queryContactsWithEmail(ContentResolver resolver,
            CharSequence seq) {
        // Null is treated as empty text before encoding.
        if (seq == null) {
            seq = "";
        }
        // The typed text is percent-encoded, so characters such as slashes or spaces stay inside
        // one path segment of the filter Uri.
        Uri uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI,
                Uri.encode(seq.toString()));
        Cursor c = resolver.query(uri, PROJECTION, null, null, SORT);
        Log.d(TAG, uri.toString());
        Log.d(TAG, "The number of query is " + c.getCount());
        return c;
    }

    public static Cursor queryContactsWithEmail(ContentResolver resolver) {
        // Unfiltered: every email row, in the shared order.
        return resolver.query(Email.CONTENT_URI, PROJECTION, null, null, SORT);
    }

}
