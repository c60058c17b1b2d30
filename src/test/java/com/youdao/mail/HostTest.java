/*
 * Gives each test a new MailServerStub loaded from the same data file, points the mail.server and
 * push.server system properties at it, and registers a contacts provider under the contacts
 * authority. After each test, stopHost reaches the app's singletons by reflection. It closes the
 * push sessions and joins their threads, waits until the controller's workers are idle, clears its
 * listeners and nulls the static instances, so that the next test's getInstance builds a new
 * controller. The helpers drive screens the way a user would. waitFor is the loop that lets
 * results from the workers reach the main looper.
 */
package com.youdao.mail;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.provider.ContactsContract;

import com.youdao.mail.controller.FileManager;
import com.youdao.mail.controller.MailController;
import com.youdao.mail.info.Account;
import com.youdao.mail.push.MailPushService;
import com.youdao.mail.push.PushServerConnector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.ContactsProviderStub;
import stub.MailServerStub;

/**
 * The host's part for tests: a fresh server stand-in a test, the two address settings pointed at
 * it, statics reset between tests, and the main looper idled while the workers finish.
 */
public abstract class HostTest {

    public static final String ALICE = "alice@163.com";
    public static final String ALICE_PASSWORD = "alice123";
    /**
     * The address used as the recipient of mails sent during tests.
     */
    public static final String BOB = "bob@126.com";

    /**
     * Built again in startHost for each test and stopped at the end of stopHost.
     */
    protected MailServerStub stub;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        stub = new MailServerStub(0, "stubs/mail-data.txt");
        // The app takes its server addresses from these properties, which is what
        // sendWhileServerIsDown relies on when it swaps the mail address out.
        System.setProperty("mail.server", stub.mailServerUrl());
        System.setProperty("push.server", stub.pushServerUrl());
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    @After
    public void stopHost() throws Exception {
        // Nothing is closed if no connector was created during the test.
        PushServerConnector connector = (PushServerConnector) staticField(PushServerConnector.class, "connector").get(null);
        if (connector != null) {
            List<Thread> sessions = new ArrayList<Thread>();
            for (Object session : ((Map<?, ?>) field(PushServerConnector.class, "sessions").get(connector)).values()) {
                // Each session's thread is gathered before clearPushAccount runs, so it can still
                // be joined after its session is closed.
                sessions.add((Thread) field(session.getClass(), "handleThread").get(session));
            }
            connector.clearPushAccount();
            // a closed session's thread still runs to its end, which must not reach the next test's controller
            for (Thread thread : sessions) {
                // The join is capped at five seconds, so a thread that does not end only delays
                // teardown instead of hanging it.
                thread.join(5000);
            }
        }
        staticField(PushServerConnector.class, "connector").set(null, null);
        MailController controller = (MailController) staticField(MailController.class, "instance").get(null);
        // A test that never touched the controller leaves the instance null, and then there are no
        // workers to wait for and no listeners to clear.
        if (controller != null) {
            // let this test's commands finish, so that none of them reaches the next test
            waitForWorkers(controller);
            ((List<?>) field(MailController.class, "listeners").get(controller)).clear();
        }
        staticField(MailController.class, "instance").set(null, null);
        // Both push flags go back to false, so service state from one test does not carry into the
        // next.
        staticField(MailPushService.class, "isReceiverInstalled").set(null, false);
        staticField(MailPushService.class, "isPushServiceRun").set(null, false);
        FileManager.GetInstance().setPath("/sdcard/");
        // The server stops last, after the workers are idle, so no command that is still running
        // finds it closed.
        stub.stop();
    }

    /** Idles the main looper until both of the controller's workers wait for commands. */
    protected static void waitForWorkers(MailController controller) throws ReflectiveOperationException {
        // The foreground worker is checked first, then the background one. Each wait idles the
        // looper until that worker's private isWaiting reports true.
        for (String name : new String[] {"foregroundWorker", "backgroundWorker"}) {
            Object worker = field(MailController.class, name).get(controller);
            Method waiting = worker.getClass().getDeclaredMethod("isWaiting");
            waiting.setAccessible(true);
            waitFor("idle " + name, () -> {
                try {
                    return (Boolean) waiting.invoke(worker);
                } catch (ReflectiveOperationException e) {
                    // BooleanSupplier cannot throw checked exceptions, so a reflection failure is
                    // wrapped in an AssertionError and fails the test.
                    throw new AssertionError(e);
                }
            });
        }
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        // Same lookup as field; callers then pass null as the target of get and set.
        return field(type, name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Logs Alice in through the controller, as the login screen does. */
    protected Account login() {
        Account account = new Account(ALICE);
        account.setPassword(ALICE_PASSWORD);
        // The password is saved with the account, so a later login screen can fill it in from the
        // stored account.
        account.savePassword = true;
        MailController.getInstance(app).login(account);
        // login only queues the command, so the stored default account is polled for, and then
        // read back with createAsDefault.
        waitFor("login", () -> Account.hasDefaultAccount(app));
        return Account.createAsDefault(app);
    }

    /** Opens a mail as the list does. */
    protected static MessageViewActivity openMail(String mailId, int folderId) {
        Intent intent = new Intent(MessageViewActivity.SHOW_MESSAGE_ACTION).putExtra(MessageViewActivity.MAIL_ID_EXTRAS, mailId)
                .putExtra(MessageViewActivity.FOLDER_ID_EXTRAS, folderId);
        return Robolectric.buildActivity(MessageViewActivity.class, intent).setup().get();
    }

    protected static WebView web(MessageViewActivity activity) {
        return (WebView) activity.findViewById(R.id.message_content);
    }

    /** Follows a link of the mail's page, as a tap on it does. */
    protected static void click(MessageViewActivity activity, String url) {
        // The WebViewClient is called directly, as a tap would do, and then the looper is idled so
        // that the work the link posts runs.
        shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url);
        idle();
    }

    protected static String page(MessageViewActivity activity) {
        return shadowOf(web(activity)).getLastLoadDataWithBaseURL().data;
    }

    protected static void waitForPage(MessageViewActivity activity, String text) {
        waitFor(text, () -> page(activity).contains(text));
    }

    /** Sends a mail to Bob from the compose screen while the server cannot be reached. */
    protected void sendWhileServerIsDown(String subject) {
        String server = System.getProperty("mail.server");
        // Nothing listens on port 1 of the loopback address, so the send fails with the failure
        // toast.
        System.setProperty("mail.server", "http://127.0.0.1:1/api/");
        MessageComposeActivity compose = Robolectric.buildActivity(MessageComposeActivity.class).setup().get();
        ((EditText) compose.findViewById(R.id.to)).setText(BOB);
        ((EditText) compose.findViewById(R.id.subject)).setText(subject);
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        waitFor("failed send", () -> app.getString(R.string.mail_sent_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The address is restored only after the failure toast is seen. If the wait times out,
        // fail throws and the property stays changed until the next startHost sets it again.
        System.setProperty("mail.server", server);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the controller's workers run. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Fifteen seconds from now is the deadline.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled before each check, so results posted by the workers are
            // delivered first. A condition that becomes true on the last pass still wins over the
            // deadline test.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                // The 20 ms sleep gives worker threads time to run between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
