package com.youdao.mail.controller;

import android.database.Cursor;

import com.youdao.mail.info.Account;
import com.youdao.mail.info.AttachmentList;
import com.youdao.mail.info.Folder;
import com.youdao.mail.info.Message;

/**
 * Defines the callbacks through which mail events reach a listener: login and logout, accounts,
 * folders and message lists, message content pages, attachment downloads and previews, contact and
 * POP account sync, search results and failures. Every method has an empty body, so a subclass
 * overrides only the events it cares about and the rest are ignored. Being abstract, the class can
 * be used only through a subclass.
 */
public abstract class MailEventsListener {
	
	/* System/Session */
	
	public void loginSuccess(Account account) {}
	
	public void loginFailed(Account account, int errorCode) {}
	
	public void logoutSuccess() {}
	
	/* Folder/Messages */
	
	public void accountsLoaded(String prefix, Cursor accounts) {}
	
	/**
	 * Cursors passed to these callbacks are neither read nor closed here; what happens to them is
	 * left to the subclass.
	 */
	public void messagesLoaded(int folderId, Cursor messages) {}
	
	public void messagesUpdated() {}
	
	public void messageLoaded(Message message) {}
	
	public void prevMessageGot(String messageId, String prevMessageId) {}
	
	public void nextMessageGot(String messageId, String nextMessageId) {}
	
	public void foldersUpdated(Cursor folders) {}
	
	public void folderUpdated(int folderId, int unreadNumber, int totalNumber) {}
	
	public void folderNumberChanged(int folderId, int diffUnreadNumber, int diffTotalNumber) {}
	
	public void foldersLoaded(Cursor folders) {}
	
	public void messagesReadChanged(String[] messageIds, boolean read) {}
	
	public void messagesMovedToFolder(String[] messageIds, int targetFolderId) {}
	
	public void messagesRemoved(String[] messageIds) {}
	
	public void messageContentUpdated(String messageId, int pageSize) {}
	
	public void messageContentLoaded(String messageId, int pageIndex, String content, boolean hasImages) {}
	
	public void messageContentLoadCompleted(String messageId) {}
	
	public void messageContentLoadFailed(String messageId) {}
	
	public void newMailReceived(Message latestMessage) {}
	
	public void pushMailReceived(int mailCount, Folder folder) {}
	
	/* Attachment */
	
	public void attachmentsLoaded(AttachmentList attachments) {}
	
	public void attachmentDownloadFailed(String messageId, int attachmentId) {}
	
	public void attachmentDownloadCompleted(String messageId, int attachmentId) {}
	
	public void attachmentDownloadCanceled(String messageId, int attachmentId) {}
	
	public void attachmentPreviewLoaded(String messageId, int attachmentId, String preview) {}
	
	public void attachmentPreviewCompleted(String messageId, int attachmentId) {}
	
	public void attachmentPreviewFailed(String messageId, int attachmentId) {}
	
	public void attachmentNavigateCompleted(String url, String page) {}
	
	public void attachmentNavigateFailed(String url) {}
	
	/* Extra */
	
	public void contactsSyncFailed() {}
	
	public void contactsSyncCompleted() {}
	
	public void contactsSyncCanceled() {}
	
	public void connectFailed() {}
	
	public void unknownErrorRaised() {}
	
	public void serverFailed(int errorCode) {}
	
	public void createSyncPopAccountCompleted() {}
	
	public void listSyncPopAccountFailed() {}
	
	public void listSyncPopAccountSuccess() {}
	
	public void searchResultLoaded(Cursor results) {}
	
	public void messageUpdatedInTmp(String messageId) {}
	
	/**
	 * Receives the exception itself, so a subclass can inspect or log the cause; the default drops
	 * it.
	 */
	public void commandExecuteFailed(Exception e) {}
}
