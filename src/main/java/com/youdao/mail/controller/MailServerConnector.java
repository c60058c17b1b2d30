/*
 * Builds form-encoded HTTP POST requests to a mail web API and turns the replies into
 * MailServerMessage objects through MailServerMessageParser. Each public call builds a URL from a
 * base server, an operation path, the info builder's common query text and an optional session id.
 * It then adds form fields whose "call" field names the server operation, and sets the account's
 * two cookie headers. executePostRequest turns a non-200 HTTP status into MailServerHttpException
 * and a non-200 parsed result code into MailServerLogicException, except that an invalid-session
 * code triggers a relogin, saves the new cookie and resends the request once. One thread-safe
 * HttpClient, built in the constructor, is shared by all calls on an instance.
 */
package com.youdao.mail.controller;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.youdao.mail.info.Account;
import com.youdao.mail.info.Attachment;
import com.youdao.mail.info.AttachmentUploadResult;
import com.youdao.mail.info.Message;
import com.youdao.mail.info.MessageContent;
import com.youdao.mail.info.MessagePage;
import com.youdao.mail.utils.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.SAXException;

/**
 * A call that takes an Account may change account.cookie in place and save the account, so callers
 * holding that Account see the refreshed session afterwards.
 */
public class MailServerConnector {

	private static final String TAG = "MailServerConnector";

	/**
	 * Uses strftime-style fields: four-digit year, then month, day, 24-hour hour, minute and
	 * second, each zero-padded to two digits; listMessages sends this as its "date" paging anchor.
	 */
	public static String formatDate(Time d) {
		return d.format("%Y-%m-%d %H:%M:%S");
	}

	/**
	 * Base type for both failure kinds; errorCode holds the HTTP status for the HTTP subclass and
	 * the server's result code for the logic subclass.
	 */
	public static class MailServerException extends Exception {

		private static final long serialVersionUID = -2297650477790601826L;

		public MailServerException(int errorCode) {
			super();
			this.errorCode = errorCode;
		}

		public int errorCode;
	}

	/**
	 * Raised by executePostRequest and downloadAttachment when the status line is anything other
	 * than 200.
	 */
	public static class MailServerHttpException extends MailServerException {

		private static final long serialVersionUID = 6185780546891638910L;

		public MailServerHttpException(int httpCode) {
			super(httpCode);
		}

		@Override
		public String toString() {
			return "The mail server got a http error : " + errorCode;
		}
	}

	public static class MailServerLogicException extends MailServerException {

		public MailServerLogicException(int resultCode) {
			super(resultCode);
		}

		private static final long serialVersionUID = 5673009167616242578L;

		/**
		 * Of these codes, only INVALID_SESSION is acted on inside this class; every other code
		 * reaches the caller as the exception's errorCode.
		 */
		public static final int INVALID_SESSION = -100;
		public static final int INVALID_DOMAIN = -120;
		public static final int INVALID_PASSWORD = -110;
		public static final int INVALID_USER_OR_PASSWORD = -320;
		public static final int INVALID_POP_SERVER_OR_CONNECT_TIMEOUT = -321;
		public static final int DUPLICATED_ACCOUNT = -322;
		public static final int ACCOUNT_OVERLOAD = -323;
		public static final int INVALID_MAILID = -301;
		public static final int INVALID_PAGE = -302;
		public static final int UPLOAD_FAILED = -400;

		@Override
		public String toString() {
			return "The mail server have a result error : " + errorCode;
		}
	}
	
	/**
	 * Request header names under which addCookieIntoPost sends the session cookie and the core
	 * cookie of an Account.Cookie.
	 */
	public static final String CORE_COOKIE_FIELD = "X-Set-COREMAIL";
	public static final String SESSION_COOKIE_FIELD = "X-Set-NTES-SESS";

	/**
	 * Sixty seconds, applied both to opening the connection and to waiting for data on the socket.
	 */
	private static final int CONNECT_TIME_OUT = 60 * 1000;
	/**
	 * Number of messages per listMessages request; callers move on by raising start by this block.
	 */
	private static final int MESSAGE_BLOCK_SIZE = 20;

	/**
	 * Form field that names the operation within an endpoint, such as "list", "send" or "upload".
	 */
	private static final String OPERATION_KEY = "call";

	/**
	 * Default base URL; selectMailServer lets the "mail.server" system property replace it.
	 */
	private static final String MAIL_SERVER_163 = "https://api.mail.163.com/puapiv1/";

	/**
	 * Path segments appended to the base URL to choose an endpoint family; the "call" field then
	 * picks the operation inside it.
	 */
	private static final String FOLDER_OPERATION_TYPE = "folder.z";
	private static final String USER_OPERATION_TYPE = "user.z";
	private static final String MESSAGE_OPERATION_TYPE = "message.z";
	private static final String ATTACHMENT_OPERATION_TYPE = "attach.z";
	private static final String CONTACT_OPERATION_TYPE = "contact.z";
	private static final String UPLOAD_OPERATION_TYPE = "upload.z";

	private static final boolean ON_DEBUG = true;

	/**
	 * When true, selectMailServer ignores both the system property and the default and returns
	 * TEST_MAIL_SERVER.
	 */
	private static final boolean ON_TEST = false;

	private static final String TEST_MAIL_SERVER = "https://m.mailtest.163.com/restapi13/";

	/**
	 * Shared by every request; its pooled connections are returned by reading or consuming each
	 * response entity.
	 */
	private HttpClient client;

	/**
	 * Used to save the account after a session change and to open and size local attachment data.
	 */
	private Context context;

	/**
	 * Supplies the common query text that setupCommonRequestUrl puts right after the operation
	 * path of every URL.
	 */
	private MailClientInfoBuilder infoBuilder;

	public MailServerConnector(Context context) {
		super();

		HttpParams httpParams = new BasicHttpParams();
		// Both timeouts share CONNECT_TIME_OUT, so a stalled read fails after the same sixty
		// seconds as a failed connect.
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, CONNECT_TIME_OUT);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Registering both schemes lets the same client send requests to a plain-HTTP URL on port
		// 80 and an HTTPS URL on port 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory
				.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		// The thread-safe manager lets several threads run requests through the one client at the
		// same time.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		
		client = new DefaultHttpClient(cm, httpParams);

		this.context = context;

		// Built once here; its arguments are the context, a resource name, the application version
		// name and a fixed string, and it is only read afterwards.
		infoBuilder = new MailClientInfoBuilder(context,
				"vendor.txt", Application
						.getVersionName(context), "puma");
	}


	/**
	 * First login: posts "loginex" to the user endpoint with no session id and no cookie headers,
	 * because the cookie argument is null. It goes through the account-less executePostRequest, so
	 * an invalid-session result is thrown, not retried. The "limit" field is fixed at 10 and
	 * knowns is passed through unchanged.
	 */
	public MailServerMessage login(String address, String passwordMd5,
			String knowns) throws IOException, IllegalStateException,
			ParserConfigurationException, SAXException, MailServerException {

		String url = setupCommonRequestUrl(address, USER_OPERATION_TYPE, null);

		List<NameValuePair> values = new ArrayList<NameValuePair>(5);
		values.add(new BasicNameValuePair(OPERATION_KEY, "loginex"));
		values.add(new BasicNameValuePair("email", address));
		values.add(new BasicNameValuePair("pass", passwordMd5));
		values.add(new BasicNameValuePair("knowns", knowns));
		values.add(new BasicNameValuePair("limit", String
				.valueOf(10)));

		HttpPost post = createPost(url, values, null);

		return executePostRequest(post);
	}

	/**
	 * Plain "login" call without knowns or limit, used by executePostRequest to replace a dead
	 * session. It also runs without an account, so a failed relogin throws
	 * MailServerLogicException and cannot recurse.
	 */
	public MailServerMessage relogin(String address, String passwordMd5)
			throws IOException, IllegalStateException,
			ParserConfigurationException, SAXException, MailServerException {
		Log.d(TAG, "Relogin the mail server...");
		String url = setupCommonRequestUrl(address, USER_OPERATION_TYPE, null);

		List<NameValuePair> values = new ArrayList<NameValuePair>(5);
		values.add(new BasicNameValuePair(OPERATION_KEY, "login"));
		values.add(new BasicNameValuePair("email", address));
		values.add(new BasicNameValuePair("pass", passwordMd5));

		HttpPost post = createPost(url, values, null);

		return executePostRequest(post);
	}

	/**
	 * Fetches one mail by id with the "integrate" call; the URL carries the psize field from
	 * setupRequestUrlWithPageSize.
	 */
	public MailServerMessage getNewMail(Account account, String mailId)
			throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException, MailServerException {
		String url = setupRequestUrlWithPageSize(account.address, MESSAGE_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(3);
		values.add(new BasicNameValuePair(OPERATION_KEY, "integrate"));
		values.add(new BasicNameValuePair("mid", mailId));

		HttpPost post = createPost(url, values, account.cookie);
		return executePostRequest(account, post);
	}

	/**
	 * 负责对mail进行网络加载
	 * 
	 * @param account
	 * @param mailId
	 * @param marked
	 *            预加载时为true，此时markread=0，否则markread=1
	 * @param pageId
	 *            page num
	 */
	private MailServerMessage getMailsPage(Account account, String mailId,
			boolean marked, int pageId) throws IllegalStateException,
			IOException, ParserConfigurationException, SAXException,
			MailServerException {
		// Uses the psize URL like the other content-style calls, so the page size comes from the
		// URL and only the page index comes from the form.
		String url = setupRequestUrlWithPageSize(account.address,
				MESSAGE_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(4);
		values.add(new BasicNameValuePair(OPERATION_KEY, "content"));
		values.add(new BasicNameValuePair("markread", marked ? "0" : "1"));
		values.add(new BasicNameValuePair("mid", mailId));
		values.add(new BasicNameValuePair("page", String.valueOf(pageId)));

		HttpPost post = createPost(url, values, account.cookie);
		return executePostRequest(account, post);
	}

	/**
	 * Page 0 with markread=0; mailIds goes unchanged into the single "mid" field.
	 */
	public MailServerMessage preloadMails(Account account, String mailIds)
			throws IOException, IllegalStateException,
			ParserConfigurationException, SAXException, MailServerException {
		return getMailsPage(account, mailIds, true, 0);
	}

	/**
	 * Same request as preloadMails, but with markread=1 and a caller-chosen page number.
	 */
	public MailServerMessage getMailPage(Account account, String mailId,
			int pageNumber) throws IOException, IllegalStateException,
			ParserConfigurationException, SAXException, MailServerException {
		return getMailsPage(account, mailId, false, pageNumber);
	}

	/**
	 * Both folderIds and timestamps are passed as ready-made strings; this method does not join or
	 * check them.
	 */
	public MailServerMessage listAllNewMessages(Account account,
			String folderIds, String timestamps, String mailId)
			throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException, MailServerException {

		String url = setupCommonRequestUrl(account.address,
				MESSAGE_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(8);
		values.add(new BasicNameValuePair(OPERATION_KEY, "listall"));
		values.add(new BasicNameValuePair("fid", folderIds));
		values.add(new BasicNameValuePair("timestamp", timestamps));
		
		// A null mailId is sent as an empty "mid", so every "listall" request carries the field.
		if (mailId != null) {
			values.add(new BasicNameValuePair("mid", mailId));
		} else {
			values.add(new BasicNameValuePair("mid", ""));
		}

		HttpPost post = createPost(url, values, account.cookie);

		return executePostRequest(account, post);
	}

	/**
	 * Fetches one block of MESSAGE_BLOCK_SIZE messages from a folder, starting at position start.
	 */
	public MailServerMessage listMessages(Account account, int folderId,
			String knowns, int start, String previousMessageId,
			Time previousMessageTime) throws IOException, IllegalStateException,
			ParserConfigurationException, SAXException, MailServerException {
		String url = setupCommonRequestUrl(account.address,
				MESSAGE_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(8);
		values.add(new BasicNameValuePair(OPERATION_KEY, "list"));
		values.add(new BasicNameValuePair("fid", String.valueOf(folderId)));
		values.add(new BasicNameValuePair("knowns", knowns));
		values.add(new BasicNameValuePair("start", String
				.valueOf(start)));
		values.add(new BasicNameValuePair("limit", String
				.valueOf(MESSAGE_BLOCK_SIZE)));
		// The anchor fields are sent only for a later block and only when both the previous id and
		// time are known. For example, start 40 sends index 39 together with that previous
		// message's id and formatted time; start 0 sends none of them.
		if (start > 0 && previousMessageId != null
				&& previousMessageTime != null) {
			values.add(new BasicNameValuePair("index", String
					.valueOf((start - 1))));
			values.add(new BasicNameValuePair("mid", previousMessageId));
			String date = formatDate(previousMessageTime);
			Log.d(TAG, "Date is : " + date);
			values.add(new BasicNameValuePair("date", date));
		}

		HttpPost post = createPost(url, values, account.cookie);

		return executePostRequest(account, post);
	}

	/**
	 * Lists folders with the "list" call on the folder endpoint; the result is the parsed reply as
	 * is.
	 */
	public MailServerMessage listFolder(Account account)
			throws IOException, IllegalStateException,
			ParserConfigurationException, SAXException, MailServerException {
		String url = setupCommonRequestUrl(account.address,
				FOLDER_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(2);
		values.add(new BasicNameValuePair(OPERATION_KEY, "list"));
		HttpPost post = createPost(url, values, account.cookie);

		return executePostRequest(account, post);
	}

	/**
	 * Same "list" call as listFolder, but sent to the contact endpoint.
	 */
	public MailServerMessage listContacts(Account account)
			throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException, MailServerException {
		String url = setupCommonRequestUrl(account.address,
				CONTACT_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(2);
		values.add(new BasicNameValuePair(OPERATION_KEY, "list"));

		HttpPost post = createPost(url, values, account.cookie);

		return executePostRequest(account, post);
	}

	/**
	 * Asks the user endpoint for the account's synced POP accounts; no fields besides the call
	 * name are sent.
	 */
	public MailServerMessage listSyncPopAccount(Account account)
			throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException, MailServerException {
		String url = setupCommonRequestUrl(account.address,
				USER_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(2);
		values.add(new BasicNameValuePair(OPERATION_KEY, "listSyncPopAccount"));

		HttpPost post = createPost(url, values, account.cookie);

		return executePostRequest(account, post);
	}

	public MailServerMessage search(Account account, String keywords,
			int[] folderids, int start) throws IllegalStateException,
			IOException, ParserConfigurationException, SAXException,
			MailServerException {
		String url = setupCommonRequestUrl(account.address,
				MESSAGE_OPERATION_TYPE, account.cookie.sessionId);

		StringBuilder builder = new StringBuilder();

		List<NameValuePair> values = new ArrayList<NameValuePair>(5);
		values.add(new BasicNameValuePair(OPERATION_KEY, "search"));
		// Joins folder ids with ';' and no trailing separator, so {1, 3, 5} becomes "1;3;5" and
		// {7} becomes "7". A null or empty array leaves out "fid".
		if (folderids != null && folderids.length > 0) {
			int n = 0;
			for (; n < folderids.length - 1; n++) {
				builder.append(String.valueOf(folderids[n])).append(";");
			}
			builder.append(String.valueOf(folderids[n]));
			values.add(new BasicNameValuePair("fid", builder.toString()));
		}
		values.add(new BasicNameValuePair("keywords", keywords));
		values.add(new BasicNameValuePair("start", String.valueOf(start)));
		// Search results use a fixed limit of 15, separate from MESSAGE_BLOCK_SIZE.
		values.add(new BasicNameValuePair("limit", "15"));

		HttpPost post = createPost(url, values, account.cookie);

		return executePostRequest(account, post);
	}

	public MailServerMessage createSyncPopAccount(Account account,
			String username, String password, String serverAddress, String port)
			throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException, MailServerException {
		String url = setupCommonRequestUrl(account.address,
				USER_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(6);
		values.add(new BasicNameValuePair(OPERATION_KEY, "createSyncPopAccount"));
		values.add(new BasicNameValuePair("popuser", username));
		values.add(new BasicNameValuePair("poppass", password));
		// Server and port are sent only as a pair; if either is null, both are left out.
		if (serverAddress != null && port != null) {
			values.add(new BasicNameValuePair("server", serverAddress));
			values.add(new BasicNameValuePair("port", port));
		}
		HttpPost post = createPost(url, values, account.cookie);

		return executePostRequest(account, post);
	}

	/**
	 * Returns the raw response stream without parsing it, so result codes and session expiry are
	 * not handled here. The caller must read and close the stream, which releases the pooled
	 * connection.
	 */
	public InputStream downloadAttachment(Account account, String mailId,
			int attachId, int size, int offset) throws IllegalStateException,
			IOException, ParserConfigurationException, SAXException, MailServerException {

		// An offset of 0 or less leaves the "offset" field out of the URL, so the download starts
		// from the beginning.
		String url = setupDownloadRequestUrl(account.address,
				ATTACHMENT_OPERATION_TYPE, account.cookie.sessionId, offset);

		List<NameValuePair> values = new ArrayList<NameValuePair>(4);
		values.add(new BasicNameValuePair(OPERATION_KEY, "down"));
		values.add(new BasicNameValuePair("mid", mailId));
		values.add(new BasicNameValuePair("attachid", String.valueOf(attachId)));
		values.add(new BasicNameValuePair("size", String.valueOf(size)));

		HttpPost post = createPost(url, values, account.cookie);
		HttpResponse response = client.execute(post);
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			// Consuming the body before throwing returns the connection to the pool.
			response.getEntity().consumeContent();
			throw new MailServerHttpException(status);
		}

		return response.getEntity().getContent();
	}

	/**
	 * Asks the attachment endpoint to preview one page of an attachment, named by mail id,
	 * attachment id and file name.
	 */
	public MailServerMessage previewAttachment(Account account, String mailId,
			int attachId, int page, String attachmentName)
			throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException, MailServerException {
		String url = setupRequestUrlWithPageSize(account.address,
				ATTACHMENT_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(8);
		values.add(new BasicNameValuePair(OPERATION_KEY, "preview"));
		values.add(new BasicNameValuePair("mid", mailId));
		values.add(new BasicNameValuePair("attachid", String.valueOf(attachId)));
		values.add(new BasicNameValuePair("name", attachmentName));
		values.add(new BasicNameValuePair("page", String.valueOf(page)));

		HttpPost post = createPost(url, values, account.cookie);

		return executePostRequest(account, post);
	}

	public MailServerMessage navigateAttachment(Account account, String attachmentUrl)
			throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException, MailServerException {
		String url = setupRequestUrlWithPageSize(account.address,
				ATTACHMENT_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(6);
		values.add(new BasicNameValuePair(OPERATION_KEY, "navigate"));
		values.add(new BasicNameValuePair("url", attachmentUrl));
		// Navigation always asks for page 0 of the target URL.
		values.add(new BasicNameValuePair("page", "0"));
		HttpPost post = createPost(url, values, account.cookie);

		return executePostRequest(account, post);
	}

	/**
	 * 更换邮件标志
	 * 
	 * @param account
	 * @param mailids
	 * @param event
	 *            服务器操作名
	 * @param folderId
	 *            小于0时不发送
	 */
	public void changeMessageFlag(Account account, String mailids,
			String event, int folderId) throws IllegalStateException,
			IOException, ParserConfigurationException, SAXException,
			MailServerException {
		String url = setupCommonRequestUrl(account.address,
				MESSAGE_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(3);
		// The event string is sent as the call name itself, so the caller chooses the server
		// operation.
		values.add(new BasicNameValuePair(OPERATION_KEY, event));
		values.add(new BasicNameValuePair("mid", mailids));
		if (folderId >= 0) {
			values.add(new BasicNameValuePair("fid", String.valueOf(folderId)));
		}

		HttpPost post = createPost(url, values, account.cookie);
		// The parsed reply is discarded; failures reach the caller only as exceptions.
		executePostRequest(account, post);
	}

	/**
	 * Uploads attachments first and then posts the message, so the message can refer to the upload
	 * tokens.
	 */
	public void sendMessage(Account account, Message mailInfo,
			MessageContent mailDetail) throws IllegalStateException,
			IOException, ParserConfigurationException, SAXException,
			MailServerException {

		LinkedList<Attachment> attachments = mailDetail.attachments;
		if (attachments != null) {
			for (Attachment attachment : attachments) {
				// The server hands out a token, and reports how much was already uploaded, before
				// any bytes are sent.
				AttachmentUploadResult result = generateAttachmentId(account,
						attachment.getName());
				// An attachment without a token is skipped here and keeps any token it already
				// had.
				if (result==null || result.token==null) {
					continue;
				}
				
				// nothing uploaded yet
				if (result.finishedSize == 0) {
					// When finishedSize is above zero, the data is not sent again; only the token
					// is recorded.
					uploadAttachment(account, attachment, result.token);
				}
				attachment.setToken(result.token);
			}
		}

		String url = setupCommonRequestUrl(account.address,
				MESSAGE_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(16);
		// Forward takes precedence over reply; only a forward adds option=1.
		if (mailInfo.isForward()) {
			values.add(new BasicNameValuePair(OPERATION_KEY, "forward"));
			values.add(new BasicNameValuePair("option", "1"));
		} else {
			if (mailInfo.isReply()) {
				values.add(new BasicNameValuePair(OPERATION_KEY, "reply"));
			} else {
				values.add(new BasicNameValuePair(OPERATION_KEY, "send"));
			}
		}
		// Address and subject fields are sent only when present; each address object is sent in
		// its toString form.
		if (mailInfo.getOriginMailId() != null) {
			values.add(new BasicNameValuePair("mid", mailInfo.getOriginMailId()));
		}
		if (mailInfo.getFromAddress() != null) {
			values.add(new BasicNameValuePair("from", mailInfo.getFromAddress()
					.toString()));
		}
		if (mailInfo.getToAddress() != null) {
			values.add(new BasicNameValuePair("to", mailInfo.getToAddress()
					.toString()));
		}
		if (mailInfo.getCcAddress() != null) {
			values.add(new BasicNameValuePair("cc", mailInfo.getCcAddress()
					.toString()));
		}
		if (mailInfo.getBccAddress() != null) {
			values.add(new BasicNameValuePair("bcc", mailInfo.getBccAddress()
					.toString()));
		}
		if (mailInfo.getSubject() != null) {
			values.add(new BasicNameValuePair("subject", mailInfo.getSubject()));
		}
		values.add(new BasicNameValuePair("mlid", mailInfo.getMailId()));

		// Only the first page's content is sent as the body text.
		if (!mailDetail.pages.isEmpty()) {
			MessagePage page = mailDetail.pages.getFirstPage();
			if (page.getMailContent() != null) {
				values.add(new BasicNameValuePair("text", page.getMailContent()));
			}
		}

		if (mailDetail.attachments != null && !mailDetail.attachments.isEmpty()) {
			StringBuffer attachmentIds = new StringBuffer();
			// Walks the same list as mailDetail.attachments and joins tokens with a trailing ';',
			// so tokens a and b give "a;b;".
			for (Attachment attachment : attachments) {
				if (attachment.getToken() != null) {
					attachmentIds.append(attachment.getToken()).append(';');
				}
			}

			// When no attachment has a token, the "attachment" field is left out completely.
			if (attachmentIds.length() > 0) {
				values.add(new BasicNameValuePair("attachment", attachmentIds
						.toString()));
			}
		}

		HttpPost post = createPost(url, values, account.cookie);
		executePostRequest(account, post);
	}

	/**
	 * Registers a file name with the "upload" call and lazydelete=1, and returns the parsed upload
	 * result. The result or its token may be null, which sendMessage checks.
	 */
	public AttachmentUploadResult generateAttachmentId(Account account,
			String attachmentName) throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException, MailServerException {
		String url = setupCommonRequestUrl(account.address,
				ATTACHMENT_OPERATION_TYPE, account.cookie.sessionId);

		List<NameValuePair> values = new ArrayList<NameValuePair>(3);
		values.add(new BasicNameValuePair(OPERATION_KEY, "upload"));
		values.add(new BasicNameValuePair("filename", attachmentName));
		values.add(new BasicNameValuePair("lazydelete", "1"));

		HttpPost post = createPost(url, values, account.cookie);
		MailServerMessage result = executePostRequest(account, post);

		return result.attachmentUploadResult;
	}

	public void uploadAttachment(Account account, Attachment attachment,
			String token) throws IllegalStateException, IOException,
			ParserConfigurationException, SAXException, MailServerException {
		// Does nothing when the attachment has no local data.
		if (attachment.haveLocalData()) {
			Log.d(TAG, "Attachment's path is " + attachment.getLocalPath());
			// A size of zero or less is replaced by the measured local size before it is used in
			// the URL and as the entity length.
			if (attachment.getSize() <= 0) {
				attachment.setSize(attachment.getLocalDataSize(context));
			}
			InputStream stream = attachment.openLocalStream(context);
			String uploadUrl = setupUploadAttachmentRequestUrl(
					account.address, account.cookie.sessionId, token,
					attachment.getSize());

			// The stream-backed entity cannot be repeated, so on an invalid session
			// executePostRequest relogs in but throws instead of resending this upload.
			HttpPost post = createPost(uploadUrl, stream, attachment.getSize(),
					 account.cookie);
			// The finally block closes the local stream whether the upload succeeds or throws.
			try {
				MailServerMessage message = executePostRequest(account, post);

				Log.d(TAG, "Finished upload size is "
						+ message.attachmentUploadResult.finishedSize);
			} finally {
				stream.close();
			}
		}
	}

	/**
	 * Sends the post and checks two layers in turn: the HTTP status, then the resultCode in the
	 * parsed body. With a non-null account, it also handles session expiry and session rotation.
	 */
	private MailServerMessage executePostRequest(Account account, HttpPost post)
			throws IOException, IllegalStateException,
			ParserConfigurationException, SAXException, MailServerException {
		HttpResponse response = client.execute(post);
		StatusLine status = response.getStatusLine();
		Log.d(TAG, "The response status code is : " + status.getStatusCode());
		if (status.getStatusCode() != 200) {
			// The entity is consumed, if there is one, so the connection goes back to the pool
			// before the exception.
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			throw new MailServerHttpException(status.getStatusCode());
		} else {
			InputStream contentStream = response.getEntity().getContent();
			MailServerMessage message = MailServerMessageParser
					.parse(contentStream);
			Log.d(TAG, "The server result code is : " + message.resultCode);
			// A result code of 200 means the operation succeeded; any other code either triggers a
			// relogin or is thrown.
			if (message.resultCode != 200) {
				// session 失效
				if (account != null
						&& message.resultCode == MailServerLogicException.INVALID_SESSION) {
					// The old "&sid=" text is captured before the cookie is replaced, because the
					// request URL still carries the old id. For example, "...&sid=abc" later
					// becomes "...&sid=xyz".
					String staleSid = "&sid=" + account.cookie.sessionId;
					MailServerMessage loginMessage = relogin(account.address,
							account.getPasswordInMd5());
					// The whole cookie object is replaced, so the session id and both cookie
					// values come from the relogin reply.
					account.cookie = loginMessage.account.cookie;
					//保存新的session version
					account.saveAsDefault(context);
					// An upload's stream is spent, so that request fails here and is sent again later
					if (!post.getEntity().isRepeatable()) {
						throw new MailServerLogicException(message.resultCode);
					}
					// The retry carries the new session, in its address and its cookie headers
					post.setURI(URI.create(post.getURI().toString().replace(staleSid, "&sid=" + account.cookie.sessionId)));
					// setHeader overwrites the old cookie headers rather than adding a second
					// copy.
					addCookieIntoPost(post, account.cookie);
					// The retry goes through the account-less overload, so a second invalid
					// session throws instead of looping, and a new session id in that reply is not
					// saved.
					message = executePostRequest(post);
				} else {
					throw new MailServerLogicException(message.resultCode);
				}
			} else if (account != null && message.newSessionId != null) {
				account.cookie.sessionId = message.newSessionId;
				//保存新的session version
				account.saveAsDefault(context);
			}
			return message;
		}
	}

	/**
	 * Parses and checks the result code but does no relogin and no session update; used by login,
	 * relogin and the one-time retry.
	 */
	private MailServerMessage executePostRequest(HttpPost post)
			throws IOException, IllegalStateException,
			ParserConfigurationException, SAXException, MailServerException {
		return executePostRequest(null, post);
	}

	/**
	 * The "&sid=" text written here must match what executePostRequest searches for when it swaps
	 * in a new session. A null session id, as in login, leaves it out.
	 */
	private void setupCommonRequestUrl(StringBuffer urlBuffer, String address,
			String operationType, String sessionId) {
		urlBuffer.append(selectMailServer(address)).append(operationType);
		urlBuffer.append(infoBuilder.getCommonMessage());
		if (sessionId != null) {
			urlBuffer.append("&sid=").append(sessionId);
		}
	}

	private String setupCommonRequestUrl(String address, String operationType,
			String sessionId) {
		StringBuffer url = new StringBuffer();
		setupCommonRequestUrl(url, address, operationType, sessionId);

		return url.toString();
	}

	/**
	 * Appends a fixed psize value after the common part, and after any sid; used by the content,
	 * integrate, preview and navigate calls.
	 */
	private String setupRequestUrlWithPageSize(String address,
			String operationType, String sessionId) {
		StringBuffer url = new StringBuffer();
		setupCommonRequestUrl(url, address, operationType, sessionId);
		url.append("&psize=100000000");

		return url.toString();
	}

	/**
	 * The offset is added only when it is positive, matching downloadAttachment's resume
	 * behaviour.
	 */
	private String setupDownloadRequestUrl(String address, String operationType,
			String sessionId, int offset) {
		StringBuffer url = new StringBuffer();

		setupCommonRequestUrl(url, address, operationType, sessionId);

		if (offset > 0) {
			url.append("&offset=").append(offset);
		}

		return url.toString();
	}

	/**
	 * The raw file goes in the body, so the call name and upload fields go in the query. Offset is
	 * fixed at 0 and size equals totalsize, so the whole file is sent in one request; size 5000
	 * gives "&offset=0&size=5000&totalsize=5000".
	 */
	private String setupUploadAttachmentRequestUrl(String address,
			String sessionId, String token, int size) {
		StringBuffer urlBuffer = new StringBuffer();

		setupCommonRequestUrl(urlBuffer, address, UPLOAD_OPERATION_TYPE,
				sessionId);
		urlBuffer.append("&call=attach").append("&attachid=").append(token)
				.append("&offset=").append(0).append("&size=").append(size)
				.append("&totalsize=").append(size);

		return urlBuffer.toString();
	}

	/**
	 * Form fields are encoded as UTF-8. This entity can be repeated, which lets executePostRequest
	 * resend it after a relogin.
	 */
	private HttpPost createPost(String url, List<NameValuePair> values,
			Account.Cookie cookie) throws UnsupportedEncodingException {
		Log.d(TAG, "The url is " + url);
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
		addCookieIntoPost(post, cookie);

		return post;
	}

	/**
	 * The given size becomes the entity's content length, so it must match the bytes the stream
	 * yields.
	 */
	private HttpPost createPost(String url, InputStream input, int size,
			Account.Cookie cookie) throws IOException {
		HttpPost post = new HttpPost(url);

		InputStreamEntity entity = new InputStreamEntity(input, size);
		Log.d(TAG, "The content length is " + entity.getContentLength());
		post.setEntity(entity);
		addCookieIntoPost(post, cookie);

		return post;
	}

	/**
	 * Public and static so other code can attach an account's cookies to its own posts. A null
	 * cookie sets no headers and only logs.
	 */
	public static void addCookieIntoPost(HttpPost post, Account.Cookie cookie) {
		if (cookie != null) {
			post.setHeader(SESSION_COOKIE_FIELD, cookie.sessionCookie);
			post.setHeader(CORE_COOKIE_FIELD, cookie.coreCookie);
		} else {
			Log.v(TAG, "Cookie is null!");
		}
	}

	/**
	 * The system property is read on every call, so changing it at run time redirects later
	 * requests; ON_TEST overrides both the property and the default.
	 */
	private String selectMailServer(String address) {
		String url = System.getProperty("mail.server", MAIL_SERVER_163);
		if (ON_TEST) {
			url = TEST_MAIL_SERVER;
		}
		return url;
	}

	/**
	 * Logs every response header, then the body as text read with the platform default charset.
	 */
	private void dumpDebugInfo(HttpResponse response) {
		Header[] headers = response.getAllHeaders();
		for (int n = 0; n < headers.length; n++) {
			Log.d(TAG, headers[n].getName() + " : " + headers[n].getValue());
		}

		try {
			HttpEntity entity = response.getEntity();
			// Reading the body uses up the entity, so the response cannot be parsed after this.
			InputStream stream = entity.getContent();
			InputStreamReader reader = new InputStreamReader(stream);
			StringBuffer buffer = new StringBuffer();
			char tempBuffer[] = new char[1024];
			int size = reader.read(tempBuffer);
			// The loop stops when read returns -1 at end of stream; a read of 0 would also end it.
			while (size > 0) {
				buffer.append(tempBuffer, 0, size);

				size = reader.read(tempBuffer);
			}
			Log.d(TAG, buffer.toString());
		} catch (IOException e) {
			Log.d(TAG, "Can not read response content : " + e.toString());
		}
	}

}
