/*
 * Collects a mail address and password, plus optionally a POP3 server and port, and asks
 * MailController to create a synced POP account from them. onSave checks the fields, starts the
 * command and shows a cancellable progress dialog. The outcome arrives through the listener, which
 * the activity registers in onResume and removes in onPause, so it hears events only while in
 * front. On success the activity returns RESULT_OK and finishes; on failure it dismisses the
 * dialog and explains the error, opening the advanced fields when the server could not be reached.
 * Extras named by NAME_USERNAME and NAME_PASSWORD prefill the form.
 */
package com.youdao.mail;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.controller.MailEventsListener;
import com.youdao.mail.controller.MailServerConnector;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.Address;

public class CreateSyncPopAccountActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys a caller can use to prefill the form.
     */
    public static final String NAME_USERNAME = "username";
    public static final String NAME_PASSWORD = "password";

    private static final String TAG = "CreateSyncPopAccountActivity";

    private Button advancedSettingsButton;
    private EditText username;
    private EditText password;
    private MailEventsListener listener;
    /**
     * Default account built once in onCreate and passed to each create request from this screen.
     */
    private Account account;
    /**
     * Set by onSave and dismissed by either listener callback.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_sync_pop_account);
        account = Account.createAsDefault(this);
        listener = new MailEventsListener() {

            @Override
            public void createSyncPopAccountCompleted() {
                Log.v(TAG, "createSyncPopAccountCompleted");
                // Guards against a callback arriving before any save has shown the dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(CreateSyncPopAccountActivity.this, R.string.create_sync_pop_account_success,
                        Toast.LENGTH_LONG).show();
                CreateSyncPopAccountActivity.this.setResult(RESULT_OK);
                CreateSyncPopAccountActivity.this.finish();
            }

            @Override
            public void commandExecuteFailed(Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (e instanceof MailServerConnector.MailServerLogicException) {
                    int errorCode = ((MailServerConnector.MailServerLogicException) e).errorCode;
                    // Only three server error codes get their own message; any other code, and any
                    // exception that is not a server logic error, goes to
                    // MailController.notifyException.
                    switch(errorCode) {
                    case MailServerConnector.MailServerLogicException.INVALID_POP_SERVER_OR_CONNECT_TIMEOUT:
                        Toast.makeText(CreateSyncPopAccountActivity.this, R.string.autocomplete_error,
                                Toast.LENGTH_LONG).show();
                        // Passing true expands the panel even if it is already open, so the user
                        // sees the server and port fields to correct.
                        toggleAdvancedSettings(true);
                        break;
                    case MailServerConnector.MailServerLogicException.DUPLICATED_ACCOUNT:
                        Toast.makeText(CreateSyncPopAccountActivity.this, R.string.duplicated_pop_account,
                                Toast.LENGTH_LONG).show();
                        break;
                    case MailServerConnector.MailServerLogicException.ACCOUNT_OVERLOAD:
                        Toast.makeText(CreateSyncPopAccountActivity.this, R.string.account_overload,
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        MailController.notifyException(CreateSyncPopAccountActivity.this, e);
                        break;
                    }
                } else {
                    MailController.notifyException(CreateSyncPopAccountActivity.this, e);
                }
            }

        };
        advancedSettingsButton = (Button)findViewById(R.id.advanced_settings_button);
        Button save = (Button)findViewById(R.id.save);
        advancedSettingsButton.setOnClickListener(this);
        save.setOnClickListener(this);
        username = (EditText)findViewById(R.id.username);
        password = (EditText)findViewById(R.id.password);
        String usernameText = this.getIntent().getStringExtra(NAME_USERNAME);
        String passwordText = this.getIntent().getStringExtra(NAME_PASSWORD);
        // The password is prefilled only when a username came with it.
        if (usernameText != null) {
            username.setText(usernameText);
            if (passwordText != null) {
                password.setText(passwordText);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so each resume adds the listener once and each pause removes it
        // again.
        MailController.getInstance(this).removeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MailController.getInstance(this).addListener(listener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.advanced_settings_button:
            toggleAdvancedSettings(false);
            break;
        case R.id.save:
            onSave();
            break;
        }
            
    }

    private void onSave() {
        // Whether the advanced panel is showing decides both which fields are required and whether
        // server and port are sent.
        boolean advancedSettings = findViewById(R.id.advanced_settings).getVisibility() == View.VISIBLE;
        String address = username.getText().toString();
        String password = this.password.getText().toString();
        TextView pop3Server = (TextView)findViewById(R.id.pop3_server);
        TextView pop3Port = (TextView)findViewById(R.id.pop3_port);
        // basic settings: username, password; advanced settings: username, password, pop3 server, pop3 port;
        TextView[] views = advancedSettings ? new TextView[]{username, this.password, pop3Server, pop3Port}
            : new TextView[]{username, this.password}; 
        // Stops at the first empty field in the listed order and moves focus there; for example,
        // an empty password with a filled username focuses the password.
        for (TextView view : views) {
            if (view.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.please_fill_required_fields, Toast.LENGTH_LONG).show();
                view.requestFocus();
                return;
            }
        }
        // Checked only after all required fields are non-empty.
        if (!Address.AddressItem.isValidAddressItem(address)) {
            Toast.makeText(this, R.string.message_compose_error_invalid_email, Toast.LENGTH_LONG).show();
            username.requestFocus();
            return;
        }
        if (advancedSettings) {
            Log.v(TAG, String.format("create sync pop account:%s,%s,%s",
                    address, pop3Server.getText(), pop3Port.getText()));
        } else {
            Log.v(TAG, String.format("create sync pop account:%s",
                    address));
        }
        // Server and port go as null in basic mode, leaving them to the controller.
        MailController.getInstance(this).createSyncPopAccount(account,
                address, password,
                advancedSettings ? pop3Server.getText().toString() : null,
                        advancedSettings ? pop3Port.getText().toString() : null);
        // Indeterminate and cancellable; backing out of it cancels the foreground command instead
        // of waiting for the listener.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.on_creating_pop_account), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                    }
                });
    }

    private void cancel() {
        // The dialog is already gone when this runs, so only the command is stopped and the user
        // told.
        MailController.getInstance(this).cancelForegroundCommands();
        Toast.makeText(this, R.string.operation_caneled, Toast.LENGTH_SHORT).show();
    }

    private void toggleAdvancedSettings(boolean forceExpand) {
        View advancedSettings = findViewById(R.id.advanced_settings);
        // A forceExpand of true always opens the panel; false toggles it. The button label names
        // the other mode, for example basic settings while the panel is open.
        if (advancedSettings.getVisibility() == View.GONE || forceExpand) {
            advancedSettings.setVisibility(View.VISIBLE);
            advancedSettingsButton.setText(R.string.basic_settings);
        } else {
            advancedSettings.setVisibility(View.GONE);
            advancedSettingsButton.setText(R.string.advanced_settings);
        }
    }

}
