package com.youdao.mail;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.info.Account;
import com.youdao.mail.push.MailPushService;
import com.youdao.mail.push.PushServerConnector;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.ContactsProviderStub;
import stub.MailServerStub;

/**
 * The host's part for tests: a fresh server stand-in a test, the two address settings pointed at
 * it, statics reset between tests, and the main looper idled while the workers finish.
 */
public abstract class HostTest {

    public static final String ALICE = "alice@163.com";
    public static final String ALICE_PASSWORD = "alice123";
    public static final String BOB = "bob@126.com";

    protected MailServerStub stub;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        stub = new MailServerStub(0, "stubs/mail-data.txt");
        System.setProperty("mail.server", stub.mailServerUrl());
        System.setProperty("push.server", stub.pushServerUrl());
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    @After
    public void stopHost() throws Exception {
        PushServerConnector connector = (PushServerConnector) staticField(PushServerConnector.class, "connector").get(null);
        if (connector != null) {
            connector.clearPushAccount();
        }
        staticField(PushServerConnector.class, "connector").set(null, null);
        staticField(MailController.class, "instance").set(null, null);
        staticField(MailPushService.class, "isReceiverInstalled").set(null, false);
        staticField(MailPushService.class, "isPushServiceRun").set(null, false);
        stub.stop();
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Logs Alice in through the controller, as the login screen does. */
    protected Account login() {
        Account account = new Account(ALICE);
        account.setPassword(ALICE_PASSWORD);
        account.savePassword = true;
        MailController.getInstance(app).login(account);
        waitFor("login", () -> Account.hasDefaultAccount(app));
        return Account.createAsDefault(app);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the controller's workers run. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
