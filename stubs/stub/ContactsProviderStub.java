/*
 * STAND-IN, not the real provider: a small in-memory replacement for the phone's contacts
 * provider (ContactsContract), which is part of the host and missing under Robolectric. The
 * host's part registers it under ContactsContract.AUTHORITY. It keeps what SyncContactsTaskV5's
 * applyBatch inserts (raw contacts and their name, phone and email data rows, joined by back
 * references) and answers the email queries the app makes: Email.CONTENT_URI, with an optional
 * "display_name=?" selection, and Email.CONTENT_FILTER_URI, by prefix of name or address. It also
 * lists the raw contacts with the account they are filed under (RawContacts.CONTENT_URI).
 */
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps inserted raw contacts and data rows in two in-memory lists, giving each row an _id equal
 * to its 1-based position, and answers raw-contact listings and email queries by joining each
 * email row to its raw contact's structured-name row for the display name.
 */
public class ContactsProviderStub extends ContentProvider {

    private static final String[] EMAIL_COLUMNS = {Email._ID, Contacts.DISPLAY_NAME, Email.DATA, Contacts.TIMES_CONTACTED};

    private final List<ContentValues> rawContacts = new ArrayList<ContentValues>();
    private final List<ContentValues> data = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> table;
        if (uri.getPath().startsWith(RawContacts.CONTENT_URI.getPath())) {
            table = rawContacts;
        } else if (uri.getPath().startsWith(Data.CONTENT_URI.getPath())) {
            table = data;
        } else {
            return ContentUris.withAppendedId(uri, 0);
        }
        ContentValues row = new ContentValues(values);
        row.put("_id", table.size() + 1);
        table.add(row);
        return ContentUris.withAppendedId(uri, table.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String prefix = null;
        if (uri.getPath().equals(RawContacts.CONTENT_URI.getPath())) {
            MatrixCursor cursor = new MatrixCursor(new String[] {RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE});
            for (ContentValues row : rawContacts) {
                cursor.addRow(new Object[] {row.get("_id"), row.get(RawContacts.ACCOUNT_NAME), row.get(RawContacts.ACCOUNT_TYPE)});
            }
            return cursor;
        } else if (uri.getPath().startsWith(Email.CONTENT_FILTER_URI.getPath())) {
            prefix = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment().toLowerCase() : "";
        } else if (!uri.getPath().equals(Email.CONTENT_URI.getPath())) {
            return null;
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (ContentValues row : data) {
            if (!Email.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                continue;
            }
            String name = displayName(row.getAsLong(Data.RAW_CONTACT_ID));
            String address = row.getAsString(Email.DATA);
            if (selection != null && selection.equals(Contacts.DISPLAY_NAME + "=?") && !selectionArgs[0].equals(name)) {
                continue;
            }
            if (prefix != null && !name.toLowerCase().startsWith(prefix) && !address.toLowerCase().startsWith(prefix)) {
                continue;
            }
            rows.add(new Object[] {row.getAsLong("_id"), name, address, 0});
        }
        rows.sort((a, b) -> ((String) a[1]).compareToIgnoreCase((String) b[1]));
        String[] columns = projection == null ? EMAIL_COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                for (int j = 0; j < EMAIL_COLUMNS.length; j++) {
                    if (EMAIL_COLUMNS[j].equals(columns[i])) {
                        values[i] = row[j];
                    }
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private String displayName(long rawContactId) {
        for (ContentValues row : data) {
            if (row.getAsLong(Data.RAW_CONTACT_ID) == rawContactId
                    && StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                return row.getAsString(StructuredName.DISPLAY_NAME);
            }
        }
        return "";
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, while the Android contacts provider reports a MIME type for
        // the URIs it serves.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports 0 rows, unlike the Android contacts provider, which removes
        // the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
