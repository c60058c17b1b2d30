/*
 * Shows one mail in a WebView and lets the user move to the previous or next mail, reply, delete
 * and save attachments. A state field (WAITING_MESSAGE, WAITING_CONTENT, LOAD_COMPLETED,
 * DOWNLOADING_ATTACHMENT) filters the asynchronous MailController callbacks. refresh() clears the
 * buffers and requests the mail. messageLoaded stores the header, messageContentLoaded appends
 * page HTML, attachmentsLoaded stores the attachments, and messageContentLoadCompleted renders all
 * of it through MessageHtmlRender. Links clicked in the page reach MessageViewScriptHandler
 * through MessageWebClient. The listener is registered in onCreate and onResume and removed in
 * onPause, so onResume reloads the mail if its content was still pending.
 */
package com.youdao.mail;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.controller.MailEventsListener;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.AttachmentList;
import com.youdao.mail.info.DefaultMessage;
import com.youdao.mail.info.Folder;
import com.youdao.mail.info.Message;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 读取邮件，显示邮件，支持获取上一封，下一封邮件和下载附件的功能
 */
public class MessageViewActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "MessageViewActivity";

	/**
	 * 显示邮件的Action，读取邮件时，需要在Intent中携带该Action，并在extras中提供邮件ID，即mail_id所对应的值, 以及邮件所在文件夹的ID，即folder_id所对应的值
	 */
	public static final String SHOW_MESSAGE_ACTION = "com.youdao.mail.intent.action.VIEW_MESSAGE";
	
	/**
	 * 邮件ID在extras中对应的键
	 */
	public static final String MAIL_ID_EXTRAS = "mail_id";
	
	/**
	 * 邮件所在文件夹ID在extras中对应的键
	 */
	public static final String FOLDER_ID_EXTRAS = "folder_id";
	
	/**
	 * 是否来自后台的通知，此时返回时需要返回到邮件列表
	 */
	public static final String FROM_NOTIFIER_EXTRA = "from_notifier";

	/**
	 * 是否来自搜索结果
	 */
	private static final String FROM_SEARCHRESULTS_EXTRA = "from_searchresults";

	/**
	 * 下载附件时的dialog
	 */
	public static final int DOWNLOAD_ATTACHMENT_DIALOG = 1;
	
	/**
	 * 快速查看邮件，方便开发者打开邮件
	 * 
	 * @param context 上下文
	 * @param message 需要查看的邮件所在对象
	 */
	public static void viewMessage(Context context, Message message) {
		// The three launchers build the same intent and differ only in the boolean extra they add.
		// loadingMail reads the ids only when the action is SHOW_MESSAGE_ACTION.
		Intent intent = new Intent(SHOW_MESSAGE_ACTION, null, context, MessageViewActivity.class);
		intent.putExtra(MAIL_ID_EXTRAS, message.getMailId());
		intent.putExtra(FOLDER_ID_EXTRAS, message.getFolderId());
		context.startActivity(intent);
	}
	
	/**
	 * 表示从后台通知的新邮件去读取邮件
	 * 
	 * @param context 上下文
	 * @param message 需要查看的邮件所在对象
	 */
	public static void viewMessageFromNotifier(Context context, Message message) {
		Intent intent = new Intent(SHOW_MESSAGE_ACTION, null, context, MessageViewActivity.class);
		intent.putExtra(MAIL_ID_EXTRAS, message.getMailId());
		intent.putExtra(FOLDER_ID_EXTRAS, message.getFolderId());
		// With this flag set, the back menu item also opens the message list for the folder.
		intent.putExtra(FROM_NOTIFIER_EXTRA, true);
		context.startActivity(intent);
	}
	
	/**
	 * 表示从后台搜索结果表示去读取邮件
	 * @param context
	 * @param message
	 */
	public static void viewMessageFromSearchResults(Context context, Message message) {
		Intent intent = new Intent(SHOW_MESSAGE_ACTION, null, context, MessageViewActivity.class);
		intent.putExtra(MAIL_ID_EXTRAS, message.getMailId());
		intent.putExtra(FOLDER_ID_EXTRAS, message.getFolderId());
		// This flag is passed on to every load, next and previous request, so navigation stays
		// within the search results.
		intent.putExtra(FROM_SEARCHRESULTS_EXTRA, true);
		context.startActivity(intent);
	}
	
	/**
	 * HTML文本内容
	 */
	private StringBuffer content = new StringBuffer();
	
	/**
	 * 是否包含远程图片
	 */
	private boolean hasImage = false;
	
	/**
	 * 是否显示图片
	 */
	private boolean showImage;
	
	/**
	 * 账号信息
	 */
	private Account account;
	
	/**
	 * 当前邮件ID
	 */
	private String mailId;
	
	/**
	 * 当前邮件所在对象
	 */
	private Message message;
	
	/**
	 * 当前邮件所在文件夹ID
	 */
	private int folderId;
	
	/**
	 * 附件
	 */
	private AttachmentList attachments;
	
	/**
	 * 用于渲染邮件页面
	 */
	private MessageHtmlRender render;
	
	/**
	 * Kept as a field so showPicture can unblock network images after the page has been rendered.
	 */
	private WebSettings webSettings;
	
	/**
	 * Each listener callback checks the state together with the current mail id, so answers that
	 * arrive late or belong to another mail are ignored.
	 */
	private static final int WAITING_MESSAGE = 1;
	
	private static final int WAITING_CONTENT = 2;
	
	private static final int LOAD_COMPLETED = 3;
	
	private static final int DOWNLOADING_ATTACHMENT = 4;
	
	/**
	 * 当前流程状态
	 */
	private int state = WAITING_MESSAGE;
	
	/**
	 * 邮件事件监听器
	 */
	private MailEventsListener listener;
	
	/**
	 * The file name is appended to this directory without a separator, so the directory must end
	 * with one.
	 */
	private final String ATTACHMENT_DIRECTORY = "/sdcard/";
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_view);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference defaults to false, so remote images stay blocked until the user allows
		// them.
		showImage = sp.getBoolean(getString(R.string.auto_load_images_key), false);

		WebView webView = (WebView) findViewById(R.id.message_content);
		webView.setWebViewClient(new MessageWebClient(this, new MessageViewScriptHandler(this)));
		webSettings = webView.getSettings();
		webSettings.setBlockNetworkImage(!showImage);
		webSettings.setJavaScriptEnabled(true);
		
		render = new MessageHtmlRender(webView, this);
		
		// 回复，回复全部以及转发按钮的监听器
		findViewById(R.id.reply_message).setOnClickListener(this);
		findViewById(R.id.reply_all_message).setOnClickListener(this);
		findViewById(R.id.forward_message).setOnClickListener(this);
		
		// finish() inside loadAccountInfo does not stop onCreate, so the listener is still
		// registered and a load is still started.
		loadAccountInfo();
		
		listener = new MailEventsListener() {
			/** 
			 * 显示邮件内容
			 */
			@Override
			public void messageContentLoaded(String mailId, int pageIndex, String pageContent, boolean hasImages) {
				// Pages are appended in the order they arrive. hasImage is OR-ed, so a single page
				// with images is enough to show the image button.
				if (state == WAITING_CONTENT && mailId.equals(MessageViewActivity.this.mailId)) {
					content.append(pageContent);
					hasImage |= hasImages;
				}
			}
			
			@Override
			public void messageContentLoadCompleted(String mailId) {
				// message cannot be null here because WAITING_CONTENT is set only in
				// messageLoaded, right after message is assigned.
				if (state == WAITING_CONTENT && mailId.equals(message.getMailId())) {
					// The last argument shows the image button only when images exist and are
					// blocked. For example, showImage=false and hasImage=true gives true.
					render.renderMail(message.getSubject(), message.getToAddress(), 
							message.getFromAddress(), message.getDate(), 
							attachments, content.toString(), !showImage && hasImage);
					state = LOAD_COMPLETED;
				}
			}
			
			@Override
			public void messageContentLoadFailed(String mailId) {
				// A null id, or a failure before the header arrived, is treated as a failure of
				// the current view whatever the state is.
				if (mailId == null || message == null || mailId.equals(message.getMailId())) {
					showErrorPage();
					state = LOAD_COMPLETED;
				}
			}
			
			@Override
			public void attachmentsLoaded(AttachmentList attachmentList) {
				// Attachments are accepted only after messageLoaded. If none arrive, null is
				// rendered.
				if (state == WAITING_CONTENT) {
					attachments = attachmentList; 
				}
			}

			@Override
			public void messageLoaded(Message msg) {
				if (state == WAITING_MESSAGE && msg.getMailId().equals(mailId)) {
					// The loaded Message is wrapped in a DefaultMessage, and the activity keeps
					// that object for rendering and for reply or forward.
					message = new DefaultMessage(msg);
					state = WAITING_CONTENT;
				}
			}

			@Override
			public void nextMessageGot(String mailId, String nextMailId) {
				// Ignores answers for a mail that is no longer shown. A null neighbour id means
				// there is no neighbour, so only a toast appears.
				if (MessageViewActivity.this.mailId.equals(mailId)) {
					if (nextMailId == null) {
						Toast.makeText(MessageViewActivity.this, R.string.no_next_mail, 
								Toast.LENGTH_SHORT).show();
					} else {
						changeMailAndRefresh(nextMailId);
					}
				}
			}

			@Override
			public void prevMessageGot(String mailId, String prevMailId) {
				if (MessageViewActivity.this.mailId.equals(mailId)) {
					if (prevMailId == null) {
						Toast.makeText(MessageViewActivity.this, R.string.no_prev_mail, 
								Toast.LENGTH_SHORT).show();
					} else {
						changeMailAndRefresh(prevMailId);
					}
				}
			}

			@Override
			public void attachmentDownloadCompleted(String mailId,
					int attachmentId) {
				// The download callbacks do not check the mail id or the state. Each of them
				// closes the progress dialog and sets LOAD_COMPLETED.
				Toast.makeText(MessageViewActivity.this, getString(R.string.downlaod_attachment_success, ATTACHMENT_DIRECTORY), 
						Toast.LENGTH_SHORT).show();
				downloadAttachmentFinished();
			}

			@Override
			public void attachmentDownloadFailed(String mailId,
					int attachmentId) {
				Toast.makeText(MessageViewActivity.this, R.string.download_attachment_failed, 
						Toast.LENGTH_SHORT).show();
				downloadAttachmentFinished();
			}

			@Override
			public void attachmentDownloadCanceled(String mailId, int attachmentId) {
				Toast.makeText(MessageViewActivity.this, R.string.download_attachment_canceled, 
						Toast.LENGTH_SHORT).show();
				downloadAttachmentFinished();
			}
			
		};
		MailController.getInstance(this).addListener(listener);
		
		// The load starts only after the listener is registered, so its first callbacks can reach
		// it.
		loadingMail();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		MailController controller = MailController.getInstance(this);
		if (!controller.haveListener(listener)) {
			controller.addListener(listener);
		}
		
		switch (state) {
		case WAITING_CONTENT:
			// Pages may have been missed while the listener was removed, so the mail is reloaded
			// from the start rather than resumed.
			refresh();
			break;
			
		case DOWNLOADING_ATTACHMENT:
			// If no foreground command is left, the download ended while the activity was paused,
			// so the dialog is closed here.
			if (!controller.hasForegroundCommands()) {
				downloadAttachmentFinished();
			}
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();		

		MailController.getInstance(this).removeListener(listener);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DOWNLOAD_ATTACHMENT_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.download_attachment_loading));
			progressDialog.setIndeterminate(true);
			// Cancelling the dialog, for example with the back key, cancels the download through
			// cancelDownloadAttachment.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelDownloadAttachment();
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * 设置工具栏
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_view_menu, menu);
		return true;
	};
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// In the trash folder, "restore" replaces "delete". Both items trigger the same controller
		// call in onOptionsItemSelected.
		if (Folder.isTrashFolder(folderId)) {
			menu.findItem(R.id.delete).setVisible(false);
			menu.findItem(R.id.restore).setVisible(true);
		} else {
			menu.findItem(R.id.delete).setVisible(true);
			menu.findItem(R.id.restore).setVisible(false);
		}
		// The rubbish item is hidden for local folders and for the rubbish folder itself.
		if (Folder.isLocalFolder(folderId) || folderId == Folder.RUBBISH_TYPE) {
			menu.findItem(R.id.rubbish).setVisible(false);
		} else {
			menu.findItem(R.id.rubbish).setVisible(true);
		}
		if (folderId == Folder.SENDING_BOX_TYPE) {
			menu.findItem(R.id.cancel_sending).setVisible(true);
		} else {
			menu.findItem(R.id.cancel_sending).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	};
	
	/**
	 * 点击工具栏的处理事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		switch (item.getItemId()) {
		// Each action that leaves the page calls cancel() first, so a pending load is stopped
		// before the controller command and finish().
		case R.id.delete:
		case R.id.restore:
			cancel();
			MailController.getInstance(this).tryToDeleteMessages(account,
					new String[] {mailId}, folderId); 
			finish();
			break;
		case R.id.refresh:
			refresh();
			break;
		case R.id.back:
			Intent intent = getIntent();
			// When the mail was opened from a notification, the list is opened first so that going
			// back lands on the folder.
			if (intent.getBooleanExtra(FROM_NOTIFIER_EXTRA, false)) {
				MessageListActivity.listMessagesFromMessageView(this, folderId);
			}
			cancel();
			finish();
			break;
		case R.id.compose:
			MessageComposeActivity.compose(this);
			break;
		case R.id.rubbish:
			cancel();
			MailController.getInstance(this).tryToMoveToRubbish(account,
					new String[] {mailId}, folderId); 
			finish();
			break;
		case R.id.cancel_sending:
			cancel();
			MailController.getInstance(this).changeMessagesFolder(account, 
					new String[] {mailId}, folderId, Folder.DRAFT_TYPE);
			finish();
			break;
		case R.id.select_text:
			WebView webView = (WebView) findViewById(R.id.message_content);
			copyText(webView);
			break;
		case R.id.prev_mail:
			loadPrevMail();
			break;
		case R.id.next_mail:
			loadNextMail();
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
			break;
		}
		return rtn;
	}
	
	/**
	 * 添加回复，全部回复，转发的监听器，并开启相应页面
	 */
	@Override
	public void onClick(View v) {
		// The buttons do nothing until messageLoaded has set message. cancel() stops any pending
		// load before the compose screen opens.
		if (message != null) {
			cancel();
			switch (v.getId()) {
			case R.id.reply_message:
				MessageComposeActivity.replyMessage(this, message);
				break;
			case R.id.reply_all_message:
				MessageComposeActivity.replyMessageToAll(this, message);
				break;
			case R.id.forward_message:
				MessageComposeActivity.forwardMessage(this, message);
				break;
			}
		}
	}

	/**
	 * 模拟选择文本
	 *
	 * @param webView
	 */
	private void copyText(WebView webView) {
		try {
			// Sends a synthetic left-shift key-down with zero timestamps to the WebView to start
			// text selection. Any exception is reported with a toast.
			KeyEvent selectKey = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			selectKey.dispatch(webView);
			Toast.makeText(this, R.string.select_text_tip, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, R.string.select_text_tip_failed, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * 返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key only stops pending work. Returning the result of super lets the default
		// back handling go on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 加载账号信息
	 */
	private void loadAccountInfo() {
		account = Account.createAsDefault(this);
		// With no account configured, the activity finishes, and nothing can be loaded or acted
		// on.
		if (account.isEmpty()) {
			Log.d(TAG, "No account message...");
			finish();
		}
	}
	
	/**
	 * 读取要查看的邮件
	 */
	private void loadingMail() {
		Intent intent = getIntent();
		// Without SHOW_MESSAGE_ACTION nothing is requested, mailId stays null and the state stays
		// WAITING_MESSAGE.
		if (intent != null && 
				SHOW_MESSAGE_ACTION.equals(intent.getAction())) {
			mailId = intent.getStringExtra(MAIL_ID_EXTRAS);
			// -1 is the value used when no folder id is supplied.
			folderId = intent.getIntExtra(FOLDER_ID_EXTRAS, -1);
			// The toolbar is hidden for mails in the sending box.
			if (folderId == Folder.SENDING_BOX_TYPE) {
				findViewById(R.id.message_tool_bar).setVisibility(View.GONE);
			}
			refresh();
		}
	}
	
	/**
	 * 改变所在邮件，并读取和渲染
	 * 
	 * @param newMailId 更换后的邮件ID
	 */
	private void changeMailAndRefresh(String newMailId) {
		mailId = newMailId;
		// Written back into the intent so that later reads of the intent see the mail now shown.
		getIntent().putExtra(MAIL_ID_EXTRAS, newMailId);
		refresh();
	}
	
	/**
	 * 读取和渲染当前邮件
	 */
	private void refresh() {
		// Stops the old commands and clears the buffers. Otherwise pages of the previous mail
		// would be appended to the new one.
		cancel();
		message = null;
		attachments = null;
		content.setLength(0);
		hasImage = false;
		
		showLoadingPage();
		state = WAITING_MESSAGE;
		boolean fromSearchResults = getIntent().getBooleanExtra(FROM_SEARCHRESULTS_EXTRA, false);
		// From here the flow goes messageLoaded, then messageContentLoaded for each page, then
		// messageContentLoadCompleted or messageContentLoadFailed.
		MailController.getInstance(this).loadMessageContent(account, mailId, fromSearchResults);
	}
	
	/**
	 * 停止读取
	 */
	private void cancel() {
		// LOAD_COMPLETED is left as it is. WAITING_CONTENT shows the error page and goes back to
		// WAITING_MESSAGE. WAITING_MESSAGE stays. DOWNLOADING_ATTACHMENT becomes LOAD_COMPLETED.
		// Foreground commands are cancelled in every state except LOAD_COMPLETED.
		if (state != LOAD_COMPLETED) {
			MailController.getInstance(this).cancelForegroundCommands();
			if (state == WAITING_CONTENT) {
				showErrorPage();
				state = WAITING_MESSAGE;
			} else if (state != WAITING_MESSAGE) {
				state = LOAD_COMPLETED;
			}
		}
	}
	
	/**
	 * 读取下一封邮件
	 */
	private void loadNextMail() {
		cancel();
		boolean fromSearchResults = getIntent().getBooleanExtra(FROM_SEARCHRESULTS_EXTRA, false);
		// The answer arrives in nextMessageGot, which either shows a toast or switches mails
		// through changeMailAndRefresh.
		MailController.getInstance(this).getNextMail(account, mailId, fromSearchResults);
	}

	/**
	 * 读取上一封邮件
	 */
	private void loadPrevMail() {
		cancel();
		boolean fromSearchResults = getIntent().getBooleanExtra(FROM_SEARCHRESULTS_EXTRA, false);
		MailController.getInstance(this).getPrevMail(account, mailId, fromSearchResults);
	}
	
	/**
	 * 显示加载页面
	 */
	private void showLoadingPage() {
		Log.d(TAG, "Show loading page...");
		render.renderLoadingPage();
	}
	
	/**
	 * 显示错误页面
	 */
	private void showErrorPage() {
		Log.d(TAG, "No any info about the mail...");
		render.renderErrorPage();
	}
	
	/**
	 * 下载附件
	 * 
	 * @param fileName
	 * @param attachmentId
	 */
	private void startDownloadAttachment(String fileName, int attachmentId) {
		Log.v(TAG, "Download attachment " + fileName + ", which id is " + attachmentId);
		try {
			// 附件名按URL编码解码
			fileName = URLDecoder.decode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// The name is checked after decoding, so encoded ".." sequences are resolved before the
		// check.
		if (!isInsideAttachmentDirectory(fileName)) {
			Toast.makeText(this, R.string.download_attachment_failed, 
					Toast.LENGTH_SHORT).show();
			return;
		}
		cancel();
		// cancel() runs first to stop a pending load. The state is set afterwards so that onResume
		// can close the dialog if the download ends while paused.
		state = DOWNLOADING_ATTACHMENT;
		showDialog(DOWNLOAD_ATTACHMENT_DIALOG);
		MailController.getInstance(this).downloadAttachment(account, mailId, attachmentId, ATTACHMENT_DIRECTORY + fileName);
	}
	
	/**
	 * 判断附件保存路径是否位于附件目录之内
	 * 
	 * @param fileName 附件名
	 * @return 位于附件目录之内时返回true
	 */
	private boolean isInsideAttachmentDirectory(String fileName) {
		try {
			// Canonical paths resolve ".." and links. For example, "../x" resolves outside the
			// directory, fails the prefix test and gives false. Adding the separator keeps a
			// sibling such as "/sdcardX" from matching. An empty name resolves to the directory
			// itself, which has no trailing separator, so it is rejected as well.
			String base = new File(ATTACHMENT_DIRECTORY).getCanonicalPath();
			String target = new File(ATTACHMENT_DIRECTORY, fileName).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			// When a path cannot be resolved, the name is treated as outside the directory.
			return false;
		}
	}
	
	/**
	 * 取消附件下载
	 */
	private void cancelDownloadAttachment() {
		// From DOWNLOADING_ATTACHMENT, cancel() stops the download command and sets
		// LOAD_COMPLETED. The dialog is then dismissed.
		cancel();
		downloadAttachmentFinished();
	}
	
	/**
	 * 下载附件结束
	 */
	private void downloadAttachmentFinished() {
		dismissDialog(DOWNLOAD_ATTACHMENT_DIALOG);
		state = LOAD_COMPLETED;
	}
	

	/**
	 * MessageViewActiviy使用的脚本控制
	 */
	private class MessageViewScriptHandler extends BaseScriptHandler {

		public MessageViewScriptHandler(Context context) {
			super(context);
		}

		@Override
		public void mailTo(String toAddress, String name) {
			// Pending loading is cancelled before leaving the page for the mail or call screen.
			MessageViewActivity.this.cancel();
			super.mailTo(toAddress, name);
		}

		@Override
		public void makeCallTo(String phoneNumber) {
			MessageViewActivity.this.cancel();
			super.makeCallTo(phoneNumber);
		}

		@Override
		public void nextMessage() {
			Log.v(TAG, "Get next message");
			loadNextMail();
		}

		@Override
		public void prevMessage() {
			Log.v(TAG, "Get prev message");
			loadPrevMail();
		}

		@Override
		public void saveAs(String fileName, int attachmentId) {
			startDownloadAttachment(fileName, attachmentId);
		}

		@Override
		public void preview(int attachmentId) {
			Log.v(TAG, "Preview the attachment : " + attachmentId);
			MessageViewActivity.this.cancel();
			PreviewActivity.preview(MessageViewActivity.this, MessageViewActivity.this.mailId, attachmentId);
		}

		@Override
		public void showPicture() {
			// Hides the button, unblocks network images and sets showImage, so later renders of
			// other mails also leave images unblocked.
			render.setShowImageButtonVisible(false);
			showImage = true;
			webSettings.setBlockNetworkImage(false);
		}

		@Override
		public void refresh() {
			// The call is qualified because an unqualified refresh() here would call this method
			// itself.
			MessageViewActivity.this.refresh();
		}

	}
}
