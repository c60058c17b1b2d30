/*
 * Shows that SettingActivity reflects shared preferences and reacts to them. It summarises the
 * sync method value, registers the signature preference, and starts MailPushService with
 * ACCOUNT_CHANGED_ACTION when the method or the sync switch changes, but not for the image or
 * signature settings. It then checks that the message view and the compose screen honour the
 * auto-load-images and signature values written here.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.youdao.mail.push.MailPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HostTest {

    @Test
    public void settingsShowTheMethodAndUpdatePushAndAreHonoured() {
        login();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The method is set before the activity is built, so its summary starts as the daytime
        // text.
        prefs.edit().putString(app.getString(R.string.sync_mails_method_key), "1").commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String methodKey = app.getString(R.string.sync_mails_method_key);
        assertEquals("From 8:00 to 20:00", activity.findPreference(methodKey).getSummary().toString());
        assertTrue(activity.findPreference(app.getString(R.string.sign_setting_key)) != null);
        // Drains the services started so far, so each later check sees only what one preference
        // change started.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        // Changing the method refreshes the summary and starts the service with
        // ACCOUNT_CHANGED_ACTION; turning the sync switch off does the same.
        prefs.edit().putString(methodKey, "0").commit();
        assertEquals("All day", activity.findPreference(methodKey).getSummary().toString());
        assertEquals(MailPushService.ACCOUNT_CHANGED_ACTION, shadowOf(app).getNextStartedService().getAction());
        prefs.edit().putBoolean(app.getString(R.string.sync_mails_switcher_key), false).commit();
        assertEquals(MailPushService.ACCOUNT_CHANGED_ACTION, shadowOf(app).getNextStartedService().getAction());
        // Changing auto_load_images and the signature starts no service.
        prefs.edit().putBoolean(app.getString(R.string.auto_load_images_key), true)
                .putString(app.getString(R.string.sign_setting_key), "Alice, by phone").commit();
        assertTrue(shadowOf(app).getNextStartedService() == null);

        // With auto load on, the mail view does not block network images, and a fresh compose body
        // ends with the new signature.
        MessageViewActivity view = openMail(stub.mails(ALICE, 1).get(0).id, 1);
        assertFalse(((WebView) view.findViewById(R.id.message_content)).getSettings().getBlockNetworkImage());
        MessageComposeActivity compose = Robolectric.buildActivity(MessageComposeActivity.class).setup().get();
        assertTrue(((EditText) compose.findViewById(R.id.body)).getText().toString().endsWith("Alice, by phone"));
    }
}
