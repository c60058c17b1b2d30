/*
 * Drives the message screen under Robolectric against the mail server stub held by the base test.
 * Each test logs in, opens one stub mail by id and folder id, and waits for its rendered page. It
 * then clicks menu items, buttons or ydscript links and checks the page text, started intents,
 * toasts, the local MailDatabase and the stub's own mail fields. Effects on the server and the
 * database are polled with waitFor rather than checked at once. Intents started by a click are
 * read straight after that click.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import com.youdao.mail.info.Account;
import com.youdao.mail.info.Message;
import com.youdao.mail.store.MailDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.MailServerStub;

@RunWith(RobolectricTestRunner.class)
public class MessageViewTest extends HostTest {

    /**
     * Finds a mail of ALICE on the stub by exact subject, scanning folders 1, 3, 4 and 5 in that
     * order and returning the first match. Folders 0 and 2 are never searched. Returns null when
     * no folder holds the subject, so callers that read .id then fail with a NullPointerException.
     */
    private MailServerStub.Mail mail(String subject) {
        for (int fid : new int[] {1, 3, 4, 5}) {
            for (MailServerStub.Mail mail : stub.mails(ALICE, fid)) {
                if (mail.subject.equals(subject)) {
                    return mail;
                }
            }
        }
        return null;
    }

    @Test
    public void readsAMailMarksItReadAndWalksToTheNextAndPrevious() {
        login();
        MailServerStub.Mail notes = mail("Meeting notes");
        MessageViewActivity activity = openMail(notes.id, 1);
        waitForPage(activity, "the notes of the meeting are attached");
        String html = page(activity);
        // The rendered page must carry the subject and both the sender's and the recipient's
        // addresses.
        assertTrue(html.contains("Meeting notes") && html.contains("bob@126.com") && html.contains("alice@163.com"));
        // Attachment 0 is offered as a save link and a preview link; the save link carries the
        // file name, then the attachment index, separated by '?'.
        assertTrue(html.contains("ydscript:save?notes.txt?0") && html.contains("ydscript:preview?0"));
        // Opening the mail marks it read in two places: the stub's read flag flips, and column 3
        // of the local message row becomes 1.
        waitFor("read on the server", () -> notes.read);
        waitFor("read here", () -> {
            Cursor local = new MailDatabase(app).getMessage(notes.id);
            return local.moveToFirst() && local.getInt(3) == 1;
        });

        // Next moves to the following mail in folder 1, whose body holds the long letter, and prev
        // comes back. A second prev finds no earlier mail, so it only shows the no_prev_mail
        // toast.
        shadowOf(activity).clickMenuItem(R.id.next_mail);
        waitForPage(activity, "Line 15 of the long letter");
        shadowOf(activity).clickMenuItem(R.id.prev_mail);
        waitForPage(activity, "the notes of the meeting are attached");
        shadowOf(activity).clickMenuItem(R.id.prev_mail);
        waitFor("first mail", () -> app.getString(R.string.no_prev_mail).equals(ShadowToast.getTextOfLatestToast()));

        // After a refresh reloads the page, the show_pic link makes the WebView run
        // hideImageButton and stops it blocking network images.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitForPage(activity, "the notes of the meeting are attached");
        click(activity, "ydscript:show_pic");
        assertEquals("javascript:hideImageButton()", shadowOf(web(activity)).getLastLoadedUrl());
        assertFalse(web(activity).getSettings().getBlockNetworkImage());
    }

    @Test
    public void mailMarkupKeepsItsTextButLosesItsScripts() {
        // BOB delivers HTML that mixes an onclick handler, a script element and a tel: link, with
        // no attachments.
        stub.deliver(BOB, ALICE, null, null, "Party", "<p onclick=\"steal()\">Come at <b>eight</b></p><script>steal()</script>"
                + "<a href=\"tel:13912345678\">my phone</a>", Collections.emptyList());
        login();
        MessageViewActivity activity = openMail(mail("Party").id, 1);
        // The visible markup survives, bold tag included, yet neither the handler nor the script
        // text remains anywhere in the page.
        waitForPage(activity, "Come at <b>eight</b>");
        assertFalse(page(activity).contains("steal"));
        // A tel: link written in the mail stays as written, and clicking it starts ACTION_VIEW
        // with the same URI, not a dial action.
        assertTrue(page(activity).contains("<a href=\"tel:13912345678\">my phone</a>"));
        click(activity, "tel:13912345678");
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dialer.getAction());
        assertEquals("tel:13912345678", dialer.getDataString());
    }

    @Test
    public void replyForwardAndLinksOpenComposeAndDialer() {
        login();
        MessageViewActivity activity = openMail(mail("Meeting notes").id, 1);
        waitForPage(activity, "the notes of the meeting are attached");
        // Each getNextStartedActivity call consumes one intent, so the loop checks every button's
        // own intent. Reply, reply-all and forward each start compose with the viewed message
        // parcelled under the extra "message".
        int[] buttons = {R.id.reply_message, R.id.reply_all_message, R.id.forward_message};
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            Intent compose = shadowOf(activity).getNextStartedActivity();
            assertEquals(MessageComposeActivity.class.getName(), compose.getComponent().getClassName());
            assertEquals("Meeting notes", ((Message) compose.getParcelableExtra("message")).getSubject());
        }
        // A ydscript:mail link carries the address and then the name, and the to extra is built as
        // a quoted display name followed by the address in angle brackets.
        click(activity, "ydscript:mail?bob@126.com?Bob");
        assertEquals("\"Bob\" <bob@126.com>", shadowOf(activity).getNextStartedActivity().getStringExtra("to"));
        // A bare phone number in the body is rewritten as a ydscript:call link, which starts
        // ACTION_DIAL.
        assertTrue(page(activity).contains("<a href=\"ydscript:call?13912345678\">13912345678</a>"));
        click(activity, "ydscript:call?13912345678");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // Select text does nothing but show the select_text_tip toast.
        shadowOf(activity).clickMenuItem(R.id.select_text);
        assertEquals(app.getString(R.string.select_text_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteMovesToTrashWhereRestoreBringsItBackAndSpamMovesToFolderFive() {
        login();
        MailServerStub.Mail notes = mail("Meeting notes");
        MessageViewActivity activity = openMail(notes.id, 1);
        // Delete finishes the activity at once, moves the mail to folder 4 on the stub, and
        // records a message.z delete call.
        shadowOf(activity).clickMenuItem(R.id.delete);
        assertTrue(activity.isFinishing());
        waitFor("deleted on the server", () -> notes.fid == 4);
        assertTrue(stub.calls().contains("message.z delete"));

        // Opened from folder 4, the mail offers restore, which moves it back to folder 1. Opened
        // from folder 1 again, rubbish moves it to folder 5.
        MessageViewActivity trash = openMail(notes.id, 4);
        waitForPage(trash, "the notes of the meeting are attached");
        shadowOf(trash).clickMenuItem(R.id.restore);
        waitFor("restored on the server", () -> notes.fid == 1);

        MessageViewActivity again = openMail(notes.id, 1);
        shadowOf(again).clickMenuItem(R.id.rubbish);
        waitFor("spam on the server", () -> notes.fid == 5);
    }

    @Test
    public void cancelSendingMovesAnUnsentMailToDrafts() {
        Account account = login();
        // The mail is kept locally while the server is down, so it sits in local folder 0; column
        // 0 of that listing row is its id.
        sendWhileServerIsDown("Unsent");
        Cursor outbox = new MailDatabase(app).listMessages(account.id, 0);
        assertTrue(outbox.moveToFirst());
        String id = outbox.getString(0);

        MessageViewActivity activity = openMail(id, 0);
        // For an unsent mail the message toolbar is hidden, and the page ends with the default
        // signature.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.message_tool_bar).getVisibility());
        waitForPage(activity, app.getString(R.string.default_sign));
        // Cancel sending moves the row from local folder 0 to folder 2, leaving folder 0 empty.
        shadowOf(activity).clickMenuItem(R.id.cancel_sending);
        waitFor("draft", () -> new MailDatabase(app).listMessages(account.id, 2).getCount() == 1);
        assertEquals(0, new MailDatabase(app).listMessages(account.id, 0).getCount());
    }

    @Test
    public void savesAnAttachmentResumingItsTempFileAndRefusesNamesOutsideTheFolder() throws Exception {
        login();
        MailServerStub.Mail notes = mail("Meeting notes");
        MessageViewActivity activity = openMail(notes.id, 1);
        waitForPage(activity, "the notes of the meeting are attached");
        // The target file is removed first, so the later content check can only pass if the save
        // writes it again.
        File target = new File("/sdcard/notes.txt");
        target.delete();
        com.youdao.mail.info.Attachment.setupTempAttachmentDir();
        // Plants the first 10 bytes of attachment 0 in the temp file for this mail and index, so
        // the save resumes from it. Afterwards the target must match the stub data in full, and
        // the temp file must be gone.
        File temp = com.youdao.mail.info.Attachment.getTempFile(notes.id, 0);
        byte[] data = notes.attachments.get(0).data;
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data, 0, 10);
        }
        click(activity, "ydscript:save?notes.txt?0");
        waitFor("download", () -> app.getString(R.string.downlaod_attachment_success, "/sdcard/").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new String(data), new String(Files.readAllBytes(target.toPath())));
        assertFalse(temp.exists());
        target.delete();

        // the server refuses the download of an expired session with an error page
        stub.expireSessions();
        // Clears the earlier success toast so the next wait cannot match a stale one.
        ShadowToast.reset();
        click(activity, "ydscript:save?notes.txt?0");
        waitFor("refused", () -> app.getString(R.string.download_attachment_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(target.exists());

        // A name that encodes ../ is refused at once: the failure toast is asserted without
        // waiting, and nothing is fetched.
        click(activity, "ydscript:save?..%2Fescape.txt?0");
        assertEquals(app.getString(R.string.download_attachment_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewShowsTheServersPagesAndFollowsTheirLinks() {
        login();
        MailServerStub.Mail notes = mail("Meeting notes");
        // a text written with CRLF line ends
        byte[] text = notes.attachments.get(0).data;
        // Rewrites the stub's attachment bytes with CRLF line ends before the mail is opened, so
        // the preview has \r characters to strip.
        notes.attachments.get(0).data = new String(text, StandardCharsets.UTF_8).replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8);
        MessageViewActivity activity = openMail(notes.id, 1);
        waitForPage(activity, "the notes of the meeting are attached");
        // The preview link starts PreviewActivity, which is then built by hand from that intent.
        click(activity, "ydscript:preview?0");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        WebView web = (WebView) preview.findViewById(R.id.content);
        // The first preview page arrives through loadUrl and links onward with an anchor of the
        // form preview/<mail id>/<attachment>/<page>.
        waitFor("first page", () -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().contains("Note 1:"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("ydscript:attach?preview/" + notes.id + "/0/1"));
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("\r"));

        // Following the page-1 anchor loads the next page through loadDataWithBaseURL. Asking for
        // page 9 ends in the preview failure toast instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ydscript:attach?preview/" + notes.id + "/0/1");
        waitFor("second page", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Note 5:"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ydscript:attach?preview/" + notes.id + "/0/9");
        waitFor("failure", () -> app.getString(R.string.preview_attachment_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
