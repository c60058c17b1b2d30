/*
 * Shows a preview of an attachment in a WebView. preview() starts the activity with a mail id and
 * an attachment id. onCreate reads them together with the default account, copies the account
 * cookie into the WebView cookie store, sets up the renderer and a MailController listener, and
 * then requests the preview. Content for the current attachment is appended chunk by chunk, pages
 * reached through attachment links are rendered whole, and both completion and failure hide the
 * progress indicator, with failures also showing a toast. Scripts in the page call back through
 * PreviewScriptHandler to open another attachment or follow an attachment link.
 */
package com.youdao.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.controller.MailEventsListener;
import com.youdao.mail.info.Account;

/**
 * 预览附件的内容
 *
 */
public class PreviewActivity extends Activity {
	private static final String TAG = "PreviewActivity";

	private Account account;
	private MailEventsListener listener;

	private String mailId;
	private int attachmentId;
	
	private WebView webView;
	private MessageHtmlRender render;

	private static String PREVIEW_ACTION = "com.youdao.mail.action.Preview";

	private static String MAIL_ID_EXTRA = "mail";

	private static String ATTACHMENT_ID_EXTRA = "attach";

	public static void preview(Context context, String mailId, int attachmentId) {
		Intent i = new Intent(PREVIEW_ACTION, null, context,
				PreviewActivity.class);
		i.putExtra(MAIL_ID_EXTRA, mailId);
		i.putExtra(ATTACHMENT_ID_EXTRA, attachmentId);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.content_view);

		readDataFromIntent();
		syncCookie();

		webView = (WebView) findViewById(R.id.content);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MessageWebClient(this, new PreviewScriptHandler(this)));

		render = new MessageHtmlRender(webView, this);

		listener = new MailEventsListener() {

			@Override
			public void attachmentPreviewCompleted(String mid, int attachId) {
				endLoading();
			}

			@Override
			public void attachmentPreviewFailed(String mid, int attachId) {
				endLoading();
				notifyDownloadFailed();
			}

			@Override
			public void attachmentPreviewLoaded(String mid, int attachId,
					String content) {
				// Chunks for any other mail or attachment are ignored, for example ones that
				// arrive after the user has switched to another attachment.
				if( mailId.equals(mid) && attachmentId == attachId ) {
					render.appendContent(content);
				}
			}

			@Override
			public void attachmentNavigateCompleted(String url, String content) {
				Log.d(TAG, "The attachment url is " + url);
				
				endLoading();
				// A navigation that completes without content is reported as a failed download.
				if( content != null ) {
					Log.d(TAG, "The attachment content is " + content);
					render.renderAttachmentContent(url, content);
					
				} else {
					notifyDownloadFailed();
				}
			}

			@Override
			public void attachmentNavigateFailed(String url) {
				endLoading();
				notifyDownloadFailed();
			}
			
		};
		
		MailController.getInstance(this).addListener(listener);
		
		refresh();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onCreate has already added the listener before the first onResume, so this check avoids
		// adding it twice; onPause removes it again.
		if( !MailController.getInstance(this).haveListener(listener) ) {
			MailController.getInstance(this).addListener(listener);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MailController.getInstance(this).removeListener(listener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only when the WebView has history to return to; otherwise the
		// default handling applies.
		return keyCode == KeyEvent.KEYCODE_BACK && goBack() || super.onKeyDown(keyCode, event);
	}
	
	private boolean goBack() {
		if( webView.canGoBack() ) {
			Log.d(TAG, "Go to last page.");
			webView.goBack();
			return true;
		}
		
		return false;
	}
	
	private class PreviewScriptHandler extends BaseScriptHandler{
		public PreviewScriptHandler(Context context) {
			super(context);
		}

		@Override
		public void preview(int id) {
			PreviewActivity.this.refresh(id);
		}

		@Override
		public void gotoAttachment(String url) {
			PreviewActivity.this.navigateTo(url);
		}
	}

	private void readDataFromIntent() {
		account = Account.createAsDefault(this);
		if (account.isEmpty()) {
			finish();
			return;
		}

		Intent i = getIntent();
		if (i != null && PREVIEW_ACTION.equals(i.getAction())) {
			mailId = i.getStringExtra(MAIL_ID_EXTRA);
			// A missing attachment id gives -1, and refresh then does nothing.
			attachmentId = i.getIntExtra(ATTACHMENT_ID_EXTRA, -1);

		} 
	}
	
	private void syncCookie() {
		CookieSyncManager.createInstance(this);
		CookieManager manager = CookieManager.getInstance();
		// Puts the account cookie, in proxy format, on the proxy host, and sync writes it to the
		// cookie store so WebView requests carry it.
		manager.setCookie("http://mproxy.static.example", account.cookie.toProxyCookie());
		CookieSyncManager.getInstance().sync();
	}
	
	private void navigateTo(String url) {
		Log.d(TAG, "Navigate to " + url);
		startLoading();
		MailController.getInstance(this).navigateAttachment(account, url);
	}

	/**
	 * Switches to another attachment of the same mail and reloads.
	 */
	private void refresh(int id) {
		Log.d(TAG, "Open new attachment, " + id);
		this.attachmentId = id;
		
		refresh();
	}

	private void refresh() {
		// Draws an empty preview frame first, which attachmentPreviewLoaded then fills by
		// appending content.
		if (mailId != null && attachmentId >= 0) {
			startLoading();
			render.renderPreviewFrame();
			MailController.getInstance(this).previewAttachment(account, mailId, attachmentId);
		}
	}

	private void notifyDownloadFailed() {
		Toast.makeText(this, R.string.preview_attachment_failed, Toast.LENGTH_SHORT).show();
	}

	private void startLoading() {
		setProgressBarIndeterminateVisibility(true);
	}

	private void endLoading() {
		setProgressBarIndeterminateVisibility(false);
	}
}
