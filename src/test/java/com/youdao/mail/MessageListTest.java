/*
 * Covers the message list screen: launching without an account, the inbox paged from the server,
 * search results, contact sync from the menu, the new-mail notification and logout. Several tests
 * pause the list and act in a MessageViewActivity built from the intent the list started, then
 * resume it. They check that the list shows what changed on the server while it was paused. The
 * helpers render a row straight from the adapter and read one TextView of it by id, so no
 * scrolling or layout is needed.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.controller.SyncContactsTaskV5;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.DefaultFolder;
import com.youdao.mail.push.MailPushService;
import com.youdao.mail.providers.MailsQuerySuggestionsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest extends HostTest {

    private MessageListActivity open(Intent intent) {
        return Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
    }

    private static String subject(MessageListActivity activity, int position) {
        return text(activity.getListView().getAdapter().getView(position, null, activity.getListView()), R.id.message_subject);
    }

    /**
     * Unread rows show the subject in DEFAULT_BOLD and read rows in DEFAULT, which is how the
     * tests tell the two apart.
     */
    private static android.graphics.Typeface typeface(MessageListActivity activity, int position) {
        android.view.View row = activity.getListView().getAdapter().getView(position, null, activity.getListView());
        return ((TextView) row.findViewById(R.id.message_subject)).getTypeface();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startStartsPushAndAsksForLoginWithoutAccount() {
        // The push service start is already queued before this test opens any screen.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(MailPushService.CHECK_MAIL_ACTION, push.getAction());
        MessageListActivity activity = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.CHOOSE_ACCOUNT_ACTION, login.intent.getAction());
        // Cancelling the login that was asked for, with no account stored, finishes the list.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inboxShowsServerMailsNewestFirstLoadsMoreAndOpensOne() throws Exception {
        login();
        ActivityController<MessageListActivity> screen = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        MessageListActivity activity = screen.get();
        ListAdapter list = activity.getListAdapter();
        // The first page holds 20 of the 24 inbox mails.
        waitFor("first page", () -> list.getCount() == 20);
        assertEquals("Inbox", activity.getTitle().toString());
        assertEquals("Meeting notes", subject(activity, 0));
        assertEquals("Bob", text(list.getView(0, null, activity.getListView()), R.id.message_from));

        // Position 20 is the row after the last mail. Clicking it loads the remaining four, so the
        // oldest, "Weekly report 22", ends at position 23.
        activity.getListView().performItemClick(null, 20, 0);
        waitFor("more mails", () -> list.getCount() == 24);
        assertEquals("Weekly report 22", subject(activity, 23));

        // The new mail is put into Alice's inbox on the server. Refresh brings it to the top,
        // which makes 25 rows.
        stub.deliver(BOB, ALICE, null, null, "Fresh", "Just arrived", java.util.Collections.emptyList());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor("new mail", () -> "Fresh".equals(subject(activity, 0)));
        assertEquals(25, list.getCount());

        activity.getListView().performItemClick(null, 2, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageViewActivity.SHOW_MESSAGE_ACTION, view.getAction());
        // The row at position 2 opens the stub's third inbox mail, so the list keeps the stub's
        // order.
        assertEquals(stub.mails(ALICE, 1).get(2).id, view.getStringExtra(MessageViewActivity.MAIL_ID_EXTRAS));

        // back from the reader, the mail that was read no longer shows unread
        assertEquals(android.graphics.Typeface.DEFAULT_BOLD, typeface(activity, 2));
        // The list is paused while the reader marks the mail read on the server. After resume the
        // row must be drawn with the normal typeface.
        screen.pause();
        Robolectric.buildActivity(MessageViewActivity.class, view).setup();
        waitFor("read on the server", () -> stub.mails(ALICE, 1).get(2).read);
        // Both workers must be idle so that the read command has fully finished before the list
        // resumes and loads again.
        waitForWorkers(MailController.getInstance(app));
        screen.resume();
        waitFor("relisted", () -> typeface(activity, 2) == android.graphics.Typeface.DEFAULT);
    }

    @Test
    public void searchShowsMatchesWithFolderNamesAndKeepsTheQuery() {
        login();
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "report");
        ActivityController<MessageListActivity> screen = Robolectric.buildActivity(MessageListActivity.class, intent).setup();
        MessageListActivity activity = screen.get();
        ListAdapter list = activity.getListAdapter();
        // The first page holds 15 results. The row after them, position 15, loads more, up to 22.
        waitFor("results", () -> list.getCount() == 15);
        assertEquals("Inbox", text(list.getView(0, null, activity.getListView()), R.id.message_folder));
        activity.getListView().performItemClick(null, 15, 0);
        waitFor("more results", () -> list.getCount() == 22);

        activity.getListView().performItemClick(null, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        // With this extra, the reader's next-mail item steps to the following result, from the
        // page with "number 1" to the page with "number 2".
        assertTrue(view.getBooleanExtra("from_searchresults", false));
        MessageViewActivity reader = Robolectric.buildActivity(MessageViewActivity.class, view).setup().get();
        waitForPage(reader, "number 1</div>");
        shadowOf(reader).clickMenuItem(R.id.next_mail);
        waitForPage(reader, "number 2</div>");

        // the result that the reader deletes while the results are paused follows it to the trash
        screen.pause();
        shadowOf(reader).clickMenuItem(R.id.delete);
        // Waiting until the stub's folder 4 holds one mail confirms the server moved the deleted
        // result.
        waitFor("deleted on the server", () -> stub.mails(ALICE, 4).size() == 1);
        screen.resume();
        // After resume, only the moved result, row 1, shows Trash; row 0 still shows Inbox.
        waitFor("moved result", () -> "Trash".equals(text(list.getView(1, null, activity.getListView()), R.id.message_folder)));
        assertEquals("Inbox", text(list.getView(0, null, activity.getListView()), R.id.message_folder));

        Uri suggestions = Uri.parse("content://" + MailsQuerySuggestionsProvider.AUTHORITY + "/suggestions");
        waitFor("suggestion", () -> {
            Cursor c = app.getContentResolver().query(suggestions, null, null, null, null);
            // The query typed for the search is saved as a recent suggestion, so the suggestions
            // provider returns "report".
            return c != null && c.moveToFirst() && "report".equals(c.getString(c.getColumnIndex("query")));
        });
    }

    private int syncContactsFromTheMenu(MessageListActivity activity) {
        // Old toasts are cleared, so an earlier success toast cannot satisfy the wait. The method
        // returns how many email rows the phone's contacts provider holds afterwards.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.sync);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("synced", () -> app.getString(R.string.sync_contacts_success).equals(ShadowToast.getTextOfLatestToast()));
        // The waiting dialog was shown during the sync and is closed once the sync has ended.
        assertEquals(LoginActivity.WAITING_SYNC_CONTACTS_DIALOG, (int) shadowOf(activity).getLastShownDialogId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return app.getContentResolver().query(Email.CONTENT_URI, null, null, null, null).getCount();
    }

    @Test
    public void syncContactsCopiesTheServersContactsIntoThePhoneOnce() {
        login();
        MessageListActivity activity = open(new Intent(Intent.ACTION_MAIN));
        // The server's two contacts become two email rows.
        assertEquals(2, syncContactsFromTheMenu(activity));
        // each is filed under the app's own contacts account
        Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null);
        // Each contact gets one raw contact, and column 1 of each holds MY_CONTACT_NAME.
        assertEquals(2, raw.getCount());
        while (raw.moveToNext()) {
            assertEquals(SyncContactsTaskV5.MY_CONTACT_NAME, raw.getString(1));
        }
        // the names are on the phone now, so the second sync adds none
        assertEquals(2, syncContactsFromTheMenu(activity));
    }

    @Test
    public void newMailNotificationOpensItsFolderAndIsRemoved() {
        DefaultFolder folder = new DefaultFolder();
        // As the assertions below show, this folder carries id 3 and the name Sent.
        folder.read("3 1 9 Sent");
        MessageListActivity.notifyNewMail(app, 2, folder);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The text names the count of new mails, 2, and the folder name, so it reads as the
        // new_mail_format string filled with 2 and "Sent".
        assertEquals(app.getString(R.string.new_mail_format, 2, "Sent"), shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens the list on folder 3.
        assertEquals(3, open.getIntExtra(MessageListActivity.FOLDER_ID_EXTRA, -1));
        MessageListActivity.cancelNewMailNotification(app);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void logoutClearsTheAccountAndAsksForLoginAgain() {
        login();
        // A custom signature is stored so that logout can be seen to reset it to the default.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.sign_setting_key), "mine").commit();
        MessageListActivity activity = open(new Intent(Intent.ACTION_MAIN));
        // A notification is posted so that logout can be seen to remove it.
        MessageListActivity.notifyNewMail(app, 1, new DefaultFolder());
        // The empty loop drains the services already started, so the next one read is the one that
        // logout starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        shadowOf(activity).clickMenuItem(R.id.logout);
        assertFalse(Account.hasDefaultAccount(app));
        assertEquals(app.getString(R.string.default_sign), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.sign_setting_key), null));
        // Logout tells the push service that the account changed.
        assertEquals(MailPushService.ACCOUNT_CHANGED_ACTION, shadowOf(app).getNextStartedService().getAction());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // After logout the list asks for an account again, as on a launch with no account.
        assertEquals(LoginActivity.CHOOSE_ACCOUNT_ACTION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // After clearData, the stored inbox is empty and the default account has no address.
        MailController.getInstance(app).clearData();
        Cursor inbox = MailController.getInstance(app).loadFolder(1);
        assertFalse(inbox.moveToFirst());
        assertNull(Account.createAsDefault(app).address);
    }
}
