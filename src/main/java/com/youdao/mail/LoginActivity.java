/*
 * Runs the sign-in screen: it checks the typed email and password, passes a login to the shared
 * MailController, and reacts to the controller's callbacks through a listener that is added in
 * onResume and removed in onPause. The login state (WAITING_INPUT or ON_LOGINING) is saved in the
 * instance bundle, so after the activity is recreated, onResume can resume waiting or send the
 * login again. Known accounts come from listAccounts(""). The adapter's filter combines them with
 * default domains to build dropdown suggestions. Typing the exact address of an account saved with
 * its password fills in that password. A success may first offer to add a sync POP account for an
 * earlier invalid-domain address, and then the activity finishes.
 */
package com.youdao.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.controller.MailEventsListener;
import com.youdao.mail.controller.MailServerConnector;
import com.youdao.mail.info.Account;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";
    /**
     * Bundle key under which onSaveInstanceState stores state and onRestoreInstanceState reads it
     * back.
     */
    private static final String STATE_KEY = "login.state";

    // The Login state
    private static final int WAITING_INPUT = 1;
    /**
     * Set by startLogin after the login is sent, and reset to WAITING_INPUT by completeLogin on
     * success or failure.
     */
    private static final int ON_LOGINING = WAITING_INPUT + 1;
    private int state = WAITING_INPUT;

    public static final int QUERY_SYNC_CONTACTS_DIALOG = 1;
    public static final int WAITING_SYNC_CONTACTS_DIALOG = 2;

    // Input email, password
    private AutoCompleteTextView emailInput;
    private EditText passwordInput;
    private CheckBox savePasswordBox;

    private View loginButton;
    private MailEventsListener listener;

    /**
     * Action put on the intent built by login(); the intent also names LoginActivity explicitly as
     * its component.
     */
    public static final String CHOOSE_ACCOUNT_ACTION = "com.youdao.mail.intent.action.CHOOSE_ACCOUNT";

    private LoginAdapter adapter;

    /**
     * Starts this screen for a result, so the caller's onActivityResult gets requestCode when the
     * activity finishes.
     */
    public static void login(Activity context, int requestCode) {
        Intent intent = new Intent(CHOOSE_ACCOUNT_ACTION, null, context, LoginActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, because Android rejects them
        // once content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.login);

        this.initializeControls();

        this.listener = new MailEventsListener() {

            @Override
            public void loginFailed(Account account, int errCode) {
                // Only an unserved domain leads to the register prompt; every other code shows the
                // generic failure toast.
                if (errCode == MailServerConnector.MailServerLogicException.INVALID_DOMAIN) {
                    notifyLoginFailedAndRegister(account);
                } else {
                    notifyLoginFailed();
                }
            }

            @Override
            public void loginSuccess(Account account) {
                notifyLoginSuccess();
            }

            @Override
            public void accountsLoaded(String prefix, Cursor cur) {

                Log.d(TAG, "Receive the accounts with prefix : " + prefix);
                // Results for a prefix that no longer matches the field are dropped. onResume asks
                // with "", so its results are applied only while the field is empty.
                if (prefix.equals(emailInput.getText().toString())) {
                    setSuggestAccounts(prefix, cur);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added before state is checked, so callbacks fired while the resumed
        // login runs reach this activity.
        MailController controller = MailController.getInstance(this);
        controller.addListener(this.listener);
        switch (state) {
            case ON_LOGINING:
                // A non-empty default account is taken as a login that finished while the listener
                // was detached. Otherwise the UI goes back to waiting if the controller still has
                // foreground work, or startLogin re-reads and re-validates the fields and sends
                // the login again.
                Account account = getDefaultAccount();
                if (!account.isEmpty()) {
                    notifyLoginSuccess();
                } else {
                    if (controller.hasForegroundCommands()) {
                        startWaitingLogin();
                    } else {
                        startLogin();
                    }
                }
                break;
        }
        // Asks for every stored account with an empty prefix; the answer comes back through
        // accountsLoaded.
        MailController.getInstance(this).listAccounts("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, login callbacks are not delivered here; the ON_LOGINING branch in onResume
        // covers that gap.
        MailController.getInstance(this).removeListener(listener);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If the key is absent, getInt returns 0, which matches neither case in onResume's switch,
        // so it acts like WAITING_INPUT.
        this.state = savedInstanceState.getInt(STATE_KEY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY, this.state);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels any pending foreground command, such as a running login, before the
            // default handling closes the screen.
            MailController.getInstance(this).cancelForegroundCommands();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initializeControls() {
        this.emailInput = (AutoCompleteTextView) this.findViewById(R.id.account_email);

        // Starts with an empty backing list; the adapter's filter fills it with suggestions.
        this.adapter = new LoginAdapter(this, new ArrayList<Account>());
        emailInput.setAdapter(adapter);

        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit first clears the password and then refills it from the last loaded
                // accounts. Example: typing exactly the address of an account whose savePassword
                // is true fills its password, and typing one more character clears it again.
                passwordInput.setText("");// default no password

                // looking for the password from local database.
                for (Account account : adapter.accounts) {
                    if (s.toString().equals(account.address) && account.savePassword) {
                        passwordInput.setText(account.getPassword());
                    }
                }
            }
        });
        this.passwordInput = (EditText) this.findViewById(R.id.account_password);
        this.savePasswordBox = (CheckBox) this.findViewById(R.id.save_password);
        this.loginButton = this.findViewById(R.id.login_button);
        this.loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        // Both links lead to the same registration URL: the first opens it directly, the second
        // only after a dialog.
        TextView registerMail = (TextView) this.findViewById(R.id.register_netease_mail);
        TextView howToAddSyncPopAccount = (TextView) this.findViewById(R.id.how_to_add_sync_pop_account);
        // register new netease, mainly for gmail user
        registerMail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startRegisterNeteaseMail();
            }
        });
        // prompt to add sync pop
        howToAddSyncPopAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setMessage(R.string.how_to_add_sync_pop_account_message)
                        .setTitle(R.string.how_to_add_sync_pop_account).setPositiveButton(R.string.register_netease_mail,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startRegisterNeteaseMail();
                                        dialog.cancel();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void setSuggestAccounts(String prefix, Cursor cur) {
        Log.d(TAG, "Suggest is coming...");
        // A null cursor leaves the current suggestions and known accounts as they are.
        if (cur != null) {
            // Empties the list shown in the dropdown; the known-account list is replaced as a
            // whole by setAccounts below.
            adapter.clear();
            List<Account> accounts = new ArrayList<Account>();
            // 将Cursor 封装成List
            while (cur.moveToNext()) {
                // Builds an Account from the cursor's current row, one for each row.
                Account account = new Account(cur);
                accounts.add(account);
            }
            adapter.setAccounts(accounts);
            Log.d(TAG, "The accounts number is " + cur.getCount() + ", and apater number is " + adapter.getCount());
        }
    }

    private Account getDefaultAccount() {
        return Account.createAsDefault(this);
    }

    private void startLogin() {
        String email = this.emailInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        // The address is checked first, so when both fields are bad only the format error toast is
        // shown.
        if (!Account.isLegalAddress(email)) {
            Toast.makeText(this, R.string.account_format_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Account.isLegalPassword(password)) {
            Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Account account = new Account();
        account.address = email;
        account.setPassword(password);
        // Whether the password is stored is taken from the checkbox when the login is sent.
        account.savePassword = savePasswordBox.isChecked();
        MailController controller = MailController.getInstance(this);
        controller.login(account);
        // State is set after the login is sent, so a save that follows records ON_LOGINING and
        // onResume can pick the login up again.
        this.state = ON_LOGINING;
        this.startWaitingLogin();
    }

    private void startWaitingLogin() {
        Toast.makeText(this, R.string.login_started, Toast.LENGTH_SHORT).show();

        // Update the window title
        setProgressBarIndeterminateVisibility(true);
        // The button stays disabled until completeLogin, which blocks a second login while one is
        // pending.
        this.loginButton.setEnabled(false);
    }

    private void completeLogin() {
        // Going back to WAITING_INPUT stops onResume from treating the screen as mid-login.
        this.state = WAITING_INPUT;
        // Restore the window title
        setProgressBarIndeterminateVisibility(false);
        this.loginButton.setEnabled(true);
    }

    /**
     * Set only when the user picks Register in the invalid-domain dialog; both fields keep the
     * address and password of the login that was rejected.
     */
    private String invalidDomainMail; // belong to neteasy not exists
    private String invalidDomainMailPassword;

    private void notifyLoginSuccess() {
        completeLogin();
        Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
        // When an earlier address was rejected for its domain, this login (for example with a
        // newly registered mailbox) leads to an offer to add the old address as a sync POP
        // account. The dialog cannot be cancelled, so one of its two buttons must be pressed, and
        // each one finishes the activity.
        if (invalidDomainMail != null) {
            new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.login_invalid_domain_add_pop)
                    .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(LoginActivity.this, CreateSyncPopAccountActivity.class);
                            // The rejected credentials go to CreateSyncPopAccountActivity as the
                            // "username" and "password" extras.
                            intent.putExtra("username", invalidDomainMail);
                            intent.putExtra("password", invalidDomainMailPassword);
                            startActivity(intent);
                            dialog.cancel();
                            LoginActivity.this.finish();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            LoginActivity.this.finish();
                        }
                    }).create().show();
        } else {
            LoginActivity.this.finish();
        }
    }

    private void notifyLoginFailed() {
        completeLogin();
        Log.v(TAG, "The password or email error...");
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
    }

    private void notifyLoginFailedAndRegister(final Account account) {
        // The waiting UI is reset before the dialog is shown, so the user can try again straight
        // away.
        completeLogin();
        // login failed, prompt to register
        Log.v(TAG, "login failed, prompt to register");
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(R.string.how_to_add_sync_pop_account_message).setCancelable(true)
                .setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Besides opening the registration page, this keeps the rejected
                        // credentials so that the next successful login can offer to add them as a
                        // sync POP account.
                        startRegisterNeteaseMail();
                        invalidDomainMail = account.address;
                        invalidDomainMailPassword = account.getPassword();
                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startRegisterNeteaseMail() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.regiser_netease_mail_url)));
        startActivity(intent);
    }

    /**
     * Holds two lists. data is the list shown in the dropdown; accounts is the set of known
     * accounts that the filter searches.
     */
    private static class LoginAdapter extends ArrayAdapter<Account> {

        public List<Account> data;
        public List<Account> accounts;
        public static final String[] DEFAULT_DOMAINS = new String[] { "163.com", "126.com", "188.com", "vip.163.com",
                "yeah.net", "vip.126.com" };
        private Filter filter;

        public LoginAdapter(Context context, List<Account> accounts) {
            // The list given to the superclass is kept as data, so changing data changes what the
            // dropdown shows.
            super(context, android.R.layout.simple_dropdown_item_1line, accounts);
            this.data = accounts;
            // An empty list at first, so the filter matches no stored accounts until setAccounts
            // is called.
            this.accounts = new LinkedList<Account>();
        }

        /**
         * Only swaps the reference; the dropdown changes on the next filtering pass, not here.
         */
        public void setAccounts(List<Account> accounts) {
            this.accounts = accounts;
        }

        @Override
        public Filter getFilter() {
            // Created lazily and then reused, so one filter instance serves every query.
            if (filter == null) {
                filter = new SimpleFilter();
            }
            return filter;
        }

        /**
         * Inner, not static, so it can read accounts and write data on the enclosing adapter.
         */
        public class SimpleFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result;
                // A null constraint gives null results, which publishResults ignores, so the
                // current list stays.
                if (constraint == null) {
                    result = null;
                } else {
                    String startWithEmailPrefix = constraint.toString();
                    result = new FilterResults();
                    List<Account> ret = new ArrayList<Account>();
                    if (constraint != null) {
                        if (accounts != null) {
                            for (Account account : accounts) {
                                // Keeps stored accounts that strictly extend the typed text; an
                                // exact match is left out because nothing is left to complete.
                                if (account.address.startsWith(startWithEmailPrefix)
                                        && !startWithEmailPrefix.equals(account.address)) {
                                    ret.add(account);
                                }
                            }
                        }
                        // Splits at the first "@". Example: "bob@x" gives nickname "bob" and
                        // domain fragment "x", while "bob" gives an empty fragment, which every
                        // domain starts with.
                        int atIndex = startWithEmailPrefix.indexOf("@");
                        String nickName = atIndex < 0 ? startWithEmailPrefix : startWithEmailPrefix
                                .substring(0, atIndex);
                        String domain = atIndex < 0 ? "" : startWithEmailPrefix.substring(atIndex + 1);
                        // Adds nickname@domain for each default domain that starts with the
                        // fragment, unless a stored match already has that address or it equals
                        // the typed text exactly.
                        for (String mail : Account.DEFAULT_DOMAINS) {
                            if (mail.startsWith(domain)) {
                                boolean toAdd = true;
                                String email = nickName + "@" + mail;
                                for (Account account : ret) {
                                    if (account.address.equals(email)) {
                                        toAdd = false;
                                        break;
                                    }
                                }
                                if (startWithEmailPrefix.equals(email)) {
                                    toAdd = false;
                                }
                                if (toAdd) {
                                    // The suggestion is an Account built only from the address.
                                    ret.add(new Account(email));
                                }
                            }
                        }
                    }
                    result.values = ret;
                    result.count = ret.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null results (from a null constraint) leave data untouched.
                if (results != null) {
                    Log.d(TAG, "After filter, contain results " + results.count);
                    // data is the list handed to the ArrayAdapter constructor, so refilling it
                    // changes what the dropdown shows. It is refilled here, on the UI thread that
                    // reads it, not on the filter's worker thread.
                    data.clear();
                    for (Account account : (List<Account>) results.values) {
                        data.add(account);
                    }
                    // An empty result invalidates the data set and so closes the dropdown; a
                    // non-empty one refreshes it.
                    if (results.count > 0)
                        notifyDataSetChanged();
                    else
                        notifyDataSetInvalidated();
                }
            }
        }
    }
}
