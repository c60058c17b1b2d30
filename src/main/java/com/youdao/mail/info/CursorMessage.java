/*
 * Presents the current row of an Android Cursor as a Message, reading each field on demand by
 * fixed column index instead of copying values out. Every getter reads whichever row the cursor
 * points at when it is called, so the caller must position the cursor first, and the same object
 * shows a new row after each move. Setters do nothing, so values change only in the underlying
 * data. The no-argument constructor leaves the cursor null until changeCursor supplies one, and
 * any getter called before that throws NullPointerException.
 */
package com.youdao.mail.info;

import android.database.Cursor;
import android.text.format.Time;

/**
 * Mobile message with cursor as the data source.
 * 
 *
 */
public class CursorMessage extends Message {
	/**
	 * Column indexes that the query projection must follow; MAIL_ID at 0 through ORIGIN at 17 name
	 * eighteen columns in this order.
	 */
	public static final int MAIL_ID = 0;
	public static final int USER_ID = 1;
	public static final int FOLDER_ID = 2;
	public static final int IS_READ = 3;
	public static final int IS_REPLIED = 4;
	public static final int IS_FORWARD = 5;
	public static final int SUBJECT = 6;
	public static final int SUMMARY = 7;
	public static final int FROM = 8;
	public static final int TO = 9;
	public static final int CC = 10;
	public static final int BCC = 11;
	public static final int SIZE = 12;
	public static final int NUMBERS = 13;
	public static final int PRIORITY = 14;
	public static final int DATE = 15;
	public static final int ATTACHMENTS = 16;
	public static final int ORIGIN = 17;
	
	/**
	 * Cursor with all of the mail data.
	 */
	private Cursor cursor;
	
	public CursorMessage() {
		
	}
	
	/**
	 * Contructed with a data cursor.
	 * 
	 * @param cursor mail data source.
	 */
	public CursorMessage(Cursor cursor) {
		this.cursor = cursor;
	}
	
	public Cursor getCursor() {
		return cursor;
	}
	
	/**
	 * Replaces the data source while keeping this object, so anyone holding it then reads from the
	 * new cursor.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
	}
	
	@Override
	public Address getCcAddress() {
		// Builds a new Address from the stored string on every call, so repeated calls return
		// distinct objects.
		return new Address(cursor.getString(CC));
	}

	@Override
	public Time getDate() {
		Time time = new Time();
		// The DATE column is read as milliseconds since the epoch, the unit Time.set(long)
		// expects.
		time.set(cursor.getLong(DATE));
		return time;
	}

	@Override
	public int getFolderId() {
		return cursor.getInt(FOLDER_ID);
	}

	@Override
	public Address getFromAddress() {
		return new Address(cursor.getString(FROM));
	}

	@Override
	public String getMailId() {
		return cursor.getString(MAIL_ID);
	}

	@Override
	public int getPriority() {
		return cursor.getInt(PRIORITY);
	}

	@Override
	public int getSize() {
		return cursor.getInt(SIZE);
	}

	@Override
	public String getSubject() {
		return cursor.getString(SUBJECT);
	}

	@Override
	public String getSummary() {
		return cursor.getString(SUMMARY);
	}

	@Override
	public Address getToAddress() {
		return new Address(cursor.getString(TO));
	}

	@Override
	public boolean isForward() {
		// Only a stored 1 counts as true; values such as 2 or -1 read as false.
		return cursor.getInt(IS_FORWARD) == 1;
	}

	@Override
	public boolean isRead() {
		return cursor.getInt(IS_READ) == 1;
	}

	@Override
	public boolean isReply() {
		return cursor.getInt(IS_REPLIED) == 1;
	}

	/**
	 * The setter bodies are empty because the cursor is a read-only source.
	 */
	@Override
	public void setCcAddress(Address cc) {
		
	}

	@Override
	public void setDate(Time date) {
		
	}

	@Override
	public void setFolderId(int folderId) {
		
	}

	@Override
	public void setForward(boolean isForward) {
		
	}

	@Override
	public void setFromAddress(Address from) {
		
	}

	@Override
	public void setMailId(String mailId) {
		
	}

	@Override
	public void setPriority(int priority) {
		
	}

	@Override
	public void setRead(boolean isRead) {
		
	}

	@Override
	public void setReply(boolean isReply) {
		
	}

	@Override
	public void setSize(int size) {
		
	}

	@Override
	public void setSubject(String subject) {
		
	}

	@Override
	public void setSummary(String summary) {
		
	}

	@Override
	public void setToAddress(Address to) {
		
	}

	@Override
	public int getAttachment() {
		return cursor.getInt(ATTACHMENTS);
	}

	@Override
	public void setAttachment(int attachments) {
		
	}

	@Override
	public int numberOfPages() {
		return cursor.getInt(NUMBERS);
	}

	@Override
	public void setNumberOfPages(int page) {
		
	}

	@Override
	public Address getBccAddress() {
		return new Address(cursor.getString(BCC));
	}

	@Override
	public void setBccAddress(Address bcc) {
		
	}

	@Override
	public int getAccountId() {
		return cursor.getInt(USER_ID);
	}

	@Override
	public void setAccountId(int accountId) {
		
	}
	
	@Override
	public String getOriginMailId() {
		return cursor.getString(ORIGIN);
	}

	@Override
	public void setOrigin(String origin) {
	}

}
