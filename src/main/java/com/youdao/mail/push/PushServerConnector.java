/*
 * Keeps one long-polling push session per mail account and passes each new mail id the push server
 * reports on to the mail controller. PushServerConnector is a process-wide singleton that maps
 * account ids to PushServerSession objects, and each session runs its own background thread. That
 * thread logs in to get a client id, polls with it, and backs off after failures. Mail ids found
 * on session threads go through gotNewMail into a Handler, so handleNewMail and the controller
 * call run on the Handler's thread. PushServerMessageInfo parses the space-separated replies that
 * the session loop decides on.
 */
package com.youdao.mail.push;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.controller.MailServerConnector;
import com.youdao.mail.info.Account;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PushServerConnector {

	private static final String TAG = "PushServerConnector";
	private static final int NEW_MAIL_MESSAGE = 1;

	/**
	 * Created by the first getInstance call and reused after that; the context given to later
	 * calls is ignored.
	 */
	private static PushServerConnector connector = null;
	private HashMap<Integer, PushServerSession> sessions;
	private Context context;
	private Handler messageHandler;

	private PushServerConnector(Context context) {
		sessions = new HashMap<Integer, PushServerSession>();
		this.context = context;
		// The no-argument Handler binds to the Looper of the thread that builds the connector, so
		// new-mail work is handed over to that thread.
		messageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case NEW_MAIL_MESSAGE:
					handleNewMail((PushMailInfo)msg.obj);
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
	}
	
	public static PushServerConnector getInstance(Context context) {
		if (connector == null) {
			Log.v(TAG, "Create new connector object.");
			connector = new PushServerConnector(context);
		}
		
		return connector;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * A session whose thread has ended (invalid) is closed and replaced with a new one. A live
	 * session keeps its thread and only takes the new account object, which the next request uses.
	 */
	public void addPushAccount(Account account) {
		Integer id = account.id;
		PushServerSession session = sessions.get(id);
		if (session != null && session.isInvalid()) {
			Log.d(TAG, "The session is invalid, which address is " + account.address);
			removePushAccount(account);
			session = null;
		}
		if (session == null) {
			Log.v(TAG, "Add a session : " + account.toString());
			session = new PushServerSession(account, this);
			sessions.put(id, session);
			Log.v(TAG, "The sessions are : " + sessions.toString());
		} else {
			session.updateAccount(account);
			Log.v(TAG, "Update the session info, and the sessions are " + sessions.toString());
		}
		
	}

	public void removePushAccount(Account account) {
		Integer accountId = account.id;
		PushServerSession session = sessions.get(accountId);
		if (session != null) {
			session.close();
			sessions.remove(accountId);
		}
	}

	/**
	 * Closes every session first and then empties the map, so no session is left running without
	 * an entry.
	 */
	public void clearPushAccount() {
		Log.d(TAG, "All push session was closed");
		PushServerSession session;
		for (Iterator<PushServerSession> i = sessions.values().iterator(); i.hasNext();) {
			session = i.next();
			session.close();
		}
		sessions.clear();
	}
	
	/**
	 * Only sessions that are in retry backoff get woken; see resumeThread.
	 */
	public void resumeSessions() {
		PushServerSession session;
		for (Iterator<PushServerSession> i = sessions.values().iterator(); i.hasNext();) {
			session = i.next();
			session.resumeThread();
		}
	}

	public boolean containAccount(Account account) {
		return sessions.containsKey(account.id);
	}
	
	public boolean haveSession() {
		return !sessions.isEmpty();
	}
	
	/**
	 * Called from session threads; the mail info is wrapped in a message so the controller is
	 * reached on the Handler's thread and not on the network thread.
	 */
	public synchronized void gotNewMail(Account account, String mailId) {
		Message message = new Message();
		message.what = NEW_MAIL_MESSAGE;
		message.obj = new PushMailInfo(account, mailId);
		messageHandler.sendMessage(message);
	}

	private void handleNewMail(PushMailInfo mail) {
		MailController controller = MailController.getInstance(context);
		controller.gotPushMail(mail.account, mail.mailId);
	}
	
	private static class PushMailInfo {
		public Account account;
		public String mailId;
		
		public PushMailInfo(Account account, String mailId) {
			super();
			this.account = account;
			this.mailId = mailId;
		}
	}
	
	private static class PushServerSession implements Runnable {
		
		private static final String SERVER_ADDRESS = "https://203.0.113.31:8084/pushserver/client";
		private static final int MAX_RETRY_TIMES = 5;
		/**
		 * Base backoff step; waitForNextTry multiplies it by retryTimes (1 to 5), giving waits of
		 * 60 s up to 300 s.
		 */
		private static final long RETRY_CONNECT_INTERVAL = 60 * 1000L;
		
		private Account account;
		private Thread handleThread;
		private PushServerConnector connector;
		/**
		 * Starts true and is cleared in the constructor just before the thread starts, so run
		 * enters its loop.
		 */
		private boolean invalid = true;
		private HttpClient client;
		/**
		 * Last mail id reported by the server; sent back as "mhid" on the next poll.
		 */
		private String lastMailId;
		/**
		 * Server-issued id, kept in shared preferences so a new session for the same account can
		 * poll without logging in again.
		 */
		private String clientId;
		private int retryTimes;
		
		public PushServerSession(Account account,
				PushServerConnector connector) {
			super();
			this.connector = connector;
			this.account = account;
			HttpParams params = new BasicHttpParams();
			// The socket read timeout is ten minutes, so a long poll can stay open that long
			// before a SocketTimeoutException ends it.
			HttpConnectionParams.setSoTimeout(params, 10 * 60 * 1000);
			client = new DefaultHttpClient(params);
			readClientId();
			setInvalid(false);
			handleThread = new Thread(this);
			handleThread.start();
		}
		
		/**
		 * Setting invalid stops the loop at its next check, the interrupt cuts a backoff sleep
		 * short, and shutting down the connection manager ends the HTTP client's connections.
		 */
		public void close() {
			Log.d(TAG, "Try to close the session.");
			setInvalid(true);
			handleThread.interrupt();
			client.getConnectionManager().shutdown();
		}
		
		public boolean isInvalid() {
			return invalid;
		}
		
		public void updateAccount(Account account) {
			this.account = account;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				// Connect and socket timeouts are IOException subclasses caught first, so a
				// timed-out poll is retried at once with no backoff; other IO failures and a
				// rejected cookie wait first. A runtime exception, for example a non-numeric mask
				// in a reply, reaches the outer catch and ends the session.
				while (!invalid) {
					try {
						tryToLoginPushServer();
						waitForPushMessage();
						// Reached only after a poll returns without throwing, which resets the
						// backoff to its first step.
						retryTimes = 0;
						Log.v(TAG, "The new mail id is : " + lastMailId);
					} catch (ConnectTimeoutException e) {
						Log.v(TAG, "Connect the push server time out.");
					} catch (SocketTimeoutException e) {
						Log.v(TAG, "Socket time out.");
					} catch (IOException e) {
						Log.d(TAG, "Connect to push server failed : " + e.toString());
						waitForNextTry();
					} catch (InvalidSessionException e) {
						Log.d(TAG, "Try to refresh the account info.");
						waitForNextTry();
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "The push session execption is " + e.toString());
			}
			setInvalid(true);
		}
		
		private synchronized void setInvalid(boolean isInvalid) {
			invalid = isInvalid;
		}
		
		private void readClientId() {
			String key = getClientIdKey();
			clientId = PreferenceManager.getDefaultSharedPreferences(connector.getContext()).getString(key, null);
		}
		
		private void saveClientId() {
			String key = getClientIdKey();
			PreferenceManager.getDefaultSharedPreferences(connector.getContext()).edit().putString(key, clientId).commit();
		}

		private String getClientIdKey() {
			// The key is per account id, e.g. account 7 uses "client_id_7".
			return "client_id_" + account.id;
		}
		
		/**
		 * A null client id here means the login step got no usable id, which is turned into an
		 * IOException so run backs off.
		 */
		private void waitForPushMessage() throws IOException {
			if (clientId == null) {
				Log.d(TAG, "Login failed, and no exception, what happen...");
				throw new IOException("Connect push server failed, unknow reason...");
			} else {
				Log.v(TAG, "Wait for push mail, and the client id is " + clientId);
				PushServerMessageInfo info = getPushMailInfo();
				
				if (invalid) {
					Log.d(TAG, "The session was closed, break now.");
				} else if (!info.isValid()) {	// Get a push message failed
					Log.v(TAG, "Get error push message...");
					throw new IOException("Some error message to get push mail...");
				} else if (info.isSuccess()) { // Get a push message success ;)
					// Overwritten even when the reply has no mail id, so lastMailId can become
					// null and the next poll then leaves out "mhid".
					lastMailId = info.getValueAsString(PushServerMessageInfo.MAIL_ID_KEY);
					if (lastMailId != null) {
						Log.d(TAG, "Last mail id is " + lastMailId);
						// A new mail arrived
						connector.gotNewMail(account, lastMailId);
					}
				} else if (info.invalidClientId()) {
					// The server rejected the id; clearing and saving it makes the next loop pass
					// log in again.
					clientId = null;
					saveClientId();
				}
			}
		}
		
		/**
		 * Does nothing when a client id is already known. A reply that is neither success nor
		 * invalid cookie leaves clientId null, and waitForPushMessage then fails.
		 */
		private void tryToLoginPushServer() throws IOException, InvalidSessionException {
			// Login first and connect the push server. 
			if (clientId == null) {
				Log.v(TAG, "Login the push server.");
				PushServerMessageInfo info = getLoginPushServerInfo();
				if (!info.isValid() || invalid) {	// Nothing to do for an invalid reply or a closed session.
					
				} else if (info.isSuccess()) {
					clientId = info.getValueAsString(PushServerMessageInfo.CLIENT_ID_KEY);
					saveClientId();
				} else if (info.invalidCookie()) {
					// A rejected cookie triggers a relogin through the controller; the exception
					// makes run wait before the next login with the refreshed cookie.
					MailController controller = MailController.getInstance(connector.getContext());
					controller.relogin(account);
					throw new InvalidSessionException();
				}
			}
		}

		private PushServerMessageInfo getLoginPushServerInfo() throws IOException {
			List<NameValuePair> values = new ArrayList<NameValuePair>(2);
			values.add(new BasicNameValuePair("un", account.address));
			addPopAccountInfo(values);
			HttpPost post = createPost(values);
			MailServerConnector.addCookieIntoPost(post, account.cookie);
			
			return executePostRequest(post);
		}

		/**
		 * Form fields: user name, client id, optional last mail id, and "chk" when
		 * addPopAccountInfo adds it.
		 */
		private PushServerMessageInfo getPushMailInfo() throws IOException {
			List<NameValuePair> values = new ArrayList<NameValuePair>(4);
			values.add(new BasicNameValuePair("un", account.address));
			values.add(new BasicNameValuePair("cid", clientId));
			if (lastMailId != null) {
				values.add(new BasicNameValuePair("mhid", lastMailId));
			}
			addPopAccountInfo(values);
			Log.v(TAG, "The get new mail post info is : " + values.toString());
			HttpPost post = createPost(values);
			
			return executePostRequest(post);
		}

		private void addPopAccountInfo(List<NameValuePair> values) {
			MailController controller = MailController.getInstance(connector.getContext());
			// "chk=1" is sent only when the controller reports sync accounts for this account.
			boolean hasPopAccount = controller.hasSyncAccounts(account);
			if (hasPopAccount) {
				values.add(new BasicNameValuePair("chk", "1"));
			}
		}

		private PushServerMessageInfo executePostRequest(HttpPost post) throws IOException {
			HttpResponse response = client.execute(post);
			StatusLine status = response.getStatusLine();
			// A missing status line skips the check and the body is parsed anyway; any code other
			// than 200 becomes an IOException.
			if (status != null) {
				if (status.getStatusCode() != HttpStatus.SC_OK) {
					Log.v(TAG, "The failed status code is : " + status.getStatusCode());
					throw new IOException("The push server have some wrong...");
				}
			}
			return new PushServerMessageInfo(readContentFromResponse(response));
		}
		
		private HttpPost createPost(List<NameValuePair> values)  {
			// The "push.server" system property, when set, replaces the built-in address.
			HttpPost post = new HttpPost(System.getProperty("push.server", SERVER_ADDRESS));
			try {
				post.setEntity(new UrlEncodedFormEntity(values));
			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, "The encode form error : " + e.toString());
			}
			
			return post;
		}
		
		private String readContentFromResponse(HttpResponse response) throws IOException {
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			InputStreamReader reader = new InputStreamReader(stream);
			StringBuffer output = new StringBuffer();
			int read;
			char[] buffer = new char[1024];
			// Reads 1024-char chunks until read returns -1; the reader uses the platform default
			// charset.
			for (read = reader.read(buffer); read > 0; read = reader.read(buffer)) {
				output.append(buffer, 0, read); 
			}
			return output.toString();
		}
		
		public void resumeThread() {
			// retryTimes is nonzero only after a failed attempt, so this interrupts only sessions
			// that are sleeping in backoff or about to.
			if(retryTimes != 0) {
				retryTimes = 0;
				handleThread.interrupt();
				Log.d(TAG, "wake up a thread!");
			}
		}
		
		private void waitForNextTry() throws InterruptedException {
			if (!invalid) {
				// Capped at MAX_RETRY_TIMES, so the wait grows 60 s, 120 s, and so on up to 300 s
				// and then stays there.
				if(retryTimes < MAX_RETRY_TIMES) {
					retryTimes++;
				}
				Log.v(TAG, "the thread is goning to sleep for "+retryTimes*RETRY_CONNECT_INTERVAL+" (ms)");
				try {
					Thread.sleep(retryTimes*RETRY_CONNECT_INTERVAL);
				} catch (InterruptedException e) {
					Log.d(TAG, "Woken up to retry now");
				}
			}
		}
	}
	
	private static class PushServerMessageInfo {
		private static final String INVALID_COOKIE_RESULT = "1";
		private static final String INVALID_CLIENTID_RESULT = "2";
		private static final String SUCCESS_RESULT = "0";
		public static final int CLIENT_ID_KEY = 2;
		public static final int MAIL_ID_KEY = 4;
		
		/**
		 * Reply split on spaces: slot 0 is the result code, slot 1 a bit mask of the keys present,
		 * and later slots hold those keys' values in ascending key order.
		 */
		private String[] values;
		private int mask;

		private PushServerMessageInfo(String message) {
			if (message != null) {
				Log.v(TAG, "The response message is : " + message);
				values = message.split(" ");
				// A reply with fewer than two fields leaves mask at 0, so containKey reports no
				// keys.
				if (isValid()) {
					mask = Integer.parseInt(values[1]);
				}
			}
		}
		
		public boolean isValid() {
			return values != null && values.length > 1;
		}
		
		public boolean isSuccess() {
			return SUCCESS_RESULT.equals(getResult());
		}

		public boolean invalidCookie() {
			return INVALID_COOKIE_RESULT.equals(getResult());
		}

		public boolean invalidClientId() {
			return INVALID_CLIENTID_RESULT.equals(getResult());
		}
		
		public boolean containKey(int key) {
			return (mask & key) > 0;
		}
		
		public String getValueAsString(int key) {
			int position = getValuePosition(key);
			return position > 0 ? values[position] : null;
		}
		
		/**
		 * Counts the lower keys present in the mask to find the slot. With mask 6 and key 4:
		 * current starts at 2, bit 2 is set (3), bit 1 is not, so the mail id is in values[3] and
		 * the client id is in values[2]. A missing key gives -1, which getValueAsString turns into
		 * null.
		 */
		private int getValuePosition(int key) {
			if (containKey(key)) {
				int current, left;
				current = 2;	// Skip the result and mask slots
				for (left = key >> 1; left > 0; left = left >> 1) {
					if ((mask & left) > 0) {
						current++;
						// Move one step forword for each lower key
						// whose value exists in the push message
					}
				}
				return current;
			} else {
				return -1;
			}
		}

		/**
		 * Callers use this only after isValid is true, or when values is non-null, since it
		 * indexes values directly.
		 */
		private String getResult() {
			return values[0];
		}
	}
	
	/**
	 * Thrown only from tryToLoginPushServer after a cookie rejection, so run waits before the next
	 * try.
	 */
	private static class InvalidSessionException extends Exception {
		private static final long serialVersionUID = 1893533916153688118L;
	}
}
