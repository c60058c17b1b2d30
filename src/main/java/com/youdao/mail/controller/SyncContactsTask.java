/*
 * Routes every contacts call, unchanged, to SyncContactsTaskV5 or SyncContactsTaskV3, choosing by
 * the running SDK level each time it is called. The answer never changes on a given device, so all
 * calls reach the same implementation.
 */
package com.youdao.mail.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;

import com.youdao.mail.info.MailContact;

import java.util.LinkedList;

/**
 * The phone's contacts, through ContactsContract (SyncContactsTaskV5) from SDK 5 on and through
 * the older People API (SyncContactsTaskV3) before.
 */
public final class SyncContactsTask {

    private static boolean useContactsContract() {
        // ECLAIR is API level 5; that level and every later one use V5.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /**
     * Exceptions from the chosen implementation reach the caller as they are.
     */
    public static void addContacts(Context context, LinkedList<MailContact> mailContacts)
            throws RemoteException, OperationApplicationException {
        if (useContactsContract()) {
            SyncContactsTaskV5.addContacts(context, mailContacts);
        } else {
            SyncContactsTaskV3.addContacts(context, mailContacts);
        }
    }

    public static String[] getEmailNameAndValue() {
        return useContactsContract() ? SyncContactsTaskV5.getEmailNameAndValue()
                : SyncContactsTaskV3.getEmailNameAndValue();
    }

    /**
     * The cursor and its columns come from the same implementation that getEmailNameAndValue
     * picks.
     */
    public static Cursor queryContactsWithEmail(ContentResolver resolver, CharSequence seq) {
        return useContactsContract() ? SyncContactsTaskV5.queryContactsWithEmail(resolver, seq)
                : SyncContactsTaskV3.queryContactsWithEmail(resolver, seq);
    }

    public static Cursor queryContactsWithEmail(ContentResolver resolver) {
        return useContactsContract() ? SyncContactsTaskV5.queryContactsWithEmail(resolver)
                : SyncContactsTaskV3.queryContactsWithEmail(resolver);
    }
}
