package com.youdao.mail.info;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

/**
 * Default mail message purely in memory.
 * 
 *
 */
public class DefaultMessage extends Message {

	/**
	 * Rebuilds a DefaultMessage through readFrom. Parcel values must be read back in the same
	 * order they were written.
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			return new DefaultMessage(in);
		}

		@Override
		public Message[] newArray(int size) {
			// The array is typed as Message, matching the creator's type.
			return new Message[size];
		}
	};

	/**
	 * Mail id unique to mail.
	 */
	private String mailId;
	
	/**
	 * Id of the parent folder of this mail.
	 */
	private int folderId = -1;
	
	/**
	 * Account id is -1 until set, like folder id, size and priority.
	 */
	private int accountId = -1;
	
	/**
	 * Size of the mail.
	 */
	private int size = -1;
	
	/**
	 * Priority of this mail.
	 */
	private int priority = -1;
	
	/**
	 * Indicate whether this mail has been read.
	 */
	private boolean read;
	
	/**
	 * Indicate whether this mail has been replied.
	 */
	private boolean replied;
	
	/**
	 * Indicate whether this mail has been forward.
	 */
	private boolean forwarded;
	
	/**
	 * Subject of this mail.
	 */
	private String subject;
	
	/**
	 * Summary of this mail.
	 */
	private String summary;
	
	/**
	 * Address from which this mail is sent.
	 */
	private Address from;
	
	/**
	 * Address to which this mail is send.
	 */
	private Address to;
	
	/**
	 * Address cced to this mail.
	 */
	private Address cc;
	
	/**
	 * Address bcced to this mail.
	 */
	private Address bcc;
	
	/**
	 * Date of which this mail is sent.
	 */
	private Time date;
	
	/**
	 * Number of attachments.
	 */
	private int attachments;
	
	/**
	 * number of pages.
	 */
	private int totalPages = 1;
	
	/**
	 * The origin mail id, returned by getOriginMailId.
	 */
	private String origin;
	
	/**
	 * Fields keep their defaults. Ids, size and priority are -1, pages are 1, flags are false and
	 * references are null.
	 */
	public DefaultMessage() {
		
	}
	
	/**
	 * Constructor with parcel.
	 * 
	 * @param in parcel contains this message.
	 */
	public DefaultMessage(Parcel in) {
		readFrom(in);
	}
	
	/**
	 * Constructor with Message.
	 * 
	 * @param message message to copy from.
	 */
	public DefaultMessage(Message message) {
		copyFrom(message);
	}

	@Override
	public Address getCcAddress() {
		return cc;
	}

	@Override
	public Address getFromAddress() {
		return from;
	}

	@Override
	public String getMailId() {
		return mailId;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public String getSummary() {
		return summary;
	}

	@Override
	public Address getToAddress() {
		return to;
	}

	@Override
	public boolean isForward() {
		return forwarded;
	}

	@Override
	public boolean isRead() {
		return read;
	}

	@Override
	public boolean isReply() {
		return replied;
	}

	@Override
	public void setCcAddress(Address cc) {
		this.cc = cc;
	}

	@Override
	public void setForward(boolean isForward) {
		forwarded = isForward;
	}

	@Override
	public void setFromAddress(Address from) {
		this.from = from;
	}

	@Override
	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public void setRead(boolean isRead) {
		read = isRead;
	}

	@Override
	public void setReply(boolean isReply) {
		replied = isReply;
	}

	@Override
	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Override
	public void setToAddress(Address to) {
		this.to = to;
	}

	@Override
	public Time getDate() {
		return date;
	}

	@Override
	public void setDate(Time date) {
		// Stores the Time reference itself. Time is mutable, so later changes by the caller show
		// in this message.
		this.date = date;
	}

	@Override
	public int getFolderId() {
		return folderId;
	}

	@Override
	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	@Override
	public int getAttachment() {
		return attachments;
	}

	@Override
	public void setAttachment(int attachments) {
		this.attachments = attachments;
	}

	@Override
	public int numberOfPages() {
		return totalPages;
	}

	@Override
	public void setNumberOfPages(int page) {
		// Defaults to 1 until set.
		totalPages = page;
	}

	@Override
	public int getAccountId() {
		return accountId;
	}

	@Override
	public Address getBccAddress() {
		return bcc;
	}

	@Override
	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	@Override
	public void setBccAddress(Address bcc) {
		this.bcc = bcc;
	}
	
	@Override
	public String getOriginMailId() {
		return origin;
	}

	@Override
	public void setOrigin(String origin) {
		this.origin = origin;
	}
}
