/*
 * First runs each service intent queued during setup, then builds the launcher screen and follows
 * every activity started for result, printing each screen as it is reached. Only starts for result
 * are followed, so a screen that uses a plain startActivity ends the walk. The walk also ends when
 * the current screen starts nothing further for result.
 */
package com.youdao.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.mail.push.MailPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command (mvn -B -q test -Dtest=Start): runs the app in its host, Robolectric,
 * against the server stand-in, doing the host's part and no more, and prints each screen reached.
 * It types and clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends HostTest {

    @Test
    public void start() {
        System.out.println("Server stand-in: " + stub.mailServerUrl() + " and " + stub.pushServerUrl());
        Intent service;
        // Each queued service intent is run by creating MailPushService and sending one start
        // command with id 1, whatever component the intent names.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(MailPushService.class, service).create().startCommand(0, 1);
            System.out.println("Service started: " + service.getComponent().getShortClassName() + " " + service.getAction());
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launch intent is handed straight to MessageListActivity.
        Activity activity = Robolectric.buildActivity(MessageListActivity.class, launcher).setup().get();
        print(activity);
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Class<? extends Activity> screen = screenClass(next.intent);
            activity = Robolectric.buildActivity(screen, next.intent).setup().get();
            // idle runs pending looper work so the new screen's startup finishes before it is
            // printed.
            idle();
            print(activity);
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints the screen's class, its title and whether it is finishing, then its view tree from
     * the decor view down.
     */
    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\""
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks visible views depth first, skipping hidden subtrees entirely; the indent is passed
     * down unchanged, so every line shares it. A TextView prints its text, or its hint in
     * parentheses when the text is empty, and nothing when both are empty. For example, an empty
     * EditText with the hint Password prints "EditText: (Password)".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
