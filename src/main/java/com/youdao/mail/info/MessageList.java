/*
 * Declares an abstract list of messages tied to one folder, with append, indexed access, a count
 * and last-message lookup.
 */
package com.youdao.mail.info;

public abstract class MessageList {
	
	public abstract Folder getFolder();

	public abstract void setFolder(Folder folder);

	public abstract Message getLastMessage();

	public abstract void addMessage(Message message);

	public abstract Message getMessage(int index);

	public abstract int numberOfMessages();

}
