/*
 * Robolectric tests of MailController against the stub server, through HostTest's login, stub and
 * waitFor helpers. They cover how a failed operation is kept and replayed, how the outbox is
 * resent, a second login, recovery after error pages, rejected operations that are not kept, a
 * retry after an expired session, and which toast each kind of exception raises. Listeners record
 * reported failures into lists that waitFor polls while the controller works in the background.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.youdao.mail.controller.MailController;
import com.youdao.mail.controller.MailEventsListener;
import com.youdao.mail.controller.MailServerConnector.MailServerHttpException;
import com.youdao.mail.controller.MailServerConnector.MailServerLogicException;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.DefaultMessage;
import com.youdao.mail.info.MessageContent;
import com.youdao.mail.store.MailDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends HostTest {

    private int storedOperations(Account account) {
        // Counts the operations stored for the account that still wait to be sent to the server.
        return new MailDatabase(app).listOperations(account.id).getCount();
    }

    /** The error codes that the controller reports from the server from now on. */
    private static List<Integer> serverFailures(MailController controller) {
        // The listener is added before the action under test, so every later failure code lands in
        // the returned list.
        List<Integer> codes = new ArrayList<Integer>();
        controller.addListener(new MailEventsListener() {
            @Override
            public void serverFailed(int errorCode) {
                codes.add(errorCode);
            }
        });
        return codes;
    }

    @Test
    public void failedOperationIsKeptAndReplayedAfterTheNextSuccess() {
        Account account = login();
        MailController controller = MailController.getInstance(app);
        String first = stub.mails(ALICE, 1).get(0).id;
        String second = stub.mails(ALICE, 1).get(1).id;
        // Points the controller at a closed loopback port so the next operation cannot reach the
        // server and is kept.
        String server = System.getProperty("mail.server");
        System.setProperty("mail.server", "http://127.0.0.1:1/api/");
        controller.updateMessagesState(account, new String[] {first}, 1, true);
        waitFor("kept operation", () -> storedOperations(account) == 1);
        // The read flag never reached the server.
        assertFalse(stub.mails(ALICE, 1).get(0).read);

        // With the server restored, the next successful operation also replays the kept one and
        // empties the store.
        System.setProperty("mail.server", server);
        controller.changeMessagesFolder(account, new String[] {second}, 1, 5);
        waitFor("replay", () -> storedOperations(account) == 0 && stub.mails(ALICE, 1).get(0).read);
        // The mail moved in the second call is now in folder 5 on the server.
        assertEquals(second, stub.mails(ALICE, 5).get(0).id);
    }

    @Test
    public void unsentMailStaysInTheOutboxAndIsSentWhenTheOutboxIsListed() {
        Account account = login();
        sendWhileServerIsDown("Delayed");
        assertEquals(1, new MailDatabase(app).listMessages(account.id, 0).getCount());
        // Listing the outbox (folder 0) starts resending its mails.
        MailController.getInstance(app).listLocalMessages(account, 0);
        waitFor("resent", () -> app.getString(R.string.mails_resent_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Delayed", stub.mails(BOB, 1).get(0).subject);
        assertEquals(0, new MailDatabase(app).listMessages(account.id, 0).getCount());
    }

    @Test
    public void savingAStoredMailWithItsFlagsAloneKeepsTheMail() {
        Account account = login();
        sendWhileServerIsDown("Unsent");
        MailDatabase database = new MailDatabase(app);
        android.database.Cursor outbox = database.listMessages(account.id, 0);
        assertTrue(outbox.moveToFirst());
        DefaultMessage flags = new DefaultMessage();
        flags.setMailId(outbox.getString(0));
        // A message that carries only its id, saved with empty content over the stored mail, must
        // not delete it.
        database.changeMail(flags, new MessageContent(), account.id);
        assertEquals(1, database.listMessages(account.id, 0).getCount());
    }

    @Test
    public void loginAgainWithTheStoredAccountKeepsTheLocalFolders() throws ReflectiveOperationException {
        Account account = login();
        MailController controller = MailController.getInstance(app);
        controller.login(account);
        // The count reaches 2 because login() already made the first login call.
        waitFor("second login", () -> Collections.frequency(stub.calls(), "user.z loginex") == 2);
        // Waits for the background work, so the folder reads below see the state after the second
        // login.
        waitForWorkers(controller);
        assertTrue(controller.loadFolder(0).moveToFirst());
        assertTrue(controller.loadFolder(2).moveToFirst());
    }

    @Test
    public void serverErrorPagesLeaveTheConnectionsFreeForTheNextRequest() {
        Account account = login();
        MailController controller = MailController.getInstance(app);
        List<Integer> codes = serverFailures(controller);
        // The stub answers every request with an error page (code 503) until the flag is cleared.
        stub.unavailable = true;
        for (int i = 1; i <= 3; i++) {
            controller.loadMessages(account, 3, 0, null);
            // The loop counter is copied into an effectively final local so the lambda can use it.
            int failures = i;
            waitFor("error page " + i, () -> codes.size() == failures);
        }
        assertEquals(List.of(503, 503, 503), codes);
        stub.unavailable = false;
        controller.loadMessages(account, 3, 0, null);
        // After three failures in a row, one more request succeeds and stores the sent mail, so
        // the error pages left the connections free for it.
        waitFor("sent mail stored", () -> new MailDatabase(app).listMessages(account.id, 3).getCount() == 1);
    }

    @Test
    public void rejectedOperationIsNotKept() {
        Account account = login();
        MailController controller = MailController.getInstance(app);
        List<Integer> codes = serverFailures(controller);
        // An id the server rejects yields a logic error, which is reported but not stored for
        // replay, unlike the connection failure above.
        controller.executeOperations(account, "read", new String[] {"nosuchmail"}, -1);
        waitFor("rejection", () -> !codes.isEmpty());
        assertEquals(MailServerLogicException.INVALID_MAILID, (int) codes.get(0));
        assertEquals(0, storedOperations(account));
    }

    @Test
    public void expiredSessionLogsInAgainAndRetries() {
        Account account = login();
        List<Exception> failures = new ArrayList<Exception>();
        MailController controller = MailController.getInstance(app);
        controller.addListener(new MailEventsListener() {
            @Override
            public void commandExecuteFailed(Exception e) {
                failures.add(e);
            }
        });
        stub.expireSessions();
        int before = stub.calls().size();
        controller.loadMessages(account, 3, 0, null);
        waitFor("retry", () -> stub.calls().size() == before + 3);
        // The controller logs in once more and repeats the list, without reporting a failed
        // command.
        assertEquals(List.of("message.z list", "user.z login", "message.z list"), stub.calls().subList(before, before + 3));
        waitFor("sent mails", () -> {
            android.database.Cursor sent = controller.loadFolder(3);
            return sent.moveToFirst() && sent.getInt(3) == 1;
        });
        waitFor("sent mail stored", () -> new MailDatabase(app).listMessages(account.id, 3).getCount() == 1);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void errorNoticeFollowsTheKindAndCode() {
        // IOException gives connect_failed, -320 bad credentials, -110 a changed password, another
        // code such as -301 the unknown-error text, HTTP 500 server_error, and any other exception
        // the unknown-error text.
        assertNotice(R.string.connect_failed, new IOException());
        assertNotice(R.string.invalid_username_or_password, new MailServerLogicException(-320));
        assertNotice(R.string.password_changed, new MailServerLogicException(-110));
        assertNotice(R.string.unknow_error, new MailServerLogicException(-301));
        assertNotice(R.string.server_error, new MailServerHttpException(500));
        assertNotice(R.string.unknow_error, new IllegalStateException());
    }

    private void assertNotice(int text, Exception e) {
        // notifyException shows its notice as a toast, which the assertion reads back.
        MailController.notifyException(app, e);
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast().toString());
    }
}
