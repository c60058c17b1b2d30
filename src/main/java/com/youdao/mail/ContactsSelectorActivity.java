/*
 * Shows the device contacts that have an email address in a multi-choice list and, when the user
 * presses back, returns the checked ones to the caller. A caller starts it with selectContacts and
 * reads the returned string with getSelectContacts in its onActivityResult. The string is attached
 * only when at least one row is checked; otherwise the activity's default cancelled result is
 * kept.
 */
package com.youdao.mail;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.youdao.mail.controller.SyncContactsTask;
import com.youdao.mail.info.Address;

public class ContactsSelectorActivity extends ListActivity {

    private static final String TAG = "ContactsSelector";
    private static final String SELECT_CONTACTS_ACTION = "com.youdao.mail.action.Select_Contacts";
    private static final String SELECT_CONTACTS_EXTRA = "contacts";

    private static final int NAME_KEY = 1;
    private static final int DATA_KEY = 2;

    public static void selectContacts(Activity context, int requestCode) {
        Intent intent = new Intent(SELECT_CONTACTS_ACTION, null, context, ContactsSelectorActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    public static String getSelectContacts(Intent intent) {
        // Returns null when no extra came back, for example when nothing was checked.
        return intent.hasExtra(SELECT_CONTACTS_EXTRA) ? intent.getStringExtra(SELECT_CONTACTS_EXTRA) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = getListView();
        // Rows must not take focus, so that a tap toggles the row's checked state in the list
        // instead of going to a child view.
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Cursor cursor = SyncContactsTask.queryContactsWithEmail(getContentResolver());
        startManagingCursor(cursor);
        @SuppressWarnings("deprecation")
        ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.message_compose_contacts_selector_item,
                cursor, SyncContactsTask.getEmailNameAndValue(),
                new int[] { R.id.contacts_name, R.id.contacts_email_address });
        list.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The result must be set before finish so that it reaches the caller.
                setFormatContacts();
                this.finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setFormatContacts() {
        ListView list = getListView();
        // The array can keep entries whose value is false for rows that were checked and then
        // unchecked, hence the valueAt test. Keys come in ascending order, so with positions 0 and
        // 3 checked the result reads item0;item3; with a trailing separator.
        SparseBooleanArray checks = list.getCheckedItemPositions();
        int size = checks.size();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < size; i++) {
            if (checks.valueAt(i)) {
                Cursor cursor = (Cursor) list.getItemAtPosition(checks.keyAt(i));
                String displayName = cursor.getString(NAME_KEY);
                String address = cursor.getString(DATA_KEY);
                Address.AddressItem item = new Address.AddressItem(address, displayName);
                result.append(item.toString() + ";");
            }
        }
        Log.d(TAG, result.toString());
        if (result.length() > 0) {
            Intent intent = new Intent();
            intent.putExtra(SELECT_CONTACTS_EXTRA, result.toString());
            setResult(RESULT_OK, intent);
        }
    }

}
