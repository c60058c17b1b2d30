/*
 * Checks how MessageWebClient routes URLs without a server or login: ydscript links are parsed and
 * dispatched to a ScriptParser.ScriptHandler, and any other URL is handed to the system as a view
 * intent. The first test records the handler calls in a list. The second uses BaseScriptHandler to
 * see which activities the mail and call links start.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

    @Test
    public void scriptLinksBecomeHandlerCallsAndOtherLinksAreViewed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback appends a label and its arguments, so the recorded order can be compared
        // with the URL order.
        List<String> calls = new ArrayList<String>();
        MessageWebClient client = new MessageWebClient(activity, new ScriptParser.ScriptHandler() {
            @Override
            public void saveAs(String filePath, int attachmentId) {
                calls.add("save " + filePath + " " + attachmentId);
            }

            @Override
            public void preview(int attachmentId) {
                calls.add("preview " + attachmentId);
            }

            @Override
            public void gotoAttachment(String anchor) {
                calls.add("attach " + anchor);
            }

            @Override
            public void nextMessage() {
                calls.add("next");
            }

            @Override
            public void prevMessage() {
                calls.add("prev");
            }

            @Override
            public void showPicture() {
                calls.add("pictures");
            }

            @Override
            public void refresh() {
                calls.add("refresh");
            }
        });
        // Every URL is consumed and returns true, including ydscript:show_cc and the malformed
        // ydscript:?preview. Those two reach no callback, so nine URLs yield seven calls, in
        // order; frontmessage maps to prev, and the space in "a b.txt" is kept.
        for (String url : new String[] {"ydscript:save?a b.txt?2", "ydscript:preview?3", "ydscript:attach?preview/m1/0/1",
                "ydscript:nextmessage", "ydscript:frontmessage", "ydscript:show_pic", "ydscript:refresh",
                "ydscript:show_cc", "ydscript:?preview"}) {
            assertTrue(client.shouldOverrideUrlLoading(null, url));
        }
        assertEquals(List.of("save a b.txt 2", "preview 3", "attach preview/m1/0/1", "next", "prev", "pictures", "refresh"), calls);
        // No ydscript link starts an activity.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // An http URL starts ACTION_VIEW with the same URI; no WebView is needed.
        client.shouldOverrideUrlLoading(null, "http://example.org/page");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/page", view.getDataString());
    }

    @Test
    public void mailAndPhoneLinksOpenComposeAndDialer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // BaseScriptHandler is built on the activity, so its links start activities that the
        // shadow records.
        MessageWebClient client = new MessageWebClient(activity, new BaseScriptHandler(activity));
        client.shouldOverrideUrlLoading(null, "ydscript:mail?bob@126.com?Bob");
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("\"Bob\" <bob@126.com>", compose.getStringExtra("to"));
        client.shouldOverrideUrlLoading(null, "ydscript:call?13800000002");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());
    }
}
