/*
 * Drives the folder list and the POP account creation screen against the stub server that HostTest
 * starts, after logging Alice in through login(). The row helper renders each adapter position to
 * text, so a whole list can be compared as one string. waitFor idles the main looper while the
 * controller's workers fetch folders and answer saves. The second test walks the creation screen
 * through each rejection it shows, then checks the accounts the controller lists and the refusals
 * the server sends later.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.PopAccount;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderTest extends HostTest {

    /**
     * Header rows come back as a plain TextView and are read as they are. Folder rows are a layout
     * whose title and counter are joined with a space, which gives strings such as "Inbox 24/24".
     */
    private static String row(FolderListActivity activity, int position) {
        View view = activity.getListAdapter().getView(position, null, activity.getListView());
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        return ((TextView) view.findViewById(R.id.folder_item_title)).getText() + " "
                + ((TextView) view.findViewById(R.id.folder_item_counter)).getText();
    }

    @Test
    public void listsMailAndPopFoldersWithCountsAndOpensOne() {
        Account account = login();
        // The POP account is created on the server before the list opens. The wait on the stub's
        // record for Alice makes sure the account exists there before the refresh below asks for
        // it.
        MailController.getInstance(app).createSyncPopAccount(account, "dan@example.org", "pw", null, null);
        waitFor("pop account", () -> !stub.user(ALICE).pops.isEmpty());
        FolderListActivity activity = Robolectric.buildActivity(FolderListActivity.class).setup().get();
        ListAdapter list = activity.getListAdapter();
        waitFor("folders", () -> list.getCount() == 8);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor("pop folder", () -> list.getCount() == 9);
        String[] rows = new String[9];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = row(activity, i);
        }
        assertEquals("[Folders, Outbox 0/0, Inbox 24/24, Drafts 0/0, Sent 1/1, Trash 0/0, Spam 1/1, POP accounts, "
                + "dan@example.org 0/0]", java.util.Arrays.toString(rows));

        // Position 7 is the "POP accounts" header, so clicking it must start no activity.
        activity.getListView().performItemClick(null, 7, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Position 6 is the Spam row. Its intent carries folder id 5, and the list built from that
        // intent should show one mail, matching the 1/1 counter above.
        activity.getListView().performItemClick(null, 6, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(5, open.getIntExtra(MessageListActivity.FOLDER_ID_EXTRA, -1));
        MessageListActivity spam = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        waitFor("spam", () -> spam.getListAdapter().getCount() == 1);
        assertEquals("Spam", spam.getTitle().toString());
    }

    @Test
    public void createsPopAccountsWithTheServersChecks() {
        Account account = login();
        CreateSyncPopAccountActivity activity = Robolectric.buildActivity(CreateSyncPopAccountActivity.class).setup().get();
        EditText username = (EditText) activity.findViewById(R.id.username);
        EditText password = (EditText) activity.findViewById(R.id.password);
        View save = activity.findViewById(R.id.save);
        // With both fields empty, the form check refuses the save before anything is sent.
        save.performClick();
        assertEquals(app.getString(R.string.please_fill_required_fields), ShadowToast.getTextOfLatestToast());
        username.setText("dan");
        password.setText("pw");
        // "dan" has no domain, so the address check rejects it locally.
        save.performClick();
        assertEquals(app.getString(R.string.message_compose_error_invalid_email), ShadowToast.getTextOfLatestToast());

        username.setText("dan@unknown.org");
        save.performClick();
        waitFor("-321", () -> app.getString(R.string.autocomplete_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.advanced_settings).getVisibility());
        // Once the advanced settings are shown, the server and port become required, so saving
        // again without them is refused.
        save.performClick();
        assertEquals(app.getString(R.string.please_fill_required_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.pop3_server)).setText("pop.unknown.org");
        ((EditText) activity.findViewById(R.id.pop3_port)).setText("110");
        save.performClick();
        // A successful save finishes the screen with RESULT_OK.
        waitFor("created", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        MailController controller = MailController.getInstance(app);
        LinkedList<PopAccount> all = controller.listAllPopAccounts(account, true);
        // Only one account is created in this test, so the new account is the second of the two,
        // after one Alice already had.
        assertEquals(2, all.size());
        assertEquals("dan@unknown.org", all.get(1).getUserName());
        assertEquals("dan@unknown.org", controller.getPopAccountByFolderId(100).getFirst().getUserName());
        assertTrue(controller.hasSyncAccounts(account));

        // The address and password come in through the intent extras, so only the advanced
        // settings have to be opened and filled.
        CreateSyncPopAccountActivity again = Robolectric.buildActivity(CreateSyncPopAccountActivity.class,
                new Intent().putExtra(CreateSyncPopAccountActivity.NAME_USERNAME, "dan@unknown.org")
                        .putExtra(CreateSyncPopAccountActivity.NAME_PASSWORD, "pw")).setup().get();
        again.findViewById(R.id.advanced_settings_button).performClick();
        ((EditText) again.findViewById(R.id.pop3_server)).setText("pop.unknown.org");
        ((EditText) again.findViewById(R.id.pop3_port)).setText("110");
        again.findViewById(R.id.save).performClick();
        // Saving the same address a second time is refused as a duplicate.
        waitFor("-322", () -> app.getString(R.string.duplicated_pop_account).equals(ShadowToast.getTextOfLatestToast()));

        // Two more accounts made straight through the controller bring Alice to four, so the fifth
        // address, gus, is refused with the overload toast.
        controller.createSyncPopAccount(account, "eve@example.org", "pw", null, null);
        controller.createSyncPopAccount(account, "fay@example.org", "pw", null, null);
        ((EditText) again.findViewById(R.id.username)).setText("gus@example.org");
        again.findViewById(R.id.save).performClick();
        waitFor("-323", () -> app.getString(R.string.account_overload).equals(ShadowToast.getTextOfLatestToast()));
        // Relisting from the server still shows four accounts, which confirms that gus was never
        // added.
        controller.listSyncPopAccount(account);
        waitFor("listed", () -> controller.listAllPopAccounts(account, false).size() == 4);
    }
}
