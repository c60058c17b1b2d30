package com.youdao.mail.controller;

import com.youdao.mail.info.Account;
import com.youdao.mail.info.AttachmentPreview;
import com.youdao.mail.info.AttachmentUploadResult;
import com.youdao.mail.info.DefaultMessageList;
import com.youdao.mail.info.DefaultMessagePageList;
import com.youdao.mail.info.Folder;
import com.youdao.mail.info.MailContact;
import com.youdao.mail.info.MessageContent;
import com.youdao.mail.info.MessageList;
import com.youdao.mail.info.PopAccount;

import java.util.LinkedList;

/**
 * Collects the parsed parts of one server reply in public fields, any of which may stay null.
 * Lists are created on demand: the create methods append an empty entry, which getLast then
 * returns for filling.
 */
public class MailServerMessage {
	public Account account;
	public LinkedList<Folder> folders;
	public LinkedList<MessageList> messages;
	public int resultCode;
	public String newSessionId;
	public String navigatePage;
	public LinkedList<MessageContent> contents;
	public LinkedList<PopAccount> accounts;
	public AttachmentPreview preview;
	public AttachmentUploadResult attachmentUploadResult;
	public LinkedList<MailContact> contacts;
	
	public void createNewMessageList() {
		if (messages == null)
			messages = new LinkedList<MessageList>();
		messages.add(new DefaultMessageList());
	}
	
	/**
	 * These getters throw NullPointerException while the list is still null and
	 * NoSuchElementException when it is empty.
	 */
	public MessageList getFirstMessageList() {
		return messages.getFirst();
	}
	
	public MessageList getLastMessageList() {
		return messages.getLast();
	}
	
	public void createNewMessageContent() {
		if (contents == null)
			contents = new LinkedList<MessageContent>();
		MessageContent content = new MessageContent();
		// Each new content starts with an empty page list so its pages can be added straight away.
		content.pages = new DefaultMessagePageList();
		contents.add(content);
	}
	
	public MessageContent getFirstMessageContent() {
		return contents.getFirst();
	}
	
	public MessageContent getLastMessageContent() {
		return contents.getLast();
	}
	
	/**
	 * No method here creates accounts, so that list must be assigned before this is called.
	 */
	public PopAccount getLastPopAccount() {
		return accounts.getLast();
	}
}
