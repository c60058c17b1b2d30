/*
 * Exercises the login screen against the stub server. It covers a successful login, a login that
 * ends while the screen is away, the local input checks, a wrong password, a domain that leads to
 * a register prompt, address suggestions and the help dialog. The private login helper types into
 * the two fields and presses the button. Results arrive from worker threads, so each test waits
 * with waitFor before reading the toast, the stored default Account or the intents started.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.info.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends HostTest {

    private LoginActivity open() {
        // setup takes the screen through create, start and resume, so it is ready for input.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    private void login(LoginActivity activity, String address, String password) {
        ((EditText) activity.findViewById(R.id.account_email)).setText(address);
        ((EditText) activity.findViewById(R.id.account_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void loginStoresTheAccountFoldersAndInboxThenCloses() {
        LoginActivity activity = open();
        login(activity, ALICE, ALICE_PASSWORD);
        // On success the screen finishes itself.
        waitFor("login", activity::isFinishing);
        assertEquals(app.getString(R.string.login_success), toast());
        Account account = Account.createAsDefault(app);
        assertEquals(ALICE, account.address);
        assertTrue(account.haveCookie());
        // The cursor for folder 1 holds "Inbox" in column 1 and 24 in column 3, the same 24 that
        // the folder list shows.
        Cursor inbox = MailController.getInstance(app).loadFolder(1);
        assertTrue(inbox.moveToFirst());
        assertEquals("Inbox", inbox.getString(1));
        assertEquals(24, inbox.getInt(3));
    }

    @Test
    public void loginThatEndsWhileTheScreenIsAwayClosesTheScreenMadeAgain() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login(controller.get(), ALICE, ALICE_PASSWORD);
        // The screen is paused before the login ends, so the result arrives while it is away. The
        // screen made again by recreate must still see the finished login and close itself.
        controller.pause();
        waitFor("login", () -> Account.hasDefaultAccount(app));
        controller.recreate();
        waitFor("closed", () -> controller.get().isFinishing());
        assertEquals(app.getString(R.string.login_success), toast());
    }

    @Test
    public void loginChecksAddressAndPasswordBeforeAskingTheServer() {
        LoginActivity activity = open();
        // An empty address fails the format check first, and an empty password is checked next.
        login(activity, "", "x");
        assertEquals(app.getString(R.string.account_format_error), toast());
        login(activity, ALICE, "");
        assertEquals(app.getString(R.string.password_empty), toast());
        // The login call that the stub records never appears, because both refusals happen
        // locally.
        assertFalse(stub.calls().contains("user.z loginex"));
    }

    @Test
    public void wrongPasswordFailsAndStaysOpen() {
        LoginActivity activity = open();
        login(activity, ALICE, "wrong");
        // After a failure the screen stays open, no default account is stored and the button is
        // enabled again, so the user can retry.
        waitFor("failure", () -> app.getString(R.string.login_failed).equals(toast()));
        assertFalse(activity.isFinishing());
        assertFalse(Account.hasDefaultAccount(app));
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void unservedDomainPromptsToRegisterThenOffersPopAccount() {
        LoginActivity activity = open();
        // For carol's address a register prompt is shown, and its positive button opens the
        // registration URL in a VIEW intent.
        login(activity, "carol@example.org", "secret");
        waitFor("register prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals(app.getString(R.string.regiser_netease_mail_url), register.getDataString());

        login(activity, ALICE, ALICE_PASSWORD);
        // The first prompt stays the latest dialog until another one is shown, so the wait
        // compares by identity to find the new dialog.
        waitFor("offer", () -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent pop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateSyncPopAccountActivity.class.getName(), pop.getComponent().getClassName());
        // The offer carries carol's address from the earlier attempt, not the address that just
        // logged in.
        assertEquals("carol@example.org", pop.getStringExtra(CreateSyncPopAccountActivity.NAME_USERNAME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void suggestsStoredAccountsAndDefaultDomainsAndFillsSavedPassword() {
        LoginActivity first = open();
        login(first, ALICE, ALICE_PASSWORD);
        waitFor("login", first::isFinishing);

        LoginActivity activity = open();
        // A condition that is already true makes waitFor idle the looper exactly once, which
        // delivers the stored accounts loaded at startup.
        waitFor("stored accounts", () -> true);
        AutoCompleteTextView email = (AutoCompleteTextView) activity.findViewById(R.id.account_email);
        email.setText("al");
        waitFor("suggestions", () -> email.getAdapter().getCount() > 0);
        ListAdapter suggestions = email.getAdapter();
        assertEquals(ALICE, suggestions.getItem(0).toString());
        assertEquals(1 + Account.DEFAULT_DOMAINS.length, suggestions.getCount());
        assertEquals("al@163.com", suggestions.getItem(1).toString());

        // Typing a stored address in full fills the password saved at the first login.
        email.setText(ALICE);
        assertEquals(ALICE_PASSWORD, ((EditText) activity.findViewById(R.id.account_password)).getText().toString());
    }

    @Test
    public void helpDialogLeadsToRegistration() {
        LoginActivity activity = open();
        activity.findViewById(R.id.how_to_add_sync_pop_account).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The help dialog shows the message that explains how to add a sync POP account; its
        // positive button opens a VIEW intent.
        assertEquals(app.getString(R.string.how_to_add_sync_pop_account_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // The registration link starts the same registration URL that the register prompt above
        // opens.
        activity.findViewById(R.id.register_netease_mail).performClick();
        idle();
        assertEquals(app.getString(R.string.regiser_netease_mail_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
