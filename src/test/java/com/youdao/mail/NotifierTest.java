/*
 * Tests the new-mail popup NewMailNotifier. The announce helper reads a stored mail back from
 * MailDatabase, wraps it as a Message and hands it to NewMailNotifier.receivedNewMail, and the
 * intent that call starts, if any, builds or feeds the popup. The single test shows the popup
 * stays off until the preview preference is set. It then walks between two queued mails, opens
 * reply and the full view, deletes one, and closes, checking that closing also clears the status
 * bar notifications.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.youdao.mail.info.CursorMessage;
import com.youdao.mail.info.DefaultFolder;
import com.youdao.mail.info.DefaultMessage;
import com.youdao.mail.info.Message;
import com.youdao.mail.store.MailDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.MailServerStub;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest extends HostTest {

    /**
     * Returns the next intent the application context started after this announcement, or null
     * when none was started. moveToFirst puts the cursor on the mail's row before it is wrapped.
     */
    private Intent announce(MailServerStub.Mail mail) {
        Cursor cursor = new MailDatabase(app).getMessage(mail.id);
        cursor.moveToFirst();
        Message message = new DefaultMessage(new CursorMessage(cursor));
        NewMailNotifier.receivedNewMail(app, message);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads the shown text of one TextView in the popup by its view id.
     */
    private static String text(NewMailNotifier activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void popupWalksTheNewMailsRepliesOpensDeletesAndCloses() {
        login();
        MailServerStub.Mail notes = stub.mails(ALICE, 1).get(0);
        MailServerStub.Mail letter = stub.mails(ALICE, 1).get(1);
        // With the preview preference not yet set, announcing a mail starts no activity.
        assertTrue(announce(notes) == null);
        // Enabling notify_preview_mail makes the next announcement start the popup, which is
        // created from that intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.notify_preview_mail_key), true).commit();
        ActivityController<NewMailNotifier> controller = Robolectric.buildActivity(NewMailNotifier.class, announce(notes)).setup();
        NewMailNotifier activity = controller.get();
        assertEquals("Bob", text(activity, R.id.from));
        assertEquals("Meeting notes", text(activity, R.id.subject));
        assertTrue(text(activity, R.id.summary).startsWith("Hello Alice,"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachment).getVisibility());
        // The counter reads the shown position over the queue size.
        assertEquals("1/1", text(activity, R.id.counter));

        // A second announcement arrives as a new intent and joins the queue, giving 1/2. Next then
        // shows the letter, which has no attachment and, being last, leaves next disabled.
        controller.newIntent(announce(letter));
        assertEquals("1/2", text(activity, R.id.counter));
        activity.findViewById(R.id.next).performClick();
        assertEquals("Long letter", text(activity, R.id.subject));
        assertEquals(View.GONE, activity.findViewById(R.id.attachment).getVisibility());
        assertFalse(activity.findViewById(R.id.next).isEnabled());
        activity.findViewById(R.id.prev).performClick();
        assertEquals("Meeting notes", text(activity, R.id.subject));

        activity.findViewById(R.id.reply).performClick();
        assertEquals(MessageComposeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Clicking the content opens the full message view, flagged as coming from the notifier.
        activity.findViewById(R.id.content).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertTrue(view.getBooleanExtra(MessageViewActivity.FROM_NOTIFIER_EXTRA, false));

        // Delete drops the shown mail from the queue, leaving the letter at 1/1, and on the stub
        // moves the notes to folder 5.
        activity.findViewById(R.id.delete).performClick();
        assertEquals("Long letter", text(activity, R.id.subject));
        assertEquals("1/1", text(activity, R.id.counter));
        waitFor("spam on the server", () -> notes.fid == 5);

        // A status notification is raised first so that close can be seen to cancel it as well as
        // finish the popup.
        MessageListActivity.notifyNewMail(app, 1, new DefaultFolder());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
