/*
 * Shows a popup with a preview of newly received mails. receivedNewMail starts the activity in a
 * new task, but only when the preview preference is on and a default account exists; every
 * delivered intent with the new-mail action appends its message to mails. The messages are shown
 * one at a time with previous and next buttons and an "n/total" counter. mails and
 * currentMailPosition are saved in onSaveInstanceState and restored in onCreate. Deleting a mail
 * asks MailController to move it to the rubbish folder and removes it from the list; the activity
 * finishes when no mails remain or the account has logged out.
 */
package com.youdao.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.Message;

import java.util.ArrayList;

/**
 * 邮件提醒的界面
 *
 */
public class NewMailNotifier extends Activity implements View.OnClickListener {
	private static final String TAG = "NewMailNotifier";
	
	/**
	 * addMessage adds a message only for intents carrying this action.
	 */
	private static String RECEIVED_NEW_MAIL = "com.youdao.mail.intent.action.RECEIVED_NEW_MAIL";
	
	private static String MAIL_EXTRA = "message";
	private static final String MAILS_KEY = "mails";
	private static final String CURRENT_MAIL_KEY = "current";
	
	private ArrayList<Message> mails = new ArrayList<Message>();
	/**
	 * Index into mails. The navigator buttons and deleteMessage keep it between 0 and size-1; it
	 * reaches -1 only just before finish.
	 */
	private int currentMailPosition;
	
	private TextView subject;
	private TextView from;
	private TextView summary;
	private TextView counter;
	
	private View prevMail;
	private View nextMail;
	
	private View attachment;
		
	/**
	 * 通知一封新的邮件
	 */
	public static void receivedNewMail(Context context, Message message) {
		Log.d(TAG, "Received a new mail, which id is " + message.getMailId() );
		
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isPreview = setting.getBoolean(context.getString(R.string.notify_preview_mail_key), false);
		
		// The preference defaults to false, so mails are previewed only after the user turns the
		// option on.
		if (!isPreview || !Account.hasDefaultAccount(setting)) {
			return ;
		}
		
		Intent i = new Intent(RECEIVED_NEW_MAIL, null, context, NewMailNotifier.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //这个是必须的
		i.putExtra(MAIL_EXTRA, message);
		context.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_mail_notifier);
		
		from = (TextView) findViewById(R.id.from);
		subject = (TextView) findViewById(R.id.subject);
		summary = (TextView) findViewById(R.id.summary);
		counter = (TextView) findViewById(R.id.counter);
		
		prevMail = findViewById(R.id.prev);
		nextMail = findViewById(R.id.next);
		
		attachment = findViewById(R.id.attachment);
		
		prevMail.setOnClickListener(this);
		nextMail.setOnClickListener(this);
		
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.reply).setOnClickListener(this);
		findViewById(R.id.content).setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
		
		// A fresh start takes its first mail from the launching intent; a restored instance takes
		// the whole list and the index from the bundle.
		if( savedInstanceState == null ) {
			Log.d(TAG, "The notifier is started...");
			
			currentMailPosition = 0;
			addMessage(getIntent());
		}
		
		else {
			Log.d(TAG, "The notifier is resumed...");
			
			currentMailPosition = savedInstanceState.getInt(CURRENT_MAIL_KEY);
			mails = savedInstanceState.getParcelableArrayList(MAILS_KEY);
			
			showCurrentMessage();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Example: an intent without the new-mail action adds nothing, so the list is empty and
		// the activity closes.
		if( mails.isEmpty() ) {
			Log.d(TAG, "The mails is empty...");
			finish();
			
		} else if( !Account.hasDefaultAccount(this) ){
			Log.d(TAG, "The account is logout.");
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(CURRENT_MAIL_KEY, currentMailPosition);
		outState.putParcelableArrayList(MAILS_KEY, mails);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "Received new intent");
		
		// When the running instance is handed another intent, that mail is appended after the ones
		// already shown.
		addMessage(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.delete: 
				deleteMessage();
				break;
				
			case R.id.reply:
				MessageComposeActivity.replyMessage(this, getCurrentMessage());
				break;
				
			case R.id.content:
				MessageViewActivity.viewMessageFromNotifier(this, getCurrentMessage());
				break;
				
			case R.id.prev:
				// The buttons are disabled at either end of the list (see updateNavigator), which
				// keeps the index in range.
				currentMailPosition--;
				showCurrentMessage();
				break;
				
			case R.id.next:
				currentMailPosition++;
				showCurrentMessage();
				break;
				
			case R.id.close:
				MessageListActivity.cancelNewMailNotification(this); //确保不显示 notification
				finish();
				break;
		}
	}
	
	private void showCurrentMessage() {
		showMessage(getCurrentMessage());
	}
	
	private void showMessage(Message message) {
		this.from.setText(message.getFromAddress().getName());
		this.subject.setText(message.getSubject());
		this.summary.setText(message.getSummary());
		
		this.attachment.setVisibility(message.getAttachment() > 0 ? View.VISIBLE : View.GONE);
		
		updateNavigator();
	}
	
	private void updateNavigator() {
		// The counter starts at 1: index 0 of 3 mails shows "1/3".
		counter.setText(new StringBuilder(String.valueOf(currentMailPosition + 1)).append('/').append(mails.size()));
		
		prevMail.setEnabled(currentMailPosition > 0);
		nextMail.setEnabled(currentMailPosition + 1 < mails.size());
	}
	
	private void addMessage(Intent intent) {
		if( RECEIVED_NEW_MAIL.equals(intent.getAction()) ) {
			Log.d(TAG, "Receive a new mail");
			
			mails.add((Message)intent.getParcelableExtra(MAIL_EXTRA));
			
			// Only the first mail is displayed right away; later ones just update the counter, so
			// the mail being read stays on screen.
			if( mails.size() == 1 ) {
				Log.d(TAG, "Show current message.");
				showCurrentMessage();
			} else {
				Log.d(TAG, "Update navigator");
				updateNavigator();
			}
		}
	}
	
	private void deleteMessage() {
		Log.d(TAG, "Delete current message.");
		Message msg = getCurrentMessage();
		// The move to the rubbish folder is requested with the mail's id and folder before the
		// mail is removed from the local list.
		MailController.getInstance(this).tryToMoveToRubbish(Account.createAsDefault(this), new String[]{msg.getMailId()}, msg.getFolderId() );
		
		mails.remove(currentMailPosition);
		// Example: with 3 mails, deleting index 2 leaves 2 mails and the index drops to 1, while
		// deleting index 0 keeps 0 and shows the next mail. Deleting the only mail gives -1, which
		// finishes the activity.
		if( currentMailPosition + 1 > mails.size() ) {
			currentMailPosition--;
		}
		
		if( currentMailPosition < 0 ) {
			finish();
		} else {
			showMessage(getCurrentMessage());
		}
	}
	
	private Message getCurrentMessage() {
		return mails.get(currentMailPosition);
	}
}
