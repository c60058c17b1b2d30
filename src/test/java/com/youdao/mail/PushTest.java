/*
 * Tests MailPushService and PushServerConnector against the stub's push endpoint. startService
 * builds the service with the check-mail action and runs one start command, after which the
 * connector should hold a push session and an alarm should be pending. Settings go into the
 * default shared preferences through setting, and stub.calls() lists the named requests the stub
 * received, which pushLoggedIn and several waits inspect. The tests cover pushed mail reaching the
 * database, the notification and the popup; switching push off; stopHandleMail; the daytime method
 * at night; resuming on screen on and starting on boot; and logging in again after the session
 * cookie is refused.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.youdao.mail.push.MailPushService;
import com.youdao.mail.push.PushServerConnector;
import com.youdao.mail.store.MailDatabase;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stub.MailServerStub;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends HostTest {

    /**
     * startCommand(0, 1) passes no flags and start id 1; later commands on the same controller use
     * higher ids.
     */
    private ServiceController<MailPushService> startService() {
        return Robolectric.buildService(MailPushService.class, new Intent(MailPushService.CHECK_MAIL_ACTION)).create().startCommand(0, 1);
    }

    /**
     * Stores a Boolean as a boolean preference and anything else as a string under the key
     * resource's text; a value that is neither would fail the String cast.
     */
    private void setting(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(app.getString(key), (Boolean) value);
        } else {
            editor.putString(app.getString(key), (String) value);
        }
        // commit writes synchronously, so the service reads the new value on its next start
        // command.
        editor.commit();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private boolean pushLoggedIn() {
        return stub.calls().contains("push login");
    }

    @Test
    public void pushedMailIsFetchedStoredAnnouncedAndPreviewedUntilPushIsSwitchedOff() {
        login();
        setting(R.string.notify_preview_mail_key, true);
        ServiceController<MailPushService> service = startService();
        PushServerConnector connector = PushServerConnector.getInstance(app);
        assertTrue(connector.haveSession());
        assertTrue(shadowOf(alarms()).getNextScheduledAlarm() != null);
        // Mail is delivered only after the first push poll, so the session is already listening
        // when it arrives.
        waitFor("push session", () -> stub.calls().contains("push poll"));

        // get(0) takes the first of the mails deliver created.
        MailServerStub.Mail mail = stub.deliver("\"Bob\" <bob@126.com>", ALICE, null, null, "Pushed", "Fresh news",
                Collections.emptyList()).get(0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // the spam folder's mail, never listed here before, counts as new too
        assertEquals(app.getString(R.string.new_mail_format, 2, "Inbox"),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        // One stored page row shows the pushed mail's body was fetched, not just listed.
        assertEquals(1, new MailDatabase(app).listPages(mail.id).getCount());
        // With preview on, the announcement also starts the popup activity.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(NewMailNotifier.class.getName(), popup.getComponent().getClassName());

        // Turning the sync switch off and sending a second start command ends the push session and
        // cancels the alarm.
        setting(R.string.sync_mails_switcher_key, false);
        service.startCommand(0, 2);
        assertFalse(connector.haveSession());
        assertTrue(shadowOf(alarms()).getNextScheduledAlarm() == null);
    }

    @Test
    public void stopHandleMailClosesPushAndKeepsTheServiceFromStartingAgain() {
        login();
        startService();
        waitFor("push session", () -> stub.calls().contains("push poll"));
        // stopHandleMail closes the session and stops the service. The loop then drains the
        // started-service queue, so the final check sees only what startHandleMail starts, which
        // must be nothing.
        MailApplication.stopHandleMail(app);
        assertFalse(PushServerConnector.getInstance(app).haveSession());
        assertEquals(MailPushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        while (shadowOf(app).getNextStartedService() != null) {
        }
        MailApplication.startHandleMail(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dayMethodClosesPushAtNightAndWakesInTheMorning() {
        login();
        // Method "1" is the daytime method, which the settings screen describes as 8:00 to 20:00.
        setting(R.string.sync_mails_method_key, "1");
        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 22);
        night.set(Calendar.MINUTE, 0);
        // At 22:00 the service opens no push session and sets its wake-up for 08:00 the next day:
        // 10 hours, or 36,000,000 ms, ahead in elapsed realtime.
        SystemClock.setCurrentTimeMillis(night.getTimeInMillis());
        startService();
        assertFalse(PushServerConnector.getInstance(app).haveSession());
        long wait = shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        assertEquals(10 * 60 * 60 * 1000L, wait);
    }

    @Test
    public void screenOnResumesAWaitingSessionAndBootStartsTheService() {
        login();
        String server = System.getProperty("push.server");
        // Points push.server at port 1 on the loopback address, so the first login attempt fails.
        // The half-second sleep lets that attempt run before the test asserts that no push login
        // reached the stub.
        System.setProperty("push.server", "http://127.0.0.1:1/pushserver/client");
        startService();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertFalse(pushLoggedIn());
        // Restoring the real address and broadcasting screen on makes the waiting session try
        // again and log in.
        System.setProperty("push.server", server);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor("resumed session", this::pushLoggedIn);

        // Draining earlier started services leaves only the one the boot broadcast starts once
        // idle has run the looper.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(MailPushService.CHECK_MAIL_ACTION, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void refusedCookieMakesTheControllerLogInAgain() {
        login();
        // With the stub's sessions expired, the service's request is refused. The controller then
        // logs in again through user.z, and the user is no longer expired.
        stub.expireSessions();
        startService();
        waitFor("login again", () -> stub.calls().contains("user.z login"));
        waitFor("session revived", () -> !stub.user(ALICE).expired);
    }
}
