package com.youdao.mail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.youdao.mail.controller.SyncContactsTask;
import com.youdao.mail.info.Address;

/**
 * The adapter class of email text view. Exposes a resource for queries from
 * CursorAdaptor and formats an {Cursor} into a {CharSequence}..
 */
public class EmailAddressAdapter extends ResourceCursorAdapter {

    /**
     * The indexes of the contact name and e-mail address columns in the
     * query cursor.
     */
    public static final int NAME_INDEX = 1;
    public static final int DATA_INDEX = 2;

    private ContentResolver mContentResolver;

    /**
     * Constructor.
     * @param context The context.
     */
    public EmailAddressAdapter(Context context) {
        // Starts with no cursor; rows come from runQueryOnBackgroundThread when the view filters
        // on typed text.
        super(context, R.layout.message_compose_dropdown_item, null);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView firstTextView = (TextView) view.findViewById(R.id.Text01);
        TextView secondTextView = (TextView) view.findViewById(R.id.Text02);
        // A missing or empty name leaves the first line blank instead of showing a pair of empty
        // quotes.
        if (cursor.getString(NAME_INDEX) != null && cursor.getString(NAME_INDEX).length() > 0) {
            firstTextView.setText(new StringBuilder().append('"').append(cursor.getString(NAME_INDEX)).append('"').toString());
        } else {
            firstTextView.setText(null);
        }
        secondTextView.setText("<" + cursor.getString(DATA_INDEX) + ">");
    }

    @Override
    public final String convertToString(Cursor cursor) {
        String name = cursor.getString(NAME_INDEX);
        String address = cursor.getString(DATA_INDEX);

        Address.AddressItem item = new Address.AddressItem(address, name);
        return item.toString();
    }

    /**
     * Callback on the CursorAdapter.
     * Query the database for results.
     * @param constraint The query string.
     * @return A cursor pointing to a position in the results.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // The returned cursor must keep the name at column 1 and the address at column 2, as
        // bindView and convertToString read them there.
        return SyncContactsTask.queryContactsWithEmail(mContentResolver, constraint);
    }

}
