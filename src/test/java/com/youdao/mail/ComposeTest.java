/*
 * Robolectric tests of the compose screen against the stub mail server that HostTest provides,
 * together with its login, openMail, waitFor and stub helpers. They cover sending a new mail with
 * an attachment, reply and forward from the reader, refusal of missing or bad recipients, draft
 * saving, and address completion and the picker fed from phone contacts. Sending runs in the
 * background, so the tests poll with waitFor until a toast, stub flag or database count shows the
 * result.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.controller.SyncContactsTaskV5;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.MailContact;
import com.youdao.mail.store.MailDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stub.MailServerStub;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest extends HostTest {

    /**
     * A fresh directory for each test, removed afterwards, holds the files that get attached.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MessageComposeActivity compose(Intent intent) {
        // setup drives create, start and resume, so the views can be read and clicked at once.
        return Robolectric.buildActivity(MessageComposeActivity.class, intent).setup().get();
    }

    /** The compose screen as a button of the mail's reader opens it. */
    private MessageComposeActivity composeFrom(MailServerStub.Mail mail, int button) {
        // Opens the mail in folder 1, the folder the tests took it from through stub.mails(ALICE,
        // 1).
        MessageViewActivity view = openMail(mail.id, 1);
        // Waiting for the page text makes sure the reader has loaded the mail before a button acts
        // on it.
        waitForPage(view, "attached");
        view.findViewById(button).performClick();
        // The intent the reader started becomes the compose screen's intent, so it opens prefilled
        // as a reply or forward would.
        return compose(shadowOf(view).getNextStartedActivity());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private String toast() {
        // String.valueOf turns a missing toast into "null", so comparisons with equals never see
        // null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newMailWithAttachmentReachesTheRecipientAndTheSentFolder() throws Exception {
        Account account = login();
        MessageComposeActivity activity = compose(new Intent());
        // A new mail's body is preset to end with the default signature.
        assertTrue(text(activity, R.id.body).endsWith(app.getString(R.string.default_sign)));
        type(activity, R.id.to, "\"Bob\" <" + BOB + ">, ");
        type(activity, R.id.subject, "Pictures");
        type(activity, R.id.body, "See the file.");
        File file = folder.newFile("list.txt");
        Files.write(file.toPath(), "one two three".getBytes());
        // The attachment button asks for content; the test answers that request itself with a file
        // URI to the temporary file.
        activity.findViewById(R.id.add_attachment).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(activity).clickMenuItem(R.id.menu_send);

        // Sending is asynchronous; the success toast marks that it finished.
        waitFor("sent", () -> app.getString(R.string.mail_sent_success).equals(toast()));
        MailServerStub.Mail received = stub.mails(BOB, 1).get(0);
        assertEquals("Pictures", received.subject);
        assertEquals(ALICE, received.from);
        assertEquals("list.txt", received.attachments.get(0).name);
        assertEquals("one two three", new String(received.attachments.get(0).data));
        // The sender's copy reaches Alice's folder 3 on the server.
        assertEquals("Pictures", stub.mails(ALICE, 3).get(0).subject);
        waitFor("sent folder", () -> new MailDatabase(app).listMessages(account.id, 3).getCount() == 2);
        // Folder 0, which ControllerTest uses as the outbox, stays empty, so nothing was left
        // unsent.
        assertEquals(0, new MailDatabase(app).listMessages(account.id, 0).getCount());
    }

    @Test
    public void replyQuotesTheMailAndMarksItReplied() {
        login();
        MailServerStub.Mail notes = stub.mails(ALICE, 1).get(0);
        // Reply-all on Bob's mail is expected to address only Bob.
        MessageComposeActivity activity = composeFrom(notes, R.id.reply_all_message);
        assertEquals("Re: Meeting notes", text(activity, R.id.subject));
        assertEquals("\"Bob\" <bob@126.com>", text(activity, R.id.to));
        assertTrue(text(activity, R.id.body).contains("> Hello Alice,"));
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        // The stub marks its mail replied once the server has recorded the reply.
        waitFor("replied", () -> notes.replied);
        assertEquals("Re: Meeting notes", stub.mails(BOB, 1).get(0).subject);
    }

    @Test
    public void forwardCarriesTheAttachmentsOfTheMail() {
        login();
        MailServerStub.Mail notes = stub.mails(ALICE, 1).get(0);
        MessageComposeActivity activity = composeFrom(notes, R.id.forward_message);
        assertEquals("Fwd: Meeting notes", text(activity, R.id.subject));
        type(activity, R.id.to, BOB);
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        waitFor("forwarded", () -> notes.forwarded);
        MailServerStub.Mail received = stub.mails(BOB, 1).get(0);
        assertEquals("Fwd: Meeting notes", received.subject);
        // The original's attachment arrives though the test attached nothing.
        assertEquals("notes.txt", received.attachments.get(0).name);
    }

    @Test
    public void draftIsSavedAndMissingOrBadRecipientsAreRefused() {
        Account account = login();
        MessageComposeActivity activity = compose(new Intent());
        // An empty To field is refused with a toast before anything is sent.
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        assertEquals(app.getString(R.string.message_compose_error_no_recipients), toast());
        // An address the screen rejects as invalid is refused the same way.
        type(activity, R.id.to, "carol@nowhere");
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        assertEquals(app.getString(R.string.message_compose_error_invalid_email), toast());

        type(activity, R.id.subject, "Later");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // Saving the draft closes the screen right away; the draft is stored in the background.
        assertTrue(activity.isFinishing());
        waitFor("draft", () -> {
            // Waits until the controller's folder 2 row shows 1 in column 3, then checks that
            // column 6 of the stored draft holds the subject.
            Cursor drafts = MailController.getInstance(app).loadFolder(2);
            return drafts.moveToFirst() && drafts.getInt(3) == 1;
        });
        Cursor draft = new MailDatabase(app).listMessages(account.id, 2);
        assertTrue(draft.moveToFirst());
        assertEquals("Later", draft.getString(6));
    }

    @Test
    public void phoneContactsFillTheCompletionAndPicker() throws Exception {
        login();
        for (String[] contact : new String[][] {{"Bob", "old-bob@126.com"}, {"Carol", "carol@yeah.net"}}) {
            MailContact mailContact = new MailContact();
            mailContact.name = contact[0];
            mailContact.mailAddress = contact[1];
            // Two phone contacts are created directly through the ContactsContract implementation.
            SyncContactsTaskV5.createContact(app.getContentResolver(), mailContact);
        }

        EmailAddressAdapter completion = new EmailAddressAdapter(app);
        // "ca" matches only Carol, and convertToString gives the "Name" <address> form.
        Cursor carol = completion.runQueryOnBackgroundThread("ca");
        assertEquals(1, carol.getCount());
        carol.moveToFirst();
        assertEquals("\"Carol\" <carol@yeah.net>", completion.convertToString(carol));

        MessageComposeActivity activity = compose(new Intent());
        // The typed address stays, and picked contacts are appended after it.
        type(activity, R.id.to, "ivy@yeah.net");
        activity.findViewById(R.id.add_receiver).performClick();
        ShadowActivity.IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
        ContactsSelectorActivity selector = Robolectric.buildActivity(ContactsSelectorActivity.class, select.intent).setup().get();
        ListView list = selector.getListView();
        assertEquals(2, list.getCount());
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // The back key confirms the checked rows and finishes the picker with a result.
        selector.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(selector.isFinishing());
        Intent result = shadowOf(selector).getResultIntent();
        // Every picked entry ends with a semicolon.
        assertEquals("\"Bob\" <old-bob@126.com>;\"Carol\" <carol@yeah.net>;", ContactsSelectorActivity.getSelectContacts(result));
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, result);
        // The typed address gets a semicolon, then the picked entries follow in list order.
        assertEquals("ivy@yeah.net;\"Bob\" <old-bob@126.com>;\"Carol\" <carol@yeah.net>;", text(activity, R.id.to));
    }
}
