package com.youdao.mail.info;

import java.util.LinkedList;

/**
 * Default implementation of MessageList. With a LinkedList
 * in memory to store the mails.
 * 
 *
 */
public class DefaultMessageList extends MessageList {
	
	/**
	 * Folder that stores this message.
	 */
	private Folder folder;
	
	/**
	 * Messages contained in this list.
	 */
	public LinkedList<Message> messages;
	
	/**
	 * Init the message list without any concerns.
	 */
	public DefaultMessageList() {
		// Starts with an empty DefaultFolder with id -1, so getFolder returns an object before any
		// setFolder.
		folder = new DefaultFolder();
		messages = new LinkedList<Message>();
	}
	
	@Override
	public Folder getFolder() {
		return folder;
	}

	@Override
	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	@Override
	public void addMessage(Message message) {
		messages.add(message);
	}

	@Override
	public Message getMessage(int pos) {
		// LinkedList.get walks the list, so the cost grows with the position. A bad position
		// throws IndexOutOfBoundsException.
		return messages.get(pos);
	}

	@Override
	public int numberOfMessages() {
		return messages.size();
	}

	public LinkedList<Message> getMessageList() {
		// Returns the live list, not a copy.
		return messages;
	}

	@Override
	public Message getLastMessage() {
		// Throws NoSuchElementException when the list is empty, while the cursor list returns
		// null.
		return messages.getLast();
	}

}
