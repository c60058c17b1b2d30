package com.youdao.mail.info;

import android.database.Cursor;

/**
 * Message list from a cursor.
 * <p>
 * The getMessage(int pos) operation changes the cursor position and
 * always returns the same message object, so each message should be
 * processed before the next one is fetched.
 * 
 *
 */
public class CursorMessageList extends MessageList {
	
	/**
	 * Cursor to store the message data.
	 */
	private Cursor cursor;
	
	/**
	 * Message data structure, beside the cursor.
	 */
	private CursorMessage message;
	
	/**
	 * Contructed without caring the cursor content.
	 */
	public CursorMessageList() {
		// A single message object is created once and reused for every position. It gets its
		// cursor through changeCursor.
		message = new CursorMessage();
	}
	
	/**
	 * Get the cursor from which to get the data.
	 * 
	 * @return The cursor from which to get the data.
	 * @see #changeCursor
	 */
	public Cursor getCursor() {
		return cursor;
	}
	
	/**
	 * Change the cursor to another one.
	 * 
	 * @param cursor The new cursor for data.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		// Both references must change together so the shared message reads the same cursor the
		// list moves.
		message.changeCursor(cursor);
	}

	@Override
	public void addMessage(Message message) {
	}

	@Override
	public Folder getFolder() {
		
		// The folder is not tracked here, so this always returns null.
		return null;
	}

	/**
	 * Cause the cursor point to the specific position, and return the
	 * message at the position.
	 */
	@Override
	public Message getMessage(int pos) {
		// The position must be within 0 to count minus 1. The result of moveToPosition is not
		// checked.
		cursor.moveToPosition(pos);
		return message;
	}

	@Override
	public int numberOfMessages() {
		// A list with no cursor reports zero messages.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public void setFolder(Folder folder) {
	}

	@Override
	public Message getLastMessage() {
		// Returns null when the cursor is empty, because moveToLast then fails.
		return cursor.moveToLast() ? message : null;
	}

}
