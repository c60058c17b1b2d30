/*
 * Runs mail work off the main thread and reports the results back on it. Each public request
 * method wraps its job in a small Runnable and queues it on one of two Worker threads. The
 * foreground worker handles login, listing, loading, edits and attachments. The background worker
 * handles sending, push downloads and replaying server operations. Each worker runs its own queue
 * in order, but the two run side by side and share the connector and the database. The sync*
 * methods do the work and signal progress through this class's own MailEventsListener overrides,
 * which only post an android.os.Message; MailControllerEventsHandler, on the main looper, unpacks
 * each message and calls the registered listeners.
 */
package com.youdao.mail.controller;

import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.youdao.mail.MessageListActivity;
import com.youdao.mail.NewMailNotifier;
import com.youdao.mail.R;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.Attachment;
import com.youdao.mail.info.AttachmentList;
import com.youdao.mail.info.AttachmentPreview;
import com.youdao.mail.info.CursorAttachment;
import com.youdao.mail.info.CursorAttachmentList;
import com.youdao.mail.info.CursorMessage;
import com.youdao.mail.info.CursorMessagePage;
import com.youdao.mail.info.DefaultAttachment;
import com.youdao.mail.info.DefaultAttachmentList;
import com.youdao.mail.info.DefaultMessageList;
import com.youdao.mail.info.DefaultMessagePageList;
import com.youdao.mail.info.Folder;
import com.youdao.mail.info.MailContact;
import com.youdao.mail.info.Message;
import com.youdao.mail.info.MessageContent;
import com.youdao.mail.info.MessageList;
import com.youdao.mail.info.MessagePage;
import com.youdao.mail.info.PopAccount;
import com.youdao.mail.push.MailPushService;
import com.youdao.mail.store.MailDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This is MailController for Abstracting communication with MailServer
 *
 * When try to send request to server, you must call the add*** method of
 * MailController, and add event listener. When the process was finished,
 * the results will be sent to "listeners". Then you can
 * handle the events.
 */
public class MailController extends MailEventsListener {
    private static final String TAG = "MailController";
    /**
     * Worker names; they appear only in log lines.
     */
    private static final String BACKGROUND_WORKER = "backgroud";
    private static final String FOREGROUND_WORKER = "foreground";
    /**
     * Built on the first getInstance call and never reset here, so later callers get this instance
     * whatever Context they pass.
     */
    private static MailController instance;
    private Context context;
    /**
     * Shared by both workers, so a foreground and a background command may call it at the same
     * moment.
     */
    private MailServerConnector connector;
    /**
     * Shared by both worker threads as well as by the synchronous public queries that run on the
     * caller's thread.
     */
    private MailDatabase database;
    /**
     * Bound to the main looper in the constructor, so every event a worker posts is handled in
     * handleMessage on the main thread.
     */
    private Handler messageHandler;
    /**
     * Runs sending, push downloads, server flag operations and their replays;
     * cancelForegroundCommands leaves it alone.
     */
    private Worker backgroundWorker;
    /**
     * Runs login, listing, loading, edits and attachment work; this is the only worker that
     * cancelForegroundCommands acts on.
     */
    private Worker foregroundWorker;

    /**
     * The execute result of all commands
     */
    private static final int LOGIN_SUCCESS = 1;
    /**
     * These values, with LOGIN_SUCCESS above, are the what codes of the messages posted to
     * messageHandler. The handler switches on them, so each one must stay distinct.
     */
    private static final int LOGIN_FAILED = 2;
    private static final int CONNECT_FAILED = 3;
    private static final int FOLDERS_LOADED = 4;
    private static final int FOLDERS_UPDATED = 5;
    private static final int MESSAGES_LOADED = 6;
    private static final int MESSAGES_UPDATED = 7;
    private static final int MESSAGE_CONTENT_LOADED = 9;
    private static final int MESSAGE_LOADED = 10;
    private static final int LOGOUT_SUCCESS = 11;
    private static final int MESSAGES_READ_CHANGED = 12;
    private static final int MESSAGES_FOLDER_CHANGED = 13;
    private static final int MESSAGES_REMOVED = 14;
    private static final int PUSH_MAIL_RECEIVED = 15;
    private static final int FOLDER_NUMBER_CHANGED = 16;
    private static final int FOLDER_NUMBER_UPDATED = 17;
    private static final int ATTACHMENT_DOWNLOAD_COMPLETED = 18;
    private static final int ATTACHMENT_DOWNLOAD_CANCELED = 19;
    private static final int ATTACHMENT_DOWNLOAD_FAILED = 20;
    private static final int ATTACHMENTS_LOADED = 21;
    private static final int CONTACT_SYNC_COMPLETED = 22;
    private static final int CONTACT_SYNC_CANCELED = 23;
    private static final int CONTACT_SYNC_FAILED = 24;
    private static final int SERVER_ERROR = 25;
    private static final int UNKNOWN_ERROR = 26;
    private static final int ALL_ERROR = 27;
    private static final int MESSAGE_CONTENT_COMPLETED = 28;
    private static final int MESSAGE_CONTENT_FAILED = 29;
    private static final int NEXT_MESSAGE_GOT = 30;
    private static final int PREV_MESSAGE_GOT = 31;
    private static final int PREVIEW_LOADED = 32;
    private static final int PREVIEW_COMPLETED = 33;
    private static final int PREVIEW_FAILED = 34;
    private static final int ACCOUNTS_LOADED = 35;
    private static final int NAVIGATE_COMPLETED = 36;
    private static final int NAVIGATE_FAILED = 37;
    private static final int NEW_MAIL_RECEIVED = 38;
    private static final int MAIL_SENT_SUCCESS = 39;
    private static final int MAIL_SENT_FAILED = 40;
    private static final int MAILS_RESENT_SUCCESS = 41;
    private static final int CREATE_SYNC_POP_ACCOUNT_SUCCESS = 42;
    private static final int SEARCH_RESULTS_LOADED = 43;
    private static final int MESSAGES_UPDATED_IN_TMP = 44;
    private static final int POP_ACCOUNT_SYNC_FAILED = 45;
    private static final int POP_ACCOUNT_SYNC_SUCCESS = 46;

    /**
     * The operation code of all commands
     */
    public static final int LOGIN = 0x00000001;
    /**
     * An operation code travels with each Command, but Worker.run only writes it to the log. The
     * order of the queue, not the code, decides when a command runs.
     */
    public static final int LOGOUT = 0x00000002;
    public static final int RELOGIN = 0x00000004;
    public static final int LOAD_MESSAGES = 0x00000008;
    public static final int LIST_MESSAGES = 0x00000010;
    public static final int LOAD_FOLDERS = 0x00000020;
    public static final int LIST_FOLDERS_EXCEPT_POP_ACCOUNTS = 0x00000040;
    public static final int LOAD_CONTENTS = 0x00000080;
    public static final int LOAD_CONTACTS = 0x00000100;
    public static final int DOWNLOAD_ATTACHMENT = 0x00000200;
    public static final int PREVIEW_ATTACHMENT = 0x00100000;
    public static final int NAVIGATE_ATTACHMENT = 0x00100000;
    public static final int SEND_MAIL = 0x00000400;
    public static final int UPDATE_MESSAGES_STATES = 0x00000800;
    public static final int MOVE_MESSAGES_FOLDER = 0x00002000;
    public static final int MOVE_MESSAGE_FOLDER_IN_TMP = 0x20000000;
    public static final int DELETE_MESSAGES = 0x00001000;
    public static final int PUSH_MESSAGE = 0x00004000;
    public static final int GET_PREV_MAIL = 0x00008000;
    public static final int GET_NEXT_MAIL = 0x00010000;
    public static final int EXECUTE_OPERATION = 0x00040000;
    public static final int LIST_ACCOUNTS = 0x00020000;
    public static final int GOT_NEW_MAILS = 0x00080000;
    public static final int RESUME_PENDING_OPERATIONS = 0x00200000;
    public static final int RE_SEND_MAILS = 0x00400000;
    public static final int LIST_SYNC_POP_ACCOUNT = 0x00800000;
    public static final int LIST_FOLDERS_OF_POP_ACCOUNTS = 0x02000000;
    public static final int GOT_NEW_MAILS_OF_POP_ACCOUNT = 0x04000000;
    public static final int CREATE_SYNC_POP_ACCOUNT = 0x01000000;
    public static final int SEARCH_MESSAGES = 0x08000000;
    public static final int LIST_SEARCH_RESULTS = 0x10000000;
    /**
     * The listener of the operations like login/logout
     */
    private LinkedList<MailEventsListener> listeners = new LinkedList<MailEventsListener>();

	/**
	 * Synchronized so that two threads calling at once do not build two controllers, each with its
	 * own pair of worker threads. The first caller's context is the one that is kept.
	 */
	public static synchronized MailController getInstance(Context context) {
		if (instance == null){
			instance = new MailController(context);
		}

		return instance;
	}



	/**
	 * Both Worker constructors start their threads at once, so commands can be queued as soon as
	 * this returns.
	 */
	private MailController(Context context) {
        this.context = context;
        connector = new MailServerConnector(this.context);
        database = new MailDatabase(this.context);
        messageHandler = new MailControllerEventsHandler(context.getMainLooper());
        backgroundWorker = new Worker(BACKGROUND_WORKER);
        foregroundWorker = new Worker(FOREGROUND_WORKER);
	}

	/**
	 * Compares with equals through LinkedList.contains.
	 */
	public boolean haveListener(MailEventsListener listener) {
		return listeners.contains(listener);
	}

	/**
	 * The list accepts duplicates, so a listener that is added twice is called twice for every
	 * event.
	 */
	public void addListener(MailEventsListener listener) {
		listeners.add(listener);
	}

	/**
	 * LinkedList.remove drops only the first matching entry, so a listener added twice stays
	 * registered once.
	 */
	public void removeListener(MailEventsListener listener) {
		listeners.remove(listener);
	}

    /**
     * Queued on the background worker, so a push download does not wait behind foreground work
     * such as a long attachment download.
     */
    public void gotPushMail(Account account, String mailId) {
        GotPushMailExecutor executor = new GotPushMailExecutor(account, mailId);
        addCommandToBackground(PUSH_MESSAGE, executor);
    }

    /**
     * Refresh mode: every sync folder is asked for new mail, the lists are stored, and then a full
     * folder update follows; see syncAllNewMails.
     */
    public void gotAllNewMails(Account account) {
        addCommandToBackground(GOT_NEW_MAILS, new BaseExecutor(account) {

            public void run() {
                syncAllNewMails(account);
            }
        });
    }

	/**
	 * Same refresh as gotAllNewMails, but it ends with the folder update for pop accounts only.
	 */
	public void gotNewMailsOfPopAccount(Account account) {
		addCommandToBackground(GOT_NEW_MAILS_OF_POP_ACCOUNT, new BaseExecutor(account) {

			@Override
			public void run() {
				syncNewMailsOfPopAccount(account);
			}
		});
	}

	/**
	 * The outcome arrives on the main thread as loginSuccess or loginFailed.
	 */
	public void login(Account account) {
		LoginExecutor executor = new LoginExecutor(account);
        addCommandToForeground(LOGIN, executor);
	}

    /**
     * Only renews the cookie; unlike login it leaves folders, pop accounts and messages untouched.
     */
    public void relogin(Account account) {
        addCommandToForeground(RELOGIN, new BaseExecutor(account) {

            public void run() {
                syncRelogin(account);
            }
        });
    }

	/**
	 * Runs on the caller's thread and returns the database cursor directly, without a worker or an
	 * event.
	 */
	public Cursor loadFolders() {
		return database.listFolders();
	}

	public Cursor loadFolder(int folder) {
		return database.getFolder(folder);
	}

	/**
	 * Runs synchronously and deletes no rows; clearData adds the deletion. The default account is
	 * cleared before MailPushService.updateServiceState, so the push service already sees no
	 * account. The signature preference is reset to the default text, and no LOGOUT_SUCCESS event
	 * is posted.
	 */
	public void logout() {
        Log.d(TAG, "The user logout.");
        Account.clearDefault(context);
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        preference.edit().putString(context.getString(R.string.sign_setting_key), context.getString(R.string.default_sign)).commit();
        MailPushService.updateServiceState(context);
        MessageListActivity.cancelNewMailNotification(context);
	}

	/**
	 * logout runs first, so the push service and the notification are updated before the stored
	 * data is removed.
	 */
	public void clearData() {
		logout();
        Log.d(TAG, "Clear all data.");
		database.deleteAllData();
	}

    /**
     * True when the pop-account query gives at least one row; the cursor is closed before the
     * method returns.
     */
    public boolean hasSyncAccounts(Account account) {
        Cursor cursor = database.queryPopAccounts(account);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * The answer comes through accountsLoaded together with the prefix, so a listener can match
     * each cursor to the text it was asked for.
     */
    public void listAccounts(String prefix) {
		addCommandToForeground(LIST_ACCOUNTS, new ListAccountsExecutor(prefix));
	}

    /**
     * Local listing without pop-account folders; the result arrives as foldersLoaded.
     */
    public void listLocalFolders(Account account) {
        ListLocalFoldersExecutor executor = new ListLocalFoldersExecutor(account);
        addCommandToForeground(LIST_FOLDERS_EXCEPT_POP_ACCOUNTS, executor);
    }

	/**
	 * Local listing of pop-account folders only; it also arrives as foldersLoaded.
	 */
	public void listLocalFoldersOfPopAccounts(Account account) {
		addCommandToForeground(LIST_FOLDERS_OF_POP_ACCOUNTS, new BaseExecutor(account) {

			@Override
			public void run() {
				syncListLocalFoldersOfPopAccounts(account);
			}
		});
	}

	/**
	 * Goes to the server; see syncUpdateAllFolders. Listeners get foldersUpdated even when the
	 * server call fails.
	 */
	public void loadFolders(Account account) {
		LoadFoldersExecutor executor = new LoadFoldersExecutor(account);
        addCommandToForeground(LOAD_FOLDERS, executor);
	}

	/**
	 * Local only; the cursor arrives with messagesLoaded, and listing the sending box also queues
	 * a resend.
	 */
	public void listLocalMessages(Account account, int folderId) {
		ListLocalMessagesExecutor executor = new ListLocalMessagesExecutor(account, folderId);
        addCommandToForeground(LIST_MESSAGES, executor);
	}

    /**
     * Reads the temp search-result table that searchMessages fills.
     */
    public void listLocalSearchResult(Account account) {
        Log.d(TAG, "listLocalSearchResult");
        ListLocalSearchResultExecutor executor = new ListLocalSearchResultExecutor(account);
        addCommandToForeground(LIST_SEARCH_RESULTS, executor);
    }

    /**
     * start and the last shown message page through the folder. A null lastMessage passes a null
     * id and date, as for the first page.
     */
    public void loadMessages(Account account, int folderId, int start, Message lastMessage) {
		LoadMessagesExecutor executor = new LoadMessagesExecutor(account, folderId, start,
                lastMessage == null ? null : lastMessage.getMailId(),
                lastMessage == null ? null : lastMessage.getDate());
        addCommandToForeground(LOAD_MESSAGES, executor);
	}

    /**
     * start 0 begins a new search and empties the temp table first. Any other start adds the next
     * page to the existing results.
     */
    public void searchMessages(Account account, String keywords, int[] folderIds, int start) {
        SearchMessagesExecutor executor = new SearchMessagesExecutor(account, keywords, folderIds, start);
        addCommandToForeground(SEARCH_MESSAGES, executor);
    }

    /**
     * Returns null, not an empty array, when there are no folder ids. Example: three rows with ids
     * 1, 3 and 5 give {1, 3, 5}, in cursor order.
     */
    public int[] getFolderIds(Account account) {

        Cursor cursor = database.getAllFolderIds();
        if (cursor.getCount() > 0) {
            int[] folder_ids = new int[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                folder_ids[index++] = cursor.getInt(0);
            }
            cursor.close();
            return folder_ids;
        }
        cursor.close();
        return null;
    }

    /**
     * Reads the main mail table; the three-argument form with true reads the search-result copy
     * instead.
     */
    public void loadMessageContent(Account account, String mailId) {
		loadMessageContent(account, mailId, false);
	}
	
	public void loadMessageContent(Account account, String mailId, boolean fromSearchResults) {
		LoadMessageContentsExecutor executor = new LoadMessageContentsExecutor(account, mailId, fromSearchResults);
        addCommandToForeground(LOAD_CONTENTS, executor);
	}

	/**
	 * The outcome comes as contactsSyncCompleted or contactsSyncFailed.
	 */
	public void loadContacts(Account account) {
		addCommandToForeground(LOAD_CONTACTS, new BaseExecutor(account) {

			public void run() {
				syncLoadContacts(account);
			}
		});
	}

	/**
	 * file is the final path. The data first goes to a temp file and is renamed only when it is
	 * complete, so a cancelled download can resume later.
	 */
	public void downloadAttachment(Account account, String mailId, int index, String file) {
		addCommandToForeground(DOWNLOAD_ATTACHMENT, new DownloadAttachmentExecutor(account, mailId, index, file));
	}

	/**
	 * The preview text is fetched from the server and reported through events; nothing is stored.
	 */
	public void previewAttachment(Account account, String mailId, int index) {
		addCommandToForeground(PREVIEW_ATTACHMENT, new PreviewAttachmentExecutor(account, mailId, index));
	}

    public void navigateAttachment(Account account, String url) {
        addCommandToForeground(NAVIGATE_ATTACHMENT, new NavigateAttachmentExecutor(account, url));
    }

	/**
	 * From the trash, messages go to the inbox. From a local folder, they are removed outright.
	 * From any other folder, they go to the trash.
	 */
	public void tryToDeleteMessages(Account account, String[] mailIds, int folder) {
		// Trash is tested before the local-folder check, so a trash folder always takes the inbox
		// branch, whatever isLocalFolder says of it.
		if (Folder.isTrashFolder(folder)) {
			changeMessagesFolder(account, mailIds, folder, Folder.INBOX_TYPE);
		} else if (Folder.isLocalFolder(folder)) {
			deleteMessages(account, mailIds, folder);
		} else {
			changeMessagesFolder(account, mailIds, folder, Folder.TRASH_TYPE);
		}
	}

    /**
     * Trash and local folders delete outright. Any other folder moves the messages to rubbish.
     */
    public void tryToMoveToRubbish(Account account, String[] mailIds, int folder) {
		if (Folder.isTrashFolder(folder) || Folder.isLocalFolder(folder)) {
			deleteMessages(account, mailIds, folder);
		} else {
			changeMessagesFolder(account, mailIds, folder, Folder.RUBBISH_TYPE);
		}
	}

    /**
     * Deletes local rows only; syncDeleteLocalMessages queues no server operation.
     */
    public void deleteMessages(Account account, String[] tags, int sourceFolder) {
        addCommandToForeground(DELETE_MESSAGES, new DeleteMessagesExecutor(account, tags, sourceFolder));
    }

    /**
     * Local rows and folder counts change first; then the matching read or unread operation is
     * queued for the server in the background.
     */
    public void updateMessagesState(Account account, String[] tags, int folderId, boolean isRead) {
        addCommandToForeground(UPDATE_MESSAGES_STATES, new UpdateMessagesStateExecutor(account, tags, folderId, isRead));
    }

    /**
     * Touches only the temp search-result copy; folder counts and the server are left alone.
     */
    public void updateMessagesStateOfSearchResult(Account account, String tags, int folderId, boolean isRead) {
        addCommandToForeground(UPDATE_MESSAGES_STATES, new UpdateMessagesStateInTmpExecutor(account, tags, folderId, isRead));
    }

    /**
     * Counts, temp copies and the server operation are handled in syncChangeMessageFolder.
     */
    public void changeMessagesFolder(Account account, String[] mailIds, int sourceFolder, int targetFolder) {
        addCommandToForeground(MOVE_MESSAGES_FOLDER, new ChangeMessagesFolderExecutor(account, mailIds, sourceFolder, targetFolder));
    }

    /**
     * Changes the temp search-result row only and reports it through messageUpdatedInTmp.
     */
    public void changeMessageFolderOfSearchResult(Account account, String mailId, int targetFolder) {
        addCommandToForeground(MOVE_MESSAGE_FOLDER_IN_TMP, new ChangeMessageFolderInTmpExecutor(account, mailId, targetFolder));
    }

	/**
	 * Background job. A failed call other than a server logic error is stored, and
	 * tryToResumePendingOperations replays it later.
	 */
	public void executeOperations(Account account, String op, String[] mailIds, int folderId) {
        addCommandToBackground(EXECUTE_OPERATION, new ExecuteOperationsExecutor(account, op, mailIds, folderId));
	}

    /**
     * Saves the message in whatever folder it already has; only the sending box leads on to a
     * send.
     */
    public void saveMessage(Account account, Message message, MessageContent content) {
		addCommandToBackground(SEND_MAIL, new SaveAndSendMessageExecutor(account, message, content));
	}

    /**
     * Only messages saved in the sending box are sent by syncSaveAndSyncMail. Any other folder id
     * just saves the message.
     */
    public void sendMessage(Account account, Message message, MessageContent content) {
		message.setFolderId(Folder.SENDING_BOX_TYPE);
		saveMessage(account, message, content);
	}

	public void getNextMail(Account account, String mailId) {
		getNextMail(account, mailId, false);
	}
	
	/**
	 * The reply arrives as nextMessageGot(mailId, nearId); inSearchResults selects the temp table.
	 */
	public void getNextMail(Account account, String mailId, boolean inSearchResults) {
		addCommandToForeground(GET_NEXT_MAIL, new NextMailExecutor(account, mailId, inSearchResults));
	}

	public void getPrevMail(Account account, String mailId) {
		getPrevMail(account, mailId, false);
	}
	
	/**
	 * The reply arrives as prevMessageGot(mailId, nearId).
	 */
	public void getPrevMail(Account account, String mailId, boolean inSearchResults) {
		addCommandToForeground(GET_PREV_MAIL, new PrevMailExecutor(account, mailId, inSearchResults));
	}

	/**
	 * Retries every mail left in the sending box, in cursor order, and stops at the first failure.
	 */
	public void tryToSendingMails(Account account) {
		addCommandToBackground(RE_SEND_MAILS, new BaseExecutor(account) {

			public void run() {
				syncTryToSendAllMails(account);
			}
		});
	}

	/**
	 * Replays stored server operations; see syncResumeOperations.
	 */
	public void tryToResumePendingOperations(Account account) {
		addCommandToBackground(RESUME_PENDING_OPERATIONS, new BaseExecutor(account) {

			public void run() {
				syncResumeOperations(account);
			}
		});
	}

	public void listSyncPopAccount(Account account) {
		addCommandToBackground(LIST_SYNC_POP_ACCOUNT, new ListSyncPopAccountExecutor(account));
	}

	/**
	 * The password and server details go only to the connector; the store receives the account
	 * list the connector returns.
	 */
	public void createSyncPopAccount(Account account, String username, String password, String server, String port) {
		addCommandToForeground(CREATE_SYNC_POP_ACCOUNT, new CreateSyncPopAccountExecutor(
				account, username, password, server, port));
	}

    /**
     * Interrupts the foreground thread and raises its cancel flag. Commands still in the queue
     * stay there and will run. Only a command that checks foregroundCommandWasCanceled, such as
     * the attachment download loop, or one that blocks interruptibly, stops early.
     */
    public void cancelForegroundCommands() {
        foregroundWorker.cancel();
    }
	
	/**
	 * Read by the running foreground command; the worker clears the flag when each command ends.
	 */
	public boolean foregroundCommandWasCanceled() {
		return foregroundWorker.wasCanceled();
	}

	/**
	 * Commands on one worker run one at a time, in the order they were added.
	 */
	public void addCommandToBackground(int operation, Runnable executor) {
		backgroundWorker.addCommand(operation, executor);
	}

	public void addCommandToForeground(int operation, Runnable executor) {
		foregroundWorker.addCommand(operation, executor);
	}

	/**
	 * True while the foreground worker is running a command or still has more queued.
	 */
	public boolean hasForegroundCommands() {
		return !foregroundWorker.isWaiting();
	}

	/**
	 * The worker to work in background
	 */
	private class Worker implements Runnable {
		/**
		 * Starts true, so a freshly built worker counts as busy until its thread first reaches the
		 * queue.
		 */
		private boolean isOnWorking = true;
		/**
		 * Volatile because the main thread sets it and the worker thread reads it while a command
		 * runs.
		 */
		private volatile boolean isCanceled = false;
		/**
		 * Unbounded, so add never blocks, and callers on the main thread return at once.
		 */
		private BlockingQueue<Command> commands = new LinkedBlockingQueue<Command>();
		private final String name;
		private Thread thread;

		public Worker(String name) {
			this.name = name;
			// run() loops forever, so this thread lives as long as the process runs it.
			thread = new Thread(this);
			thread.start();
		}

		public void addCommand(final int operation, final Runnable executor) {
			Command command = new Command();
			command.operation = operation;
			command.executor = executor;
			commands.add(command);
		}

		/**
		 * Interrupts first, then raises the flag. If the thread is idle in take(), the interrupt
		 * wakes it, the catch logs the cancel, and the loop goes back to the queue.
		 */
		public void cancel() {
			thread.interrupt();
			setCanceled(true);
		}

		public boolean wasCanceled() {
			return isCanceled;
		}
		
		private void setCanceled(boolean isCanceled) {
			// Locks on the thread object around the write; since the field is also volatile,
			// readers see the change without taking the lock.
			synchronized (thread) {
				this.isCanceled = isCanceled;
			}
		}

		public void run() {
			// Both workers run at background priority, below the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                try {
                    // isOnWorking is true whenever commands are still queued, so isWaiting is true
                    // only while the queue is empty and the thread is about to block in take().
                    isOnWorking = !commands.isEmpty();
                    Command command = commands.take();
                    isOnWorking = true;
                    Log.v(TAG, "Execute the command, " + command.operation + " in worker " + name);
                    // Runs on this worker's thread. Any exception the command lets escape is
                    // caught below, so one bad command does not stop the loop.
                    command.executor.run();
                } catch (InterruptedException e) {
                    Log.d(TAG, "The command was canceled in worker " + name);
                } catch (Exception e) {
                    // Escaped exceptions become the same error events as handled failures.
                    Log.d(TAG, "Excute a wrong command : " + e.toString() + " in worker " + name);
                    syncHandleException(e);
                } finally {
					// Clears the cancel flag after every command, so a cancel reaches at most the
					// command that was running when it was made.
					setCanceled(false);
				}
            }
        }

		public boolean isWaiting() {
			return !isOnWorking;
		}
	};

	/**
	 * A queue entry that pairs the executor with its operation code; the code is only logged.
	 */
	private static class Command {
		public Runnable executor;
		public int operation;
	}

    /**
     * Holds the account for run(); the anonymous subclasses in the public request methods read it
     * from here.
     */
    private abstract class BaseExecutor implements Runnable {

        Account account;

        public BaseExecutor(Account account) {
            super();
            this.account = account;
        }
    }

    private class LoginExecutor extends BaseExecutor {

        public LoginExecutor(Account account) {
            super(account);
        }

        public void run() {
            syncLogin(account);
        }
    }

    private class LoadFoldersExecutor extends BaseExecutor {

        public LoadFoldersExecutor(Account account) {
            super(account);
        }

        public void run() {
            syncUpdateAllFolders(account);
        }
    }

    private class ListLocalMessagesExecutor extends BaseExecutor {

        private int folderId;

        public ListLocalMessagesExecutor(Account account, int folderId) {
            super(account);
            this.folderId = folderId;
        }

        public void run() {
            syncListLocalMessages(account, folderId);
        }
    }

    private class ListLocalSearchResultExecutor extends BaseExecutor {

        public ListLocalSearchResultExecutor(Account account) {
            super(account);
        }

        public void run() {
            syncListLocalSearchResults(account);
        }
    }

    private class LoadMessagesExecutor extends BaseExecutor {

        private int folderId;
        private int start;
        private String lastMailId;
        private Time lastMailDate;

        public LoadMessagesExecutor(Account account, int folderId, int start, String lastMailId, Time lastMailDate) {
            super(account);
            this.folderId = folderId;
            this.start = start;
            this.lastMailId = lastMailId;
            this.lastMailDate = lastMailDate;
        }

        public void run() {
            syncLoadMessages(account, folderId, start, lastMailId, lastMailDate);
        }
    }

    private class SearchMessagesExecutor extends BaseExecutor {

        private int[] folderIds;
        private int start;
        private String keywords;

        public SearchMessagesExecutor(Account account, String keywords,
                int[] folderIds, int start) {
            super(account);
            this.folderIds = folderIds;
            this.start = start;
            this.keywords = keywords;
        }

        public void run() {
            syncSearchMessages(account, keywords, folderIds, start);
        }
    }

    private class LoadMessageContentsExecutor extends BaseExecutor {

        private String mailId;
        private boolean fromSearchResults;

        public LoadMessageContentsExecutor(Account account, String mailId, boolean fromSearchResults) {
            super(account);
            this.mailId = mailId;
            this.fromSearchResults = fromSearchResults;
        }

        public void run() {
            syncLoadMessageContents(account, mailId, fromSearchResults);
        }
    }

    /**
     * Not a BaseExecutor, because the account list needs only the typed prefix.
     */
    private class ListAccountsExecutor implements Runnable {

        private String prefix;

        public ListAccountsExecutor(String prefix) {
            super();
            this.prefix = prefix;
        }

        public void run() {
            syncListAccounts(this.prefix);
        }
    }

    private class ListLocalFoldersExecutor extends BaseExecutor {

        public ListLocalFoldersExecutor(Account account) {
            super(account);
        }

        public void run() {
            syncListLocalFolders(account);
        }
    }

    private class DownloadAttachmentExecutor extends BaseExecutor {

        private String mailId;
        private int attachmentId;
        private String filePath;

        public DownloadAttachmentExecutor(Account account, String mailId, int attachmentId, String filePath) {
            super(account);
            this.mailId = mailId;
            this.attachmentId = attachmentId;
            this.filePath = filePath;
        }

        public void run() {
            syncDownloadAttachment(account, mailId, attachmentId, filePath);
        }
    }

    private class PreviewAttachmentExecutor extends BaseExecutor {

        private String mailId;
        private int attachmentId;

        public PreviewAttachmentExecutor(Account account, String mailId, int attachmentId) {
            super(account);
            this.mailId = mailId;
            this.attachmentId = attachmentId;
        }

        public void run() {
            syncPreviewAttachment(account, mailId, attachmentId);
        }
    }

    private class NavigateAttachmentExecutor extends BaseExecutor {

        private String attachmentUrl;

        public NavigateAttachmentExecutor(Account account, String attachmentUrl) {
            super(account);
            this.attachmentUrl = attachmentUrl;
        }

        public void run() {
            syncNavigateAttachment(account, attachmentUrl);
        }
    }

    private class DeleteMessagesExecutor extends BaseExecutor {

        private String[] mails;
        private int folderId;

        public DeleteMessagesExecutor(Account account, String[] mails, int folderId) {
            super(account);
            this.mails = mails;
            this.folderId = folderId;
        }

        public void run() {
            syncDeleteLocalMessages(account, mails, folderId);
        }
    }

    private class UpdateMessagesStateExecutor extends BaseExecutor {

        private String[] mails;
        private boolean isRead;
        private int folderId;

        public UpdateMessagesStateExecutor(Account account, String[] mails, int folderId, boolean isRead) {
            super(account);
            this.mails = mails;
            this.isRead = isRead;
            this.folderId = folderId;
        }

        public void run() {
            syncChangeMessageReaded(account, mails, folderId, isRead);
        }
    }
    
    private class UpdateMessagesStateInTmpExecutor extends BaseExecutor {

        private String mailId;
        private boolean isRead;
        private int folderId;

        public UpdateMessagesStateInTmpExecutor(Account account, String mailId, int folderId,
                boolean isRead) {
            super(account);
            this.mailId = mailId;
            this.folderId = folderId;
            this.isRead = isRead;
        }

        public void run() {
            syncChangeMessageReadedInTmp(account, mailId, folderId, isRead);
        }
    }

    private class ChangeMessagesFolderExecutor extends BaseExecutor {

        private String[] mails;
        private int sourceFolder;
        private int targetFolder;

        public ChangeMessagesFolderExecutor(Account account, String[] mails,
                int sourceFolder, int targetFolder) {
            super(account);
            this.mails = mails;
            this.sourceFolder = sourceFolder;
            this.targetFolder = targetFolder;
        }

        public void run() {
            syncChangeMessageFolder(account, mails, sourceFolder, targetFolder);
        }
    }
    
    private class ChangeMessageFolderInTmpExecutor extends BaseExecutor {

        private String mailId;
        private int targetFolder;

        public ChangeMessageFolderInTmpExecutor(Account account, String mailId, int targetFolder) {
            super(account);
            this.mailId = mailId;
            this.targetFolder = targetFolder;
        }

        public void run() {
            syncChangeMessageFolderInTmp(account, mailId, targetFolder);
        }
    }

    private class NextMailExecutor extends BaseExecutor {

        private String currentMailId;
        private boolean inSearchResults;

        public NextMailExecutor(Account account, String currentMailId, boolean inSearchResults) {
            super(account);
            this.currentMailId = currentMailId;
            this.inSearchResults = inSearchResults;
        }

        public void run() {
            syncLoadNextMail(account, currentMailId, inSearchResults);
        }
    }

    private class PrevMailExecutor extends BaseExecutor {

        private String currentMailId;
        private boolean inSearchResults;

        public PrevMailExecutor(Account account, String currentMailId, boolean inSearchResults) {
            super(account);
            this.currentMailId = currentMailId;
            this.inSearchResults = inSearchResults;
        }

        public void run() {
            syncLoadPrevMail(account, currentMailId, inSearchResults);
        }
    }

    private class ExecuteOperationsExecutor extends BaseExecutor {

        private String operation;
        private String[] mailIds;
        private int folderId;

        public ExecuteOperationsExecutor(Account account, String operation, String[] mailIds, int folderId) {
            super(account);
            this.operation = operation;
            this.mailIds = mailIds;
            this.folderId = folderId;
        }

        public void run() {
            syncExecuteOperations(account, operation, mailIds, folderId);
        }
    }

    private class SaveAndSendMessageExecutor extends BaseExecutor {

        private Message message;
        private MessageContent content;

        public SaveAndSendMessageExecutor(Account account, Message message, MessageContent content) {
            super(account);
            this.message = message;
            this.content = content;
        }

        public void run() {
            syncSaveAndSyncMail(account, message, content);
        }
    }

    private class GotPushMailExecutor extends BaseExecutor {

        private String mailId;


        public GotPushMailExecutor(Account account, String mailId) {
            super(account);
            this.mailId = mailId;
        }

        public void run() {
            syncDownloadPushMail(account, mailId);
        }
    }

    private class ListSyncPopAccountExecutor extends BaseExecutor {

        public ListSyncPopAccountExecutor(Account account) {
            super(account);
        }

        public void run() {
            syncListPopAccount(account);
        }
    }

	private class CreateSyncPopAccountExecutor extends BaseExecutor {

		private String username;
		private String password;
		private String server;
		private String port;

		public CreateSyncPopAccountExecutor(Account account, String username, String password, String server,
				String port) {
			super(account);
			this.username = username;
			this.password = password;
			this.server = server;
			this.port = port;
		}

		public void run() {
			syncCreatePopAccount(account, username, password, server, port);
		}
	}

    /**
     * Carries either a content page or an attachment preview in Message.obj; previews always set
     * hasImage to false.
     */
    private static class Content {
        public String mailId;
        public int index;
        public String content;
        public boolean hasImage;

        public Content(String mailId, int index, String content, boolean hasImage) {
            super();
            this.mailId = mailId;
            this.index = index;
            this.content = content;
            this.hasImage = hasImage;
        }
    }

    /**
     * Carried in Message.obj: the current and nearby mail ids for next and previous, or the url
     * and the fetched page for navigation.
     */
    private static class MailPair {
        public String current;
        public String near;

        public MailPair(String current, String near) {
            super();
            this.current = current;
            this.near = near;
        }
    }

    /**
     * Keeps the prefix together with its cursor, so listeners can tell which query a result
     * answers.
     */
    private static class AccountSuggest {
        public String prefix;
        public Cursor accounts;

        public AccountSuggest(String prefix, Cursor accounts) {
            super();
            this.prefix = prefix;
            this.accounts = accounts;
        }
    }

    /**
     * Order matters. Folders and pop accounts are wiped before the account is written, because
     * syncTryToCreateAccount rebuilds the local folders. The inbox id list is read before the
     * request and sent with it. A MailServerException reports only loginFailed with the server's
     * code. Any other failure reports code 0 and also goes through syncHandleException.
     */
    private void syncLogin(Account account) {
        try {
            // create/update account
            database.deleteFolders();
			database.deletePopAccounts();
            syncTryToCreateAccount(account);
            // load folders list and mails of inbox
			String known = syncLoadKnown(account.id, Folder.INBOX_TYPE);
            MailServerMessage message = connector.login(account.address, account.getPasswordInMd5(), known);
            // The session cookie from the reply is stored on the caller's Account object.
            account.cookie = message.account.cookie;
            syncUpdateFolders(message.folders);
            syncUpdateMessages(message.getFirstMessageList(), account.id);
			// This call has its own try, so a pop-account failure posts its own events but does
			// not turn the login into a failure.
			syncListPopAccount(account);
            // Posts LOGIN_SUCCESS; the handler saves the account as default before it calls the
            // listeners.
            loginSuccess(account);
        } catch (MailServerConnector.MailServerException e) {
            loginFailed(account, e.errorCode);
        } catch (Exception ex) {
            loginFailed(account, 0);
            syncHandleException(ex);
        }
    }

    private void syncRelogin(Account account) {
        try {
            MailServerMessage message = connector.relogin(account.address, account.getPasswordInMd5());
            account.cookie = message.account.cookie;
			loginSuccess(account);
 		} catch (Exception ex) {
            // Every failure, whatever its kind, reports error code 0.
            loginFailed(account, 0);
            syncHandleException(ex);
        }
	}

    /**
     * An id below 0 marks an account that is not stored yet. After the insert, its id is read back
     * by address. Both paths create the local folders again, as the login has just cleared the
     * folders, and recount them.
     */
    private boolean syncTryToCreateAccount(Account account) {
        boolean isNew;
        if (account.id < 0) {
            // The new account, create it
            Log.d(TAG, "Create new account...");
            database.createAccount(account);
            account.id = database.getAccountId(account.address);
            isNew = true;
            syncCreateLocalFolders();
            syncUpdateLocalFolders(account.id);
        } else {
            // The old account, update it
            Log.d(TAG, "Update the old account...");
            database.updateAccount(account);
            isNew = false;
            syncCreateLocalFolders();
            syncUpdateLocalFolders(account.id);
        }
        return isNew;
    }

    /**
     * The cursor is passed on open, together with its prefix.
     */
    private void syncListAccounts(String prefix) {
		Cursor cursor = database.listAccounts(prefix);
        accountsLoaded(prefix, cursor);
	}

    /**
     * Reported as foldersLoaded, while server refreshes report foldersUpdated.
     */
    private void syncListLocalFolders(Account account) {
        Cursor cursor = database.listFoldersExceptPopAccounts();
        foldersLoaded(cursor);
    }

	private void syncListLocalFoldersOfPopAccounts(Account account) {
		Cursor cursor = database.listFoldersOfPopAccounts();
		foldersLoaded(cursor);
	}

    /**
     * The pop-account list is fetched first, then the server folders. Local folders are written
     * back after the server list and then recounted. The folder cursor is read after the try, so
     * listeners get foldersUpdated with whatever is stored, even when a call fails.
     */
    private void syncUpdateAllFolders(Account account) {
        try {
			syncListPopAccount(account);
            MailServerMessage message = connector.listFolder(account);
            database.updateAllFolders(account, message.folders);
            // Written with zero counts here; the next line sets the real numbers.
            syncCreateLocalFolders();
            syncUpdateLocalFolders(account.id);
        } catch (Exception ex) {
            syncHandleException(ex);
        }
        Cursor cursor = database.listFolders();
        foldersUpdated(cursor);
    }

	/**
	 * Same as syncUpdateAllFolders, but without the pop-account list, and it reports only the
	 * pop-account folders.
	 */
	private void syncUpdateFoldersOfPopAccounts(Account account) {
		try {
			MailServerMessage message = connector.listFolder(account);
			database.updateAllFolders(account, message.folders);
			syncCreateLocalFolders();
			syncUpdateLocalFolders(account.id);
		} catch (Exception ex) {
			syncHandleException(ex);
		}
		Cursor cursor = database.listFoldersOfPopAccounts();
		foldersUpdated(cursor);
	}

	/**
	 * Used after a server operation. Only the sync folders from the reply are written, one by one,
	 * and no folder cursor is reported; listeners hear of each folder through folderUpdated.
	 */
	private void syncUpdateFoldersViaWeb(Account account) {
		try {
			syncListPopAccount(account);
			MailServerMessage message = connector.listFolder(account);
			syncUpdateFolders(message.folders);
		} catch (Exception ex) {
			syncHandleException(ex);
		}
	}

    /**
     * Each local folder is written with counts of zero; callers follow with syncUpdateLocalFolders
     * to set the real numbers.
     */
    private void syncCreateLocalFolders() {
        syncCreateLocalFolder(Folder.SENDING_BOX_TYPE, context.getString(R.string.sending_box));
        syncCreateLocalFolder(Folder.DRAFT_TYPE, context.getString(R.string.draft_box));
        syncCreateLocalFolder(Folder.SENT_TYPE, context.getString(R.string.sent_box));
        syncCreateLocalFolder(Folder.TRASH_TYPE, context.getString(R.string.trash_box));
    }

    private void syncCreateLocalFolder(int folderId, String name) {
        // Ids that isLocalFolder rejects are skipped, so nothing is written for them.
        if(Folder.isLocalFolder(folderId)) {
            Log.d(TAG, "The folder " + name + " contain mails " + 0);
			database.replaceFolder(folderId, name, 0, 0);
        }
    }

    /**
     * Recounts the four local folders from the stored message rows of this account.
     */
    private void syncUpdateLocalFolders(int account) {
        // update local really quickly
        syncUpdateLocalFolder(account, Folder.SENDING_BOX_TYPE);
        syncUpdateLocalFolder(account, Folder.SENT_TYPE);
        syncUpdateLocalFolder(account, Folder.DRAFT_TYPE);
        syncUpdateLocalFolder(account, Folder.TRASH_TYPE);
    }

    /**
     * Unread and total are both set to the row count. For example, 4 drafts give unread 4 and
     * total 4, and listeners receive these absolute numbers through folderUpdated.
     */
    private void syncUpdateLocalFolder(int account, int folder) {
        if(Folder.isLocalFolder(folder)) {
			int number = database.getMessageNumber(folder, account);
			database.updateFolder(folder, number, number);
			folderUpdated(folder, number, number);
		}
	}

    /**
     * A null or empty list does nothing, and folders that are not sync folders are skipped.
     */
    private void syncUpdateFolders(LinkedList<Folder> folders) {
        if(folders != null && folders.size() > 0) {
            for(Folder folder : folders) {
                if(folder.isSyncFolder()) {
                    syncUpdateFolder(folder);
                }
            }
        }
    }

    private void syncUpdateFolder(Folder folder) {
        // A folder without a name carries only counts, so only its numbers change; a folder with a
        // name replaces the whole row.
        if(folder.getName() == null) {
            database.updateFolder(folder.getId(), folder.numberOfUnread(), folder.totalNumber());
        } else {
            database.replaceFolder(folder);
        }
        // Absolute numbers, unlike the deltas sent by syncChangeFolderNumbers.
        folderUpdated(folder.getId(), folder.numberOfUnread(), folder.totalNumber());
    }

    /**
     * Listing the sending box also queues a background attempt to send its mails.
     */
    private void syncListLocalMessages(Account account, int folderId) {
        // The cursor is handed on open to the listeners through messagesLoaded.
        Cursor cursor = database.listMessages(account.id, folderId);
        messagesLoaded(folderId, cursor);

        // The resend is queued on the background worker, so it does not hold up the foreground
        // queue.
        if(folderId == Folder.SENDING_BOX_TYPE) {
            tryToSendingMails(account);
        }
    }
    
    private void syncListLocalSearchResults(Account account) {
        Cursor cursor = database.listMessagesOfSearchResults(account.id);
        searchResultLoaded(cursor);
    }

    /**
     * A failure is only reported and nothing is written. On success the returned messages are
     * stored, and the folder counts from the reply replace the stored ones.
     */
    private void syncLoadMessages(Account account, int folderId, int start, String lastMailId, Time lastMailDate) {
        try {
            Log.d(TAG, "Start load message in folder " + folderId + ", start at " + start);
			// The ids already stored in this folder, each followed by ';', sent along with the
			// request.
			String known = syncLoadKnown(account.id, folderId);
			MailServerMessage response = connector.listMessages(account, folderId, known, start, lastMailId, lastMailDate);
            Log.d(TAG, "Load messages finished");
            syncUpdateMessages(response.getFirstMessageList(), account.id);
        } catch (Exception e) {
            Log.d(TAG, "load message list failed, " + e.toString());
            syncHandleException(e);
        }
    }

    /**
     * Casts to DefaultMessageList, so any other MessageList type throws ClassCastException. Each
     * message takes the list's folder id before it is written. MESSAGES_UPDATED is posted before
     * the folder counts, which go out as folderUpdated.
     */
    private void syncUpdateMessages(MessageList messageList, int account) {
        if(messageList != null) {
            Folder folder = messageList.getFolder();
            LinkedList<Message> messages = ((DefaultMessageList) messageList).getMessageList();
            for(Message item : messages) {
                item.setFolderId(folder.getId());
                database.changeMessage(item, account, MailDatabase.TABLE_MAILS);
            }
            messagesUpdated();
            syncUpdateFolder(messageList.getFolder());
        }
    }
    
    private void syncSearchMessages(Account account, String keywords, int[] folderIds, int start) {
        try {
            // A new search, start 0, empties the temp table so its results replace the old ones;
            // later pages are added to it.
            if(start == 0) {
                database.deleteMessagesInTmp();
            }
            Log.d(TAG, "Start search" + keywords + " in folder " + folderIds.toString() + ", start at " + start);
            MailServerMessage response = connector.search(account, keywords, folderIds, start);
            Log.d(TAG, "search messages finished");
            // Stores the page and queues listLocalSearchResult on this same foreground worker.
            // That command runs after this one ends, so the MESSAGES_UPDATED posted next arrives
            // before the search cursor.
            syncUpdateSearchResults(response.getFirstMessageList(), account);
            messagesUpdated();
        } catch (Exception e) {
            Log.d(TAG, "load message list failed, " + e.toString());
            syncHandleException(e);
        }
    }

    /**
     * Writes to the temp search table, not the mail table, and keeps each message's own folder id.
     * The listing is queued even when messageList is null.
     */
    private void syncUpdateSearchResults(MessageList messageList, Account account) {
        if(messageList != null) {
            LinkedList<Message> messages = ((DefaultMessageList) messageList).getMessageList();
            for(Message item : messages) {
                database.changeMessage(item, account.id, MailDatabase.TABLE_TEMP_SEARCH_RESULTS);
            }
        }
        listLocalSearchResult(account);
    }

    /**
     * The unread count is taken before the rows are deleted, because afterwards they are gone. For
     * example, 3 mails with 1 unread change the folder by -1 unread and -3 total. Nothing goes to
     * the server.
     */
    private void syncDeleteLocalMessages(Account account, String[] mailIds, int folder) {
        int unread = database.getUnreadNumberInMails(mailIds);
        for (String tag : mailIds) {
            database.deleteMessage(tag);
        }

        int delta = mailIds.length;
        syncChangeFolderNumbers(folder, 0-unread, 0-delta);
        messagesRemoved(mailIds);
    }

    /**
     * Unread mails among the tags are counted before they change. Marking read lowers the folder's
     * unread count by that number; marking unread raises it by the mails that were read. For
     * example, 5 tags with 2 unread give -2 when marked read, or 5 - 2 = +3 when marked unread.
     * The server operation is queued last, with folder -1.
     */
    private void syncChangeMessageReaded(Account account, String[] tags, int folderId, boolean isRead) {
        int unread = database.getUnreadNumberInMails(tags);
        for(String tag : tags) {
            database.changeMessage(tag, isRead, MailDatabase.TABLE_MAILS);
        }

        int delta = unread;
        if(isRead) {
            delta = 0 - delta;
        } else {
            delta = tags.length - delta;
        }
        syncChangeFolderNumbers(folderId, delta, 0);
        messagesReadChanged(tags, isRead);
        executeOperations(account, isRead ? "read" : "unread", tags, -1);
    }
    
    /**
     * Only the temp copy changes: no counts and no server call.
     */
    private void syncChangeMessageReadedInTmp(Account account, String tags, int folderId, boolean isRead) {
        database.changeMessage(tags, isRead, MailDatabase.TABLE_TEMP_SEARCH_RESULTS);
        
        messageUpdatedInTmp(tags);
    }

    /**
     * Unread is counted before the move. Both folders change by the same amounts in opposite
     * directions; for example, 4 mails with 1 unread give the source -1 and -4 and the target +1
     * and +4.
     */
    private void syncChangeMessageFolder(Account account, String[] tags, int sourceFolder, int targetFolder) {
        int unread = database.getUnreadNumberInMails(tags);
        for(String tag : tags) {
            database.changeMessageFolder(tag, targetFolder, MailDatabase.TABLE_MAILS);
            // A mail for which getFolderIdByMailId finds a row also has its temp search-result
            // copy moved and reported.
            if (getFolderIdByMailId(account, tag) != -1) {
                syncChangeMessageFolderInTmp(account, tag, targetFolder);
            }
        }
        syncChangeFolderNumbers(sourceFolder, 0 - unread, 0 - tags.length);
        syncChangeFolderNumbers(targetFolder, unread, tags.length);
        messagesMovedToFolder(tags, targetFolder);
        // Trash is tested first. A trash target queues a server delete, and any other non-local
        // target queues a server move. A local target reached from the sending box or drafts makes
        // no server call but recounts the drafts.
        if(Folder.isTrashFolder(targetFolder)) {
            executeOperations(account, "delete", tags, targetFolder);
        } else if (!Folder.isLocalFolder(targetFolder)) {
            executeOperations(account, "move", tags, targetFolder);
        } else if (sourceFolder == Folder.SENDING_BOX_TYPE || sourceFolder == Folder.DRAFT_TYPE) {
            syncUpdateLocalFolder(account.id, Folder.DRAFT_TYPE);
        }
    }
    
    private void syncChangeMessageFolderInTmp(Account account, String tag, int targetFolder) {
        database.changeMessageFolder(tag, targetFolder, MailDatabase.TABLE_TEMP_SEARCH_RESULTS);
        messageUpdatedInTmp(tag);
    }

    /**
     * Applies deltas, not absolute numbers, and reports the same deltas through
     * folderNumberChanged.
     */
    private void syncChangeFolderNumbers(int folderId, int unread, int total) {
        database.changeFolderNumbers(folderId, unread, total);
        folderNumberChanged(folderId, unread, total);
    }

	private void syncExecuteOperations(Account account, String op, String[] mailIds, int folderId) {
		// A null or empty list returns with no call and no event.
		if (mailIds == null || mailIds.length == 0) {
			return;
		}

		// Joins the ids with a trailing ';'; for example {"a", "b"} becomes "a;b;". The same
		// string is stored if the operation has to be retried.
		StringBuffer mails = new StringBuffer();
        for(String mail : mailIds) {
            mails.append(mail).append(';');
        }

        try {
            connector.changeMessageFlag(account, mails.toString(), op, folderId);
			// After a success the folder counts are fetched again, and stored operations get
			// another try in the background.
			syncUpdateFoldersViaWeb(account);
            tryToResumePendingOperations(account);
        }catch (MailServerConnector.MailServerLogicException e) {
            // A server logic error is reported but not stored, so it is never retried. Any other
            // failure is stored for syncResumeOperations before it is reported.
            syncHandleException(e);
        } catch (Exception ex) {
            // keep the operation to retry it later
            database.addOperations(account.id, op, mails.toString(), folderId);
            syncHandleException(ex);
        }
	}

	/**
	 * Replays stored operations in cursor order. Column 3 is passed as the mail list, column 2 as
	 * the operation, column 4 as the folder and column 0 as the row id. A success or a server
	 * logic error marks the row for removal; any other failure leaves it for the next replay. Rows
	 * are deleted only after the cursor is closed, not while it is being read.
	 */
	private void syncResumeOperations(Account account) {
		Cursor cursor = database.listOperations(account.id);
		LinkedList<Integer> ids = new LinkedList<Integer>();
		while(cursor.moveToNext()) {
			try {
				connector.changeMessageFlag(account, cursor.getString(3), cursor.getString(2), cursor.getInt(4));
				ids.add(cursor.getInt(0));
			} catch (MailServerConnector.MailServerLogicException e) {
                ids.add(cursor.getInt(0));
            } catch (Exception e) {
                Log.d(TAG, "Execute operation failed...");
            }
        }
		cursor.close();

		for(Integer id : ids) {
			database.deleteOperation(id);
		}
	}

    /**
     * The main account comes first, with a null address and its own address as the client address,
     * and it is kept whatever mustDelegated says. With mustDelegated, stored rows whose column 2
     * is 0 or less are left out.
     */
    public LinkedList<PopAccount> listAllPopAccounts(Account account, boolean mustDelegated) {
		Cursor cursor = database.listPopAccounts();
		LinkedList<PopAccount> popAccounts = new LinkedList<PopAccount>();

		// add default account
        popAccounts.add(new PopAccount(null, account.address));

		while (cursor.moveToNext()) {
			String address = cursor.getString(0);
			String client_address = cursor.getString(1);
			boolean delegated = (cursor.getInt(2) > 0);
			if (mustDelegated && !delegated) {
				continue;
			}
			popAccounts.add(new PopAccount(address, client_address, delegated));
		}
		cursor.close();
		return popAccounts;
	}

    /**
     * Reports the message, replays its stored pages and attachments, and then, for server folders,
     * marks it read and downloads the pages it lacks. For example, with 3 pages of which 1 is
     * stored, page 0 comes from the store and pages 1 and 2 come from the server. It ends with
     * messageContentLoadCompleted, or with messageContentLoadFailed when the mail is missing or a
     * step inside the try throws.
     */
    private void syncLoadMessageContents(Account account, String mailId, boolean fromSearch) {
        Log.d(TAG, "syncLoadMessageContents: account=" + account + ", mailId=" + mailId + ", fromSearch=" + fromSearch);
        Cursor cursor;
        if (fromSearch) {
            cursor = database.getMessageFromSearchResults(mailId);
        } else {
            cursor = database.getMessage(mailId);
        }
        if (cursor != null && cursor.moveToFirst()) {
            Message mail = new CursorMessage(cursor);
            messageLoaded(mail);
            try {
				int total_number = mail.numberOfPages();
                Log.d(TAG, "Message total page is " + total_number);
				int i = 0;
                if(total_number > 0) {
                    Cursor cursor_pages = syncListLocalMessageContents(mailId);
                    if(cursor_pages != null) {
						// One page object serves every row; it is asked again on each pass, after
						// the cursor has moved.
						MessagePage page = new CursorMessagePage(cursor_pages);
						while(cursor_pages.moveToNext()) {
                            messageContentLoaded(mailId, i, page.getMailContent(), page.hasImages());
							i++;
						}
                        // i becomes the stored page count, which is where downloading resumes.
                        i = cursor_pages.getCount();
						cursor_pages.close();

                        // Stored attachments are reported only when at least one page was stored.
                        if(i > 0) {
							attachmentsLoaded(new CursorAttachmentList(database.listAttachments(mailId)));
						}
					}
				}
                Log.d(TAG, "Total local pages is " + i);
                // Mails in local folders are neither marked on the server nor downloaded; they
                // show only what is stored.
                if(!Folder.isLocalFolder(mail.getFolderId())) {
                    if(!mail.isRead()) {
                        // Queued on this same foreground worker, so it runs after this load has
                        // finished.
                        updateMessagesState(account, new String[] {mailId}, mail.getFolderId(), true);
                    }
                    // With nothing stored, page 0 is fetched. Its reply gives the real page total,
                    // which replaces the number read from the stored row.
                    if(i == 0) {
						total_number = syncDownloadFirstMessagePage(account, mailId);
                        i++;
                    }

                    for(; i < total_number; i++) {
						syncDownloadMessagePage(account, mailId, i);
                    }
				}

                messageContentLoadCompleted(mailId);
            } catch (Exception e) {
                messageContentLoadFailed(mailId);
                syncHandleException(e);
            }
        } else {
			syncHandleMailMissed(mailId);
            messageContentLoadFailed(mailId);
        }
    }

    /**
     * Fetches page 0; stores the page count, the attachments and the page; then reports the page.
     * It returns the total page count from the reply.
     */
    private int syncDownloadFirstMessagePage(Account account, String mailId) throws IllegalStateException, IOException, ParserConfigurationException, SAXException, MailServerConnector.MailServerException {
		MailServerMessage message = connector.getMailPage(account, mailId, 0);
		MessageContent content = message.getFirstMessageContent();
		int total_number = syncSaveFirstMessagePage(account, mailId, content);
        messageContentLoaded(mailId, 0, content.pages.getFirstPage().getMailContent(), content.pages.getFirstPage().hasImages());
		return total_number;
	}

    /**
     * Writes the total first, then the attachments, then page 0. Storing the attachments also
     * posts attachmentsLoaded when there are any.
     */
    private int syncSaveFirstMessagePage(Account account, String mailId, MessageContent content) {
        int total_number = content.pages.getTotalPagesNumber();
        database.changeMessageTotalNumber(mailId, total_number);
		syncStoreAttachments(mailId, content.attachments);
		database.addPage(mailId, content.pages.getFirstPage());
		return total_number;
	}

    /**
     * Index 0 goes through the first-page path, so the page total and the attachments are stored
     * as well; other indexes store only their page.
     */
    private void syncDownloadMessagePage(Account account, String mailId, int index) throws IllegalStateException, IOException, ParserConfigurationException, SAXException, MailServerConnector.MailServerException {
        if(index == 0) {
			syncDownloadFirstMessagePage(account, mailId);
		} else {
			MailServerMessage message = connector.getMailPage(account, mailId, index);
			MessageContent content = message.getFirstMessageContent();
			database.addPage(mailId, content.pages.getFirstPage());
            messageContentLoaded(mailId, index, content.pages.getFirstPage().getMailContent(), content.pages.getFirstPage().hasImages());
		}
	}

    private Cursor syncListLocalMessageContents(String mailId) {
		return database.listPages(mailId);
	}

    /**
     * Each attachment is tagged with mailId before it is written. A null or empty list writes and
     * reports nothing.
     */
    private void syncStoreAttachments(String mailId, LinkedList<Attachment> list) {
        if(list != null && list.size() != 0) {
			for(Attachment attachment : list) {
                attachment.setMailId(mailId);
				database.addAttachment(attachment);
			}
            attachmentsLoaded(new DefaultAttachmentList(list));
		}
	}

    /**
     * A failed listing reports contactsSyncFailed as well as the general error events.
     */
    private void syncLoadContacts(Account account) {
		try {
			MailServerMessage response = connector.listContacts(account);
			syncStoreContacts(response.contacts);
		} catch (Exception e) {
            contactsSyncFailed();
			syncHandleException(e);
		}
	}

    /**
     * A null or empty list still reports contactsSyncCompleted, only without touching the contacts
     * store. An exception from addContacts reaches syncLoadContacts and becomes a failure there.
     */
    private void syncStoreContacts(LinkedList<MailContact> contacts) throws RemoteException, OperationApplicationException {
        if(contacts != null && !contacts.isEmpty()) {
            Log.d(TAG, "Number of contacts is " + contacts.size());
			SyncContactsTask.addContacts(context, contacts);
            contactsSyncCompleted();
		} else {
            contactsSyncCompleted();
		}
	}

    /**
     * Passes the stored attachment name along with the index. Completion is reported after the
     * preview text; any failure reports previewFailed and the general errors.
     */
    private void syncPreviewAttachment(Account account, String mailId, int index) {
        try {
			MailServerMessage message = connector.previewAttachment(account, mailId, index, 0, database.getAttachmentName(mailId, index));
			AttachmentPreview preview = message.preview;
            attachmentPreviewLoaded(mailId, index, preview.content);
            attachmentPreviewCompleted(mailId, index);
		} catch (Exception e) {
            attachmentPreviewFailed(mailId, index);
			syncHandleException(e);
		}
	}

    /**
     * Success reports the url together with the fetched page; failure reports the url and the
     * general errors.
     */
    private void syncNavigateAttachment(Account account, String url) {
        try {
            MailServerMessage message = connector.navigateAttachment(account, url);
            attachmentNavigateCompleted(url, message.navigatePage);
        } catch (Exception e) {
            attachmentNavigateFailed(url);
            syncHandleException(e);
        }
    }

    /**
     * Column 4 of the attachment row is taken as the full size. The download resumes at the temp
     * file's current size and appends to it. For example, a size of 1000 with 400 bytes already in
     * the temp file asks the connector to start at 400 and appends the rest.
     */
    private void syncDownloadAttachment(Account account, String mailId, int index, String file) {
		Cursor cursor = database.getAttachment(mailId, index);
        if((cursor != null) && (cursor.moveToFirst())) {
			int size = cursor.getInt(4);
			cursor.close();

			// resume from what was already downloaded to the temp file
			int begin = Attachment.getTempFileSize(mailId, index);
			OutputStream output = null;
			InputStream input = null;
            try {
				File temp = Attachment.getTempFile(mailId, index);
				output = new FileOutputStream(temp, true);
				input = connector.downloadAttachment(account, mailId, index, size, begin);
				DownloadAttachmentTask task = new DownloadAttachmentTask(input, output);
                // Checks the foreground cancel flag between doDownload calls, so
                // cancelForegroundCommands stops the transfer after the current call.
                while(!task.isCompleted() && !foregroundCommandWasCanceled()) {
					task.doDownload();
				}
				output.flush();
				output.close();
				input.close();

                // A cancelled download keeps its temp file, so the next request for the same
                // attachment resumes from that file's size.
                if(!task.isCompleted()) {
                    attachmentDownloadCanceled(mailId, index);
				} else {
					// The temp file moves to the final path only once the whole attachment is in.
					temp.renameTo(new File(file));
                    attachmentDownloadCompleted(mailId, index);
				}
			} catch (Exception e) {
                attachmentDownloadFailed(mailId, index);
				syncHandleException(e);
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException closeFailed) {
					// the failure is reported already
				}
			}
		} else if (cursor != null) {
			// With no attachment row, nothing is downloaded and no event is posted.
			cursor.close();
		}
	}

    /**
     * Refresh mode lists the sync folders. Each returned list is stored, and then a full folder
     * update posts foldersUpdated.
     */
    private void syncAllNewMails(Account account) {
		try {
			LinkedList<MessageList> messages = syncRefreshAllNewMails(account);
			if (messages != null) {
				for (MessageList msgs : messages) {
					syncUpdateMessages(msgs, account.id);
				}
			}
			syncUpdateAllFolders(account);
		} catch (Exception ex) {
			syncHandleException(ex);
		}
	}

	/**
	 * Same as syncAllNewMails, but it ends with the folder update for pop accounts only.
	 */
	private void syncNewMailsOfPopAccount(Account account) {
		try {
			LinkedList<MessageList> messages = syncRefreshAllNewMails(account);
			if (messages != null) {
				for (MessageList msgs : messages) {
					syncUpdateMessages(msgs, account.id);
				}
			}
			syncUpdateFoldersOfPopAccounts(account);
		} catch (Exception ex) {
			syncHandleException(ex);
		}
	}

    /**
     * A push first tries a listing of the preload folders; each list is stored and counted, then
     * its first pages are preloaded. If that finds nothing, or fails with a server logic error
     * before anything was counted, the one pushed mail is fetched by id. The finally step reports
     * the count and the folder of the first list, named from the store, whenever at least one mail
     * was counted and a folder is known.
     */
    private void syncDownloadPushMail(Account account, String mailId) {
		int count = 0;
		int preload = 0;
		Folder folder = null;

        try {
            Log.d(TAG, "Start download push mails");
            LinkedList<MessageList> messages = syncPreloadAllNewMails(account, null);
            if (messages != null) {
                if (!messages.isEmpty()) {
                    folder = messages.getFirst().getFolder();
                }
                for (MessageList msgs : messages) {
					syncUpdateMessages(msgs, account.id);
					count += msgs.numberOfMessages();
                }
                for (MessageList msgs : messages) {
					// Storing runs in its own loop first, so every list is saved before any
					// preload request can throw.
					syncPreloadMails(account, (DefaultMessageList) msgs);
					preload += msgs.numberOfMessages();
                }
			}				
			
			// count 0 covers both a null and an empty listing.
			if(count == 0) {
				folder = syncPreloadMail(account, mailId);
				count++;
				preload++;
			}
        } catch (Exception ex) {
            if(ex instanceof MailServerConnector.MailServerLogicException && count == 0) {
                try {
                   folder = syncPreloadMail(account, mailId);
                    count++;
                    preload++;
                } catch (Exception e) {
                    syncHandleException(e);
                }
            } else {
                syncHandleException(ex);
            }
        } finally {
            Log.v(TAG, "Receive mails " + count + ", preload " + preload);
			// folder stays null when the lists were empty or the single fetch gave no list, and
			// then nothing is reported.
			if (count > 0 && folder != null) {
				folder.setName(database.getFolderName(folder.getId()));
                Log.v(TAG, "The folder name is " + folder.toString());
				pushMailReceived(count, folder);
			}
		}
	}

    /**
     * Stores the message list and its first page from one reply; only the first message is
     * announced as new. Returns the list's folder, or null when the reply has no list.
     */
    private Folder syncPreloadMail(Account account, String mailId) throws IOException, ParserConfigurationException, SAXException, MailServerConnector.MailServerException {
		MailServerMessage message = connector.getNewMail(account, mailId);
        syncUpdateMessages(message.getFirstMessageList(), account.id);
		syncSaveFirstMessagePage(account, mailId, message.getFirstMessageContent());
		MessageList list = message.getFirstMessageList();
		Folder folder = null;
		if (list != null) {
			if (list.numberOfMessages() > 0) {
				newMailReceived(list.getMessage(0));
			}
			folder = list.getFolder();
		}
		return folder;
	}

    /**
     * Announces each mail as new, then asks for all their first pages in one call, with the ids
     * joined as "a;b;". An empty list makes no call.
     */
    private void syncPreloadMails(Account account, DefaultMessageList list) throws IllegalStateException, IOException, ParserConfigurationException, SAXException, MailServerConnector.MailServerException {
        if(list.numberOfMessages() != 0) {
			StringBuffer mails = new StringBuffer();
			for (Message message : list.messages) {
				newMailReceived(message);
                mails.append(message.getMailId()).append(';');
			}
			MailServerMessage response = connector.preloadMails(account, mails.toString());
            if(response.contents != null) {
				for (MessageContent message : response.contents) {
					syncSaveFirstMessagePage(account, message.mailId, message);
				}
			}
		}
	}

    private LinkedList<MessageList> syncRefreshAllNewMails(Account account)
            throws IllegalStateException, IOException, ParserConfigurationException, SAXException, MailServerConnector.MailServerException {
		return syncListAllNewMails(account, null, true);
	}

    private LinkedList<MessageList> syncPreloadAllNewMails(Account account, String pushMailId)
            throws IllegalStateException, IOException, ParserConfigurationException, SAXException,
            MailServerConnector.MailServerException {
		return syncListAllNewMails(account, pushMailId, false);
	}

    /**
     * Builds two parallel strings with one entry per chosen folder, each entry followed by ';'. A
     * folder with no stored date sends 0. For example, if folders 1 and 3 are chosen and 3 has no
     * mail, this gives "1;3;" and "<date of 1>;0;". refresh picks the sync folders; otherwise the
     * preload folders are picked.
     */
    private LinkedList<MessageList> syncListAllNewMails(
            Account account, String pushMailId, boolean refresh)
            throws IllegalStateException, IOException, ParserConfigurationException, SAXException,
            MailServerConnector.MailServerException {
		StringBuffer folders = new StringBuffer();
		StringBuffer times = new StringBuffer();
        Cursor cursor = database.listFolders();
        while(cursor.moveToNext()) {
			int folder_id = cursor.getInt(0);
			Time time = null;
			Cursor cursor_dates = database.listMessagesDate(account.id, folder_id);
            // Only the date in the first row is used.
            if(cursor_dates.moveToFirst()) {
				time = new Time();
				time.set(cursor_dates.getLong(0));
			}
			cursor_dates.close();

			boolean hintFolder = false;
            if(refresh) {
				hintFolder = Folder.isSyncFolder(folder_id);
			} else {
				hintFolder = Folder.isPreloadFolder(folder_id);
			}

            if(hintFolder) {
				folders.append(folder_id).append(';');
                times.append((time == null) ? 0 : MailServerConnector.formatDate(time)).append(';');
			}
		}
		cursor.close();
		MailServerMessage message = connector.listAllNewMessages(account, folders.toString(), times.toString(), pushMailId);
		return message.messages;
	}

    /**
     * Has its own try, so callers such as login and the folder updates carry on after a failure. A
     * failure posts POP_ACCOUNT_SYNC_FAILED, which the handler shows as a toast, plus the general
     * errors.
     */
    private void syncListPopAccount(Account account) {
		try {
			MailServerMessage message = connector.listSyncPopAccount(account);
			database.updatePopAccounts(account, message.accounts);
			Log.v(TAG, "sync list pop account success");
			listSyncPopAccountSuccess();
		} catch (Exception e) {
			Log.v(TAG, "sync list pop account failed.");
			listSyncPopAccountFailed();
			syncHandleException(e);
		}
	}

	/**
	 * A failure posts only the general error events; success posts
	 * CREATE_SYNC_POP_ACCOUNT_SUCCESS.
	 */
	private void syncCreatePopAccount(Account account, String username, String password, String server,
			String port) {
		try {
            MailServerMessage message = connector.createSyncPopAccount(account, username, password, server, port);
			database.updatePopAccounts(account, message.accounts);
            Log.v(TAG, "create pop account success");
			createPopAccountSuccess(account);
		} catch (Exception e) {
            Log.v(TAG, "create pop account failed.");
			syncHandleException(e);
		}
	}

	private void createPopAccountSuccess(Account account) {
		android.os.Message message = new android.os.Message();
		message.what = CREATE_SYNC_POP_ACCOUNT_SUCCESS;
		message.obj = account;
        syncSendMessage(message);
	}

    /**
     * The mail is always saved, and the draft count is refreshed. Only a mail in the sending box is
     * sent. After a success, a background retry of the rest of the sending box is queued.
     */
    private void syncSaveAndSyncMail(Account account, Message message, MessageContent content) {
        database.changeMail(message, content, account.id);
		syncUpdateLocalFolder(account.id, Folder.DRAFT_TYPE);
        if(message.getFolderId() == Folder.SENDING_BOX_TYPE) {
			syncUpdateLocalFolder(account.id, Folder.SENDING_BOX_TYPE);
            if(syncSendMail(account, message, content)) {
                syncSendEmptyMessage(MAIL_SENT_SUCCESS);
				tryToSendingMails(account);
			} else {
                syncSendEmptyMessage(MAIL_SENT_FAILED);
			}
		}
	}

    /**
     * Column 0 of each sending-box row is taken as the mail id. The success toast is posted only
     * when the box had mails and every one of them was sent.
     */
    private void syncTryToSendAllMails(Account account) {
		Cursor cursor = database.listMessages(account.id, Folder.SENDING_BOX_TYPE);
		LinkedList<String> mails = new LinkedList<String>();
        while (cursor.moveToNext()) {
            mails.add(cursor.getString(0));
        }
        cursor.close();

		if(!mails.isEmpty() && syncSendMails(account, mails.toArray(new String[] {}))) {
            syncSendEmptyMessage(MAILS_RESENT_SUCCESS);
		}
	}

    /**
     * Stops after the first failure. For example, with a, b and c, if b fails then c is not tried
     * and false is returned.
     */
    private boolean syncSendMails(Account account, String[] tags) {
		boolean ret = true;
        for(String tag : tags) {
            if(ret) {
				ret = syncSendMail(account, tag);
			} else {
                // if any mail send failed, it need to stop
				ret = false;
			}
		}
		return ret;
	}

    /**
     * Needs a message row and at least one stored page; otherwise it returns false without
     * sending. Only the page at the first row is sent, together with every stored attachment. All
     * three cursors are closed on both paths.
     */
    private boolean syncSendMail(Account account, String tag) {
		Cursor messageCursor = database.getMessage(tag);
		Cursor pagesCursor = database.listPages(tag);
		Cursor attachmentsCursor = database.listAttachments(tag);
		boolean result = false;
		if(messageCursor.moveToFirst() && pagesCursor.moveToFirst()) {
            Message message = new CursorMessage(messageCursor);
			MessageContent content = new MessageContent();
			content.pages = new DefaultMessagePageList();
			content.pages.addPage(new CursorMessagePage(pagesCursor));
			content.attachments = new LinkedList<Attachment>();
			// One helper reads the current attachment row, and each DefaultAttachment is built
			// from it as the cursor moves.
			CursorAttachment helper = new CursorAttachment(attachmentsCursor);
            while (attachmentsCursor.moveToNext()) {
                content.attachments.add(new DefaultAttachment(helper));
            }

            result = syncSendMail(account, message, content);
		}
		messageCursor.close();
		pagesCursor.close();
		attachmentsCursor.close();
		return result;
	}

    /**
     * After a successful send, the mail leaves the sending box. If the server keeps its own sent
     * folder, the local copy is dropped and the sent folder is reloaded from the server. Otherwise
     * the mail is moved locally into the sent folder.
     */
    private boolean syncSendMail(Account account, Message message, MessageContent content) {
		// Exceptions are caught and reported here, so callers see only the boolean.
		try {
			connector.sendMessage(account, message, content);
            if(Folder.supportSyncSentFolder()) {
                database.deleteMessage(message.getMailId());
				syncUpdateLocalFolder(account.id, Folder.SENDING_BOX_TYPE);
                // The reload of the sent folder is queued on the foreground worker.
                loadMessages(account, Folder.SENT_TYPE, 0, null);
			} else {
                syncChangeMessageFolder(account, new String[] {message.getMailId()}, Folder.SENDING_BOX_TYPE, Folder.SENT_TYPE);
                syncUpdateLocalFolder(account.id, Folder.SENDING_BOX_TYPE);
                syncUpdateLocalFolder(account.id, Folder.SENT_TYPE);
			}
            Log.d(TAG, "Send mail success.");
			return true;
		} catch (Exception ex) {
            Log.d(TAG, "Send mail failed.");
			syncHandleException(ex);
		}
		return false;
	}

    /**
     * false asks the store for the mail before tag, and true for the one after it; inSearchResults
     * searches the temp table.
     */
    private void syncLoadPrevMail(Account account, String tag, boolean inSearchResults) {
        String mailId = database.queryMailIdNearCurrent(account.id, tag, false, inSearchResults);
        prevMessageGot(tag, mailId);
    }

    private void syncLoadNextMail(Account account, String tag, boolean inSearchResults) {
        String mailId = database.queryMailIdNearCurrent(account.id, tag, true, inSearchResults);
        nextMessageGot(tag, mailId);
    }

	/**
	 * Returns the folder's ids joined with a trailing ';', for example "a;b;"; a null cursor adds
	 * no ids.
	 */
	private String syncLoadKnown(int account, int folder) {
		StringBuffer known = new StringBuffer();
		Cursor cursor = database.listMessages(account, folder);
		if (cursor != null) {
            while(cursor.moveToNext()) {
				known.append(cursor.getString(0)).append(';');
			}
			cursor.close();
		}

        Log.d(TAG, "The known list : " + known.toString());
		return known.toString();
	}

	/**
	 * Each failure first posts a specific event: CONNECT_FAILED for IOException, SERVER_ERROR with
	 * its code for MailServerException, and UNKNOWN_ERROR otherwise. Then ALL_ERROR follows with
	 * the exception, so listeners receive two callbacks for each failure.
	 */
	private void syncHandleException(Exception exception) {
        Log.v(TAG, "Some exception happen : " + exception.toString());
		exception.printStackTrace();
        if(exception instanceof IOException) {
			connectFailed();
		} else if (exception instanceof MailServerConnector.MailServerException) {
            serverFailed(((MailServerConnector.MailServerException) exception).errorCode);
		} else {
            unknownErrorRaised();
		}
        commandExecuteFailed(exception);
	}

	/**
	 * Only logs; the caller reports the failure.
	 */
	private void syncHandleMailMissed(String mailId) {
        Log.d(TAG, "The mail is missed...");
	}

	/**
	 * Overrides like this one run on worker threads and only post a message. The handler's private
	 * methods of the same names call the listeners on the main thread.
	 */
	@Override
	public void connectFailed() {
        syncSendEmptyMessage(CONNECT_FAILED);
	}

    /**
     * A logic error other than a wrong user or password, or a changed password, keeps the
     * unknown-error text. The server_error branch is only reached for MailServerException instances that are not logic
     * errors.
     */
    public static void notifyException(Context context, Exception exception) {
        // Starts from the unknown-error text and narrows it by the exception type. Toast needs a
        // thread with a Looper, so this is meant for the main thread.
        int result = R.string.unknow_error;
        if (exception instanceof IOException) {
            result = R.string.connect_failed;
        } else if (exception instanceof MailServerConnector.MailServerLogicException) {
            int errCode = ((MailServerConnector.MailServerLogicException)exception).errorCode;
            switch (errCode) {
                case MailServerConnector.MailServerLogicException.INVALID_USER_OR_PASSWORD:
                    result = R.string.invalid_username_or_password;
                    break;
                case MailServerConnector.MailServerLogicException.INVALID_PASSWORD:
                    result = R.string.password_changed;
                    break;
            }
        } else if (exception instanceof MailServerConnector.MailServerException) {
            result = R.string.server_error;
        }

        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }

	@Override
	public void commandExecuteFailed(Exception e) {
        android.os.Message message = new android.os.Message();
        message.what = ALL_ERROR;
        message.obj = e;
        syncSendMessage(message);
	}

	@Override
	public void messageContentLoadCompleted(String mailId) {
        android.os.Message message = new android.os.Message();
        message.what = MESSAGE_CONTENT_COMPLETED;
        message.obj = mailId;
        syncSendMessage(message);
	}

	@Override
	public void messageContentLoadFailed(String mailId) {
        android.os.Message message = new android.os.Message();
        message.what = MESSAGE_CONTENT_FAILED;
        message.obj = mailId;
        syncSendMessage(message);
	}

	/**
	 * The cursor travels open in obj to the listeners.
	 */
	@Override
	public void foldersUpdated(Cursor cursor) {
        android.os.Message message = new android.os.Message();
        message.what = FOLDERS_UPDATED;
        message.obj = cursor;
        syncSendMessage(message);
	}

	@Override
	public void foldersLoaded(Cursor cursor) {
        android.os.Message message = new android.os.Message();
        message.what = FOLDERS_LOADED;
        message.obj = cursor;
        syncSendMessage(message);
	}

	/**
	 * The error code travels in arg1 and the account in obj.
	 */
	@Override
	public void loginFailed(Account account, int errCode) {
        android.os.Message message = new android.os.Message();
        message.what = LOGIN_FAILED;
        message.obj = account;
        message.arg1 = errCode;
        syncSendMessage(message);
	}

	@Override
	public void loginSuccess(Account account) {
        android.os.Message message = new android.os.Message();
        message.what = LOGIN_SUCCESS;
        message.obj = account;
        syncSendMessage(message);
	}

	@Override
	public void logoutSuccess() {
        syncSendEmptyMessage(LOGOUT_SUCCESS);
	}

	/**
	 * AccountSuggest keeps the prefix and the cursor together in one obj.
	 */
	@Override
	public void accountsLoaded(String prefix, Cursor cursor) {
        android.os.Message message = new android.os.Message();
        message.what = ACCOUNTS_LOADED;
        message.obj = new AccountSuggest(prefix, cursor);
        syncSendMessage(message);
	}

	/**
	 * The folder id travels in arg1 and the cursor in obj.
	 */
	@Override
	public void messagesLoaded(int folderId, Cursor cursor) {
        android.os.Message message = new android.os.Message();
        message.what = MESSAGES_LOADED;
        message.obj = cursor;
        message.arg1 = folderId;
        syncSendMessage(message);
	}

    @Override
    public void searchResultLoaded(Cursor cursor) {
        android.os.Message message = new android.os.Message();
        message.what = SEARCH_RESULTS_LOADED;
        message.obj = cursor;
        syncSendMessage(message);
    }

    @Override
    public void messagesUpdated() {
        syncSendEmptyMessage(MESSAGES_UPDATED);
    }

	@Override
	public void messageLoaded(Message message) {
        Log.d(TAG, "Message is loaded, with the mail id " + message.getMailId());
		android.os.Message msg = new android.os.Message();
		msg.what = MESSAGE_LOADED;
		msg.obj = message;
        syncSendMessage(msg);
	}

	/**
	 * The four values are packed into one Content, because a Message carries only one object.
	 */
	@Override
    public void messageContentLoaded(String mailId, int index, String content, boolean hasImage) {
        Log.d(TAG, "Message content is loaded, in " + mailId + ", and the page is " + index);
        android.os.Message message = new android.os.Message();
        message.what = MESSAGE_CONTENT_LOADED;
        message.obj = new Content(mailId, index, content, hasImage);
        syncSendMessage(message);
	}

	/**
	 * The target folder travels in arg1 and the id array in obj.
	 */
	@Override
	public void messagesMovedToFolder(String[] mails, int targetId) {
        Log.d(TAG, "Move mails " + mails.toString() + " to the folder " + targetId);
		android.os.Message message = new android.os.Message();
        message.what = MESSAGES_FOLDER_CHANGED;
        message.obj = mails;
        message.arg1 = targetId;
        syncSendMessage(message);
	}
	
	@Override
    public void messageUpdatedInTmp(String mailId) {
        Log.d(TAG, "message updated in temp table");
        android.os.Message message = new android.os.Message();
        message.what = MESSAGES_UPDATED_IN_TMP;
        message.obj = mailId;
        syncSendMessage(message);
    }

	/**
	 * arg1 carries the flag as 1 for read or 0 for unread.
	 */
	@Override
	public void messagesReadChanged(String[] mails, boolean readed) {
		Log.d(TAG, new StringBuilder("Make mails ").append(mails.toString()).append(readed ? " as read" : " as unread").toString());
		android.os.Message message = new android.os.Message();
        message.what = MESSAGES_READ_CHANGED;
        message.obj = mails;
        message.arg1 = readed ? 1 : 0;
        syncSendMessage(message);
	}

	@Override
	public void messagesRemoved(String[] tags) {
        Log.d(TAG, "Those mails " + tags.toString() + " was deleted.");
        android.os.Message message = new android.os.Message();
        message.what = MESSAGES_REMOVED;
        message.obj = tags;
        syncSendMessage(message);
	}

	/**
	 * The deltas travel in arg1 and arg2, and the folder id is boxed into obj as an Integer, which
	 * the handler unboxes.
	 */
	@Override
	public void folderNumberChanged(int folderId, int unreadChanged, int totalChanged) {
        android.os.Message message = new android.os.Message();
        message.what = FOLDER_NUMBER_CHANGED;
        message.obj = folderId;
        message.arg1 = unreadChanged;
        message.arg2 = totalChanged;
        syncSendMessage(message);
	}

	/**
	 * Absolute counts, packed like folderNumberChanged: folder in obj, unread in arg1, total in
	 * arg2.
	 */
	@Override
	public void folderUpdated(int folderId, int unread, int total) {
        android.os.Message message = new android.os.Message();
        message.what = FOLDER_NUMBER_UPDATED;
        message.obj = folderId;
        message.arg1 = unread;
        message.arg2 = total;
        syncSendMessage(message);
	}

	/**
	 * Listeners hear of this only if a default account still exists when the handler runs.
	 */
	@Override
	public void pushMailReceived(int number, Folder folder) {
		android.os.Message message = new android.os.Message();
		message.what = PUSH_MAIL_RECEIVED;
		message.obj = folder;
        message.arg1 = number;
        syncSendMessage(message);
	}

	/**
	 * The handler also raises a notification through NewMailNotifier before it calls the
	 * listeners.
	 */
	@Override
	public void newMailReceived(Message mail) {
		android.os.Message message = new android.os.Message();
		message.what = NEW_MAIL_RECEIVED;
		message.obj = mail;
		syncSendMessage(message);
	}

	@Override
    public void attachmentDownloadCanceled(String mailId, int index) {
		android.os.Message message = new android.os.Message();
        message.what = ATTACHMENT_DOWNLOAD_CANCELED;
        message.obj = mailId;
        message.arg1 = index;
        syncSendMessage(message);
	}

	@Override
    public void attachmentDownloadCompleted(String mailId, int index) {
		android.os.Message message = new android.os.Message();
        message.what = ATTACHMENT_DOWNLOAD_COMPLETED;
        message.obj = mailId;
        message.arg1 = index;
        syncSendMessage(message);
	}

	@Override
    public void attachmentDownloadFailed(String mailId, int index) {
		android.os.Message message = new android.os.Message();
        message.what = ATTACHMENT_DOWNLOAD_FAILED;
        message.obj = mailId;
        message.arg1 = index;
        syncSendMessage(message);
	}

	@Override
	public void attachmentsLoaded(AttachmentList list) {
		android.os.Message message = new android.os.Message();
		message.what = ATTACHMENTS_LOADED;
		message.obj = list;
        syncSendMessage(message);
	}

	@Override
	public void attachmentPreviewCompleted(String mailId, int index) {
		android.os.Message message = new android.os.Message();
        message.what = PREVIEW_COMPLETED;
        message.obj = mailId;
        message.arg1 = index;
        syncSendMessage(message);
	}

	@Override
	public void attachmentPreviewFailed(String mailId, int index) {
		android.os.Message message = new android.os.Message();
        message.what = PREVIEW_FAILED;
        message.obj = mailId;
        message.arg1 = index;
        syncSendMessage(message);
	}

    /**
     * A preview reuses Content, with hasImage false.
     */
    @Override
    public void attachmentPreviewLoaded(String mailId, int index, String preview) {
        android.os.Message message = new android.os.Message();
        message.what = PREVIEW_LOADED;
        message.obj = new Content(mailId, index, preview, false);
        syncSendMessage(message);
    }

    /**
     * url and page share a MailPair, as current and near.
     */
    @Override
    public void attachmentNavigateCompleted(String url, String preview) {
        android.os.Message message = new android.os.Message();
        message.what = NAVIGATE_COMPLETED;
        message.obj = new MailPair(url, preview);
        syncSendMessage(message);
    }

    @Override
    public void attachmentNavigateFailed(String url) {
        android.os.Message message = new android.os.Message();
        message.what = NAVIGATE_FAILED;
        message.obj = url;
        syncSendMessage(message);
    }

	@Override
	public void contactsSyncCanceled() {
        syncSendEmptyMessage(CONTACT_SYNC_CANCELED);
	}

	@Override
	public void contactsSyncCompleted() {
        syncSendEmptyMessage(CONTACT_SYNC_COMPLETED);
	}

	@Override
	public void contactsSyncFailed() {
        syncSendEmptyMessage(CONTACT_SYNC_FAILED);
	}

	@Override
	public void listSyncPopAccountFailed() {
		syncSendEmptyMessage(POP_ACCOUNT_SYNC_FAILED);
	}

	@Override
	public void listSyncPopAccountSuccess() {
		syncSendEmptyMessage(POP_ACCOUNT_SYNC_SUCCESS);
	}

	/**
	 * The server's error code travels in arg1.
	 */
	@Override
	public void serverFailed(int errorCode) {
		android.os.Message message = new android.os.Message();
        message.what = SERVER_ERROR;
		message.arg1 = errorCode;
        syncSendMessage(message);
	}

	@Override
	public void unknownErrorRaised() {
        syncSendEmptyMessage(UNKNOWN_ERROR);
	}

    @Override
    public void nextMessageGot(String mailId, String nearMailId) {
        android.os.Message message = new android.os.Message();
        message.what = NEXT_MESSAGE_GOT;
        message.obj = new MailPair(mailId, nearMailId);
        syncSendMessage(message);
    }

    @Override
    public void prevMessageGot(String mailId, String nearMailId) {
        android.os.Message message = new android.os.Message();
        message.what = PREV_MESSAGE_GOT;
        message.obj = new MailPair(mailId, nearMailId);
        syncSendMessage(message);
    }

    /**
     * Both workers post through these two methods; the lock on the handler serializes their posts.
     */
    private void syncSendEmptyMessage(int message) {
        synchronized (messageHandler) {
            messageHandler.sendEmptyMessage(message);
        }
    }

    private void syncSendMessage(final android.os.Message message) {
        synchronized (messageHandler) {
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Runs on the main looper. Inside it, unqualified calls such as loginSuccess(account) resolve
     * to its own private methods, which loop over the listeners, and not to the outer overrides
     * that post messages.
     */
    private class MailControllerEventsHandler extends Handler {

        public MailControllerEventsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Each case undoes the packing done by the matching outer method.
            switch (msg.what) {
                case LOGIN_SUCCESS:
                    Account account = (Account)msg.obj;
                    loginSuccess(account);
                    break;
                case LOGIN_FAILED:
                    loginFailed((Account)msg.obj, msg.arg1);
                    break;
                case CONNECT_FAILED:
                    connectFailed();
                    break;
                case FOLDERS_LOADED:
                    foldersLoaded((Cursor)msg.obj);
                    break;
                case FOLDERS_UPDATED:
                    foldersUpdated((Cursor)msg.obj);
                    break;
                case MESSAGES_LOADED:
                    messagesLoaded(msg.arg1, (Cursor)msg.obj);
                    break;
                case MESSAGES_UPDATED:
                    messagesUpdated();
                    break;
                case MESSAGE_CONTENT_LOADED:
                    Content content = (Content)msg.obj;
                    // The Content fields are spread back into the four arguments for each
                    // listener.
                    for (MailEventsListener listener : listeners) {
                        listener.messageContentLoaded(content.mailId, content.index, content.content, content.hasImage);
                    }
                    break;
                case MESSAGE_LOADED:
                    Message message = (Message)msg.obj;
                    messageLoaded(message);
                    break;
                case MESSAGES_READ_CHANGED:
                    // arg1 equal to 1 means read.
                    messagesChangeRead((String[])msg.obj, (msg.arg1 == 1));
                    break;
                case MESSAGES_FOLDER_CHANGED:
                    messagesChangeFolder((String[])msg.obj, msg.arg1);
                    break;
                case MESSAGES_REMOVED:
                    messagesRemoved((String[])msg.obj);
                    break;
                case PUSH_MAIL_RECEIVED:
                    notifyPushMail(msg.arg1, (Folder)msg.obj);
                    break;
                case FOLDER_NUMBER_CHANGED:
                    for (MailEventsListener listener : listeners) {
                        // obj holds the folder id boxed as an Integer.
                        listener.folderNumberChanged(((Integer)msg.obj).intValue(), msg.arg1, msg.arg2);
                    }
                    break;
                case FOLDER_NUMBER_UPDATED:
                    for (MailEventsListener listener : listeners) {
                        listener.folderUpdated(((Integer)msg.obj).intValue(), msg.arg1, msg.arg2);
                    }
                    break;
                case ATTACHMENT_DOWNLOAD_COMPLETED:
                    for (MailEventsListener listener : listeners) {
                        listener.attachmentDownloadCompleted((String)msg.obj, msg.arg1);
                    }
                    break;
                case ATTACHMENT_DOWNLOAD_CANCELED:
                    for (MailEventsListener listener : listeners) {
                        listener.attachmentDownloadCanceled((String)msg.obj, msg.arg1);
                    }
                    break;
                case ATTACHMENT_DOWNLOAD_FAILED:
                    for (MailEventsListener listener : listeners) {
                        listener.attachmentDownloadFailed((String)msg.obj, msg.arg1);
                    }
                    break;
                case ATTACHMENTS_LOADED:
                    for (MailEventsListener listener : listeners) {
                        listener.attachmentsLoaded((AttachmentList)msg.obj);
                    }
                    break;
                case CONTACT_SYNC_COMPLETED:
                    for (MailEventsListener listener : listeners) {
                        listener.contactsSyncCompleted();
                    }
                    break;
                case CONTACT_SYNC_CANCELED:
                    for (MailEventsListener listener : listeners) {
                        listener.contactsSyncCanceled();
                    }
                    break;
                case CONTACT_SYNC_FAILED:
                    for (MailEventsListener listener : listeners) {
                        listener.contactsSyncFailed();
                    }
                    break;
                case SERVER_ERROR:
                    for (MailEventsListener listener : listeners) {
                        listener.serverFailed(msg.arg1);
                    }
                    break;
                case UNKNOWN_ERROR:
                    for (MailEventsListener listener : listeners) {
                        listener.unknownErrorRaised();
                    }
                    break;
                case ALL_ERROR:
                    for (MailEventsListener listener : listeners) {
                        listener.commandExecuteFailed((Exception)msg.obj);
                    }
                    break;
                case MESSAGE_CONTENT_COMPLETED:
                    for (MailEventsListener listener : listeners) {
                        listener.messageContentLoadCompleted((String)msg.obj);
                    }
                    break;
                case MESSAGE_CONTENT_FAILED:
                    for (MailEventsListener listener : listeners) {
                        listener.messageContentLoadFailed((String)msg.obj);
                    }
                    break;
                case NEXT_MESSAGE_GOT:
                    MailPair pair = (MailPair)msg.obj;
                    for (MailEventsListener listener : listeners) {
                        listener.nextMessageGot(pair.current, pair.near);
                    }
                    break;
                case PREV_MESSAGE_GOT:
                    MailPair prev = (MailPair)msg.obj;
                    for (MailEventsListener listener : listeners) {
                        listener.prevMessageGot(prev.current, prev.near);
                    }
                    break;
                case PREVIEW_LOADED:
                    Content preview = (Content)msg.obj;
                    for (MailEventsListener listener : listeners) {
                        listener.attachmentPreviewLoaded(preview.mailId, preview.index, preview.content);
                    }
                    break;
                case PREVIEW_COMPLETED:
                    for (MailEventsListener listener : listeners) {
                        listener.attachmentPreviewCompleted((String)msg.obj, msg.arg1);
                    }
                    break;
                case PREVIEW_FAILED:
                    for (MailEventsListener listener : listeners) {
                        listener.attachmentPreviewFailed((String)msg.obj, msg.arg1);
                    }
                    break;
                case ACCOUNTS_LOADED:
                    AccountSuggest suggest = (AccountSuggest)msg.obj;
                    for (MailEventsListener listener : listeners) {
                        listener.accountsLoaded(suggest.prefix, suggest.accounts);
                    }
                    break;
                case NAVIGATE_COMPLETED:
                    for (MailEventsListener listener : listeners) {
                        MailPair navigate = (MailPair)msg.obj;
                        listener.attachmentNavigateCompleted(navigate.current, navigate.near);
                    }
                    break;
                case NAVIGATE_FAILED:
                    for (MailEventsListener listener : listeners) {
                        listener.attachmentNavigateFailed((String)msg.obj);
                    }
                    break;
                case NEW_MAIL_RECEIVED:
                    // The notifier runs before the listeners, once for each message.
                    NewMailNotifier.receivedNewMail(context, (Message)msg.obj);
                    for (MailEventsListener listener : listeners) {
                        listener.newMailReceived((Message)msg.obj);
                    }
                    break;
                // The send results only show a toast; no listener is called.
                case MAIL_SENT_SUCCESS:
                    Toast.makeText(context, R.string.mail_sent_success, Toast.LENGTH_LONG).show();
                    break;
                case MAIL_SENT_FAILED:
                    Toast.makeText(context, R.string.mail_sent_failed, Toast.LENGTH_LONG).show();
                    break;
                case MAILS_RESENT_SUCCESS:
                    Toast.makeText(context, R.string.mails_resent_success, Toast.LENGTH_LONG).show();
                    break;
                case CREATE_SYNC_POP_ACCOUNT_SUCCESS:
                    for (MailEventsListener listener : listeners) {
                        listener.createSyncPopAccountCompleted();
                    }
                    break;
                case SEARCH_RESULTS_LOADED:
                    searchResultLoaded((Cursor)msg.obj);
                    break;
                case MESSAGES_UPDATED_IN_TMP:
                    messageUpdatedInTmp((String)msg.obj);
                    break;
                case POP_ACCOUNT_SYNC_FAILED:
                    Toast.makeText(context, R.string.pop_account_sync_failed, Toast.LENGTH_SHORT).show();
                    break;
                case POP_ACCOUNT_SYNC_SUCCESS:
					listSyncPopAccountSuccess();
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * The account is saved as default and the push service updated before the listeners run,
         * so they already see the new default.
         */
        private void loginSuccess(Account account) {
            account.saveAsDefault(context);
            MailPushService.updateServiceState(context);
            for (MailEventsListener listener : listeners) {
                listener.loginSuccess(account);
            }
        }

        private void loginFailed(Account account, int errCode) {
            for (MailEventsListener listener : listeners) {
                listener.loginFailed(account, errCode);
            }
        }

        private void foldersLoaded(Cursor cursor) {
            for (MailEventsListener listener : listeners) {
                listener.foldersLoaded(cursor);
            }
        }

        private void foldersUpdated(Cursor cursor) {
            for (MailEventsListener listener : listeners) {
                listener.foldersUpdated(cursor);
            }
        }

        private void messagesLoaded(int folderId, Cursor cursor) {
            for (MailEventsListener listener : listeners) {
                listener.messagesLoaded(folderId, cursor);
            }
        }

        private void messagesUpdated() {
            for (MailEventsListener listener : listeners) {
                listener.messagesUpdated();
            }
        }

        private void messageLoaded(Message message) {
            for (MailEventsListener listener : listeners) {
                listener.messageLoaded(message);
            }
        }

        private void searchResultLoaded(Cursor cursor) {
            for (MailEventsListener listener : listeners) {
                listener.searchResultLoaded(cursor);
            }
        }
        private void connectFailed() {
            for (MailEventsListener listener : listeners) {
                listener.connectFailed();
            }
        }

        private void messagesChangeRead(String[] tags, boolean isRead) {
            for (MailEventsListener listener : listeners) {
                listener.messagesReadChanged(tags, isRead);
            }
        }

        private void messagesChangeFolder(String[] tags, int folderId) {
            for (MailEventsListener listener : listeners) {
                listener.messagesMovedToFolder(tags, folderId);
            }
        }
        
        private void messageUpdatedInTmp(String mailId) {
            for (MailEventsListener listener : listeners) {
                listener.messageUpdatedInTmp(mailId);
            }
        }

        private void messagesRemoved(String[] tags) {
            for (MailEventsListener listener : listeners) {
                listener.messagesRemoved(tags);
            }
        }

		private void listSyncPopAccountSuccess() {
			for (MailEventsListener listener : listeners) {
				listener.listSyncPopAccountSuccess();
			}
		}

        /**
         * Without a default account, for example after logout, the push is dropped with no
         * notification.
         */
        private void notifyPushMail(int number, Folder folder) {
            if(Account.hasDefaultAccount(context)) {
				MessageListActivity.notifyNewMail(context, number, folder);
				for (MailEventsListener listener : listeners) {
					listener.pushMailReceived(number, folder);
				}
			}
		}
    }


    /**
     * Each matching row becomes a PopAccount, with column 0 as the address and column 1 as the
     * client address.
     */
    public LinkedList<PopAccount> getPopAccountByFolderId(int folderId) {
        Cursor cursor = database.queryPopAccountByFolderId(folderId);
        LinkedList<PopAccount> popAccounts = new LinkedList<PopAccount>();
        while (cursor.moveToNext()) {
            String address = cursor.getString(0);
            String client_address = cursor.getString(1);
            popAccounts.add(new PopAccount(address, client_address));
        }
        cursor.close();
        return popAccounts;
    }

    /**
     * Returns -1 when no row is found, which syncChangeMessageFolder uses to skip the temp copy.
     */
    public int getFolderIdByMailId(Account account, String mailId) {
        Cursor cursor = database.getFolderIdByMailId(account, mailId);
        int folderId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return folderId;
    }
}
