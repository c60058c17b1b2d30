package com.youdao.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.Address;
import com.youdao.mail.info.Attachment;
import com.youdao.mail.info.DefaultAttachment;
import com.youdao.mail.info.DefaultMessage;
import com.youdao.mail.info.DefaultMessagePage;
import com.youdao.mail.info.DefaultMessagePageList;
import com.youdao.mail.info.Folder;
import com.youdao.mail.info.Message;
import com.youdao.mail.info.MessageContent;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Writes a new mail, a reply, a reply to all or a forward, and sends it or saves it as a draft.
 * A Message crosses the Intent with the fields of its Parcel only, so reply all gets the other
 * recipients in extras.
 */
public class MessageComposeActivity extends Activity implements View.OnClickListener {

	private static final String COMPOSE_ACTION = "com.youdao.mail.intent.action.COMPOSE";
	private static final String TYPE_EXTRA = "type";
	private static final String MESSAGE_EXTRA = "message";
	private static final String TO_EXTRA = "to";
	private static final String CC_EXTRA = "cc";

	private static final int NEW_MAIL = 0;
	private static final int REPLY = 1;
	private static final int REPLY_ALL = 2;
	private static final int FORWARD = 3;

	private static final int SELECT_CONTACTS_REQUEST = 1;
	private static final int ADD_ATTACHMENT_REQUEST = 2;

	private static final int SUMMARY_LENGTH = 100;

	private Account account;
	private int type;
	private Message origin;
	private MultiAutoCompleteTextView to;
	private MultiAutoCompleteTextView cc;
	private MultiAutoCompleteTextView bcc;
	private EditText subject;
	private EditText body;
	private ViewGroup attachmentsView;
	private LinkedList<Attachment> attachments = new LinkedList<Attachment>();

	public static void compose(Context context) {
		context.startActivity(composeIntent(context, NEW_MAIL));
	}

	/**
	 * A new mail to the given addresses.
	 */
	public static void mailTo(Context context, String to) {
		Intent intent = composeIntent(context, NEW_MAIL);
		intent.putExtra(TO_EXTRA, to);
		context.startActivity(intent);
	}

	public static void replyMessage(Context context, Message message) {
		context.startActivity(composeIntent(context, REPLY).putExtra(MESSAGE_EXTRA, message));
	}

	public static void replyMessageToAll(Context context, Message message) {
		Intent intent = composeIntent(context, REPLY_ALL).putExtra(MESSAGE_EXTRA, message);
		intent.putExtra(TO_EXTRA, toString(message.getToAddress()));
		intent.putExtra(CC_EXTRA, toString(message.getCcAddress()));
		context.startActivity(intent);
	}

	public static void forwardMessage(Context context, Message message) {
		context.startActivity(composeIntent(context, FORWARD).putExtra(MESSAGE_EXTRA, message));
	}

	private static Intent composeIntent(Context context, int type) {
		return new Intent(COMPOSE_ACTION, null, context, MessageComposeActivity.class).putExtra(TYPE_EXTRA, type);
	}

	private static String toString(Address address) {
		return address == null ? null : address.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_compose);
		account = Account.createAsDefault(this);
		if (account.isEmpty()) {
			finish();
			return;
		}
		to = setupAddressView(R.id.to);
		cc = setupAddressView(R.id.cc);
		bcc = setupAddressView(R.id.bcc);
		subject = (EditText) findViewById(R.id.subject);
		body = (EditText) findViewById(R.id.body);
		attachmentsView = (ViewGroup) findViewById(R.id.attachments);
		findViewById(R.id.add_receiver).setOnClickListener(this);
		findViewById(R.id.add_attachment).setOnClickListener(this);

		Intent intent = getIntent();
		type = intent.getIntExtra(TYPE_EXTRA, NEW_MAIL);
		origin = intent.getParcelableExtra(MESSAGE_EXTRA);
		String sign = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getString(R.string.sign_setting_key), getString(R.string.default_sign));
		StringBuilder text = new StringBuilder("\n\n").append(sign);
		if (origin == null) {
			to.setText(intent.getStringExtra(TO_EXTRA));
		} else {
			if (type == FORWARD) {
				subject.setText(getString(R.string.message_compose_forward_prefix) + origin.getSubject());
			} else {
				subject.setText(getString(R.string.message_compose_reply_prefix) + origin.getSubject());
				StringBuilder recipients = new StringBuilder(origin.getFromAddress().toString());
				if (type == REPLY_ALL && intent.getStringExtra(TO_EXTRA) != null) {
					recipients.append(", ").append(intent.getStringExtra(TO_EXTRA));
				}
				to.setText(withoutAccount(recipients.toString()));
				if (type == REPLY_ALL) {
					cc.setText(withoutAccount(intent.getStringExtra(CC_EXTRA)));
				}
			}
			text.append("\n\n").append(getString(R.string.message_compose_reply_header_fmt,
					origin.getDate().format("%Y-%m-%d %H:%M"), origin.getFromAddress().getName()));
			text.append("\n> ").append(origin.getSummary());
		}
		body.setText(text);
	}

	private MultiAutoCompleteTextView setupAddressView(int id) {
		MultiAutoCompleteTextView view = (MultiAutoCompleteTextView) findViewById(id);
		view.setAdapter(new EmailAddressAdapter(this));
		view.setTokenizer(new AddressTokenizer());
		view.setValidator(new EmailAddressValidator());
		return view;
	}

	/**
	 * The address list without the account itself, as a reply to all leaves it out.
	 */
	private String withoutAccount(String addresses) {
		StringBuilder result = new StringBuilder();
		for (Address.AddressItem item : Address.toItems(addresses)) {
			if (!item.getAddress().equalsIgnoreCase(account.address)) {
				if (result.length() > 0) {
					result.append(", ");
				}
				result.append(item.toString());
			}
		}
		return result.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_receiver:
			ContactsSelectorActivity.selectContacts(this, SELECT_CONTACTS_REQUEST);
			break;
		case R.id.add_attachment:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, ADD_ATTACHMENT_REQUEST);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == SELECT_CONTACTS_REQUEST) {
			String contacts = ContactsSelectorActivity.getSelectContacts(data);
			if (contacts != null) {
				String typed = to.getText().toString().trim();
				if (typed.length() > 0 && !typed.endsWith(",") && !typed.endsWith(";")) {
					to.append(";");
				}
				to.append(contacts);
			}
		} else if (requestCode == ADD_ATTACHMENT_REQUEST && data.getData() != null) {
			addAttachment(data.getData());
		}
	}

	private void addAttachment(Uri uri) {
		final DefaultAttachment attachment = new DefaultAttachment();
		String name = uri.getLastPathSegment();
		Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		attachment.setName(name);
		attachment.setLocalPath(uri.toString());
		try {
			attachment.setSize(attachment.getLocalDataSize(this));
		} catch (IOException e) {
			Toast.makeText(this, R.string.unknow_error, Toast.LENGTH_SHORT).show();
			return;
		}
		attachments.add(attachment);
		final View row = getLayoutInflater().inflate(R.layout.message_compose_attachment, attachmentsView, false);
		((TextView) row.findViewById(R.id.attachment_name)).setText(getString(
				R.string.message_compose_attachment_size, attachment.getName(), attachment.getSize()));
		row.findViewById(R.id.attachment_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachments.remove(attachment);
				attachmentsView.removeView(row);
			}
		});
		attachmentsView.addView(row);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_compose_option, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_send:
			send();
			return true;
		case R.id.menu_save:
			MailController.getInstance(this).saveMessage(account, createMessage(Folder.DRAFT_TYPE), createContent());
			Toast.makeText(this, R.string.message_draft_saved, Toast.LENGTH_SHORT).show();
			finish();
			return true;
		case R.id.menu_discard:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void send() {
		String toText = to.getText().toString();
		String ccText = cc.getText().toString();
		String bccText = bcc.getText().toString();
		if ((toText + ccText + bccText).trim().length() == 0) {
			Toast.makeText(this, R.string.message_compose_error_no_recipients, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Address.isValidAddressList(toText) || !Address.isValidAddressList(ccText)
				|| !Address.isValidAddressList(bccText)) {
			Toast.makeText(this, R.string.message_compose_error_invalid_email, Toast.LENGTH_SHORT).show();
			return;
		}
		MailController.getInstance(this).sendMessage(account, createMessage(Folder.SENDING_BOX_TYPE), createContent());
		Toast.makeText(this, R.string.message_compose_email_being_sent, Toast.LENGTH_SHORT).show();
		finish();
	}

	private Message createMessage(int folderId) {
		DefaultMessage message = new DefaultMessage();
		message.generateMessageId();
		message.setAccountId(account.id);
		message.setFolderId(folderId);
		message.setFromAddress(new Address(account.address));
		message.setToAddress(new Address(to.getText().toString()));
		message.setCcAddress(addressOrNull(cc));
		message.setBccAddress(addressOrNull(bcc));
		message.setSubject(subject.getText().toString());
		String text = body.getText().toString();
		message.setSummary(text.length() > SUMMARY_LENGTH ? text.substring(0, SUMMARY_LENGTH) : text);
		Time now = new Time();
		now.setToNow();
		message.setDate(now);
		message.setRead(true);
		message.setReply(type == REPLY || type == REPLY_ALL);
		message.setForward(type == FORWARD);
		message.setAttachment(attachments.size());
		if (origin != null) {
			message.setOrigin(origin.getMailId());
		}
		return message;
	}

	private static Address addressOrNull(TextView view) {
		String text = view.getText().toString().trim();
		return text.length() == 0 ? null : new Address(text);
	}

	private MessageContent createContent() {
		MessageContent content = new MessageContent();
		DefaultMessagePage page = new DefaultMessagePage();
		page.setMailContent(body.getText().toString());
		content.pages = new DefaultMessagePageList();
		content.pages.addPage(page);
		content.attachments = attachments;
		return content;
	}
}
