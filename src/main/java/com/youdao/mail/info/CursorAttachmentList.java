package com.youdao.mail.info;

import android.database.Cursor;

/**
 * Attachment list comes from a cursor.
 * 
 *
 */
public class CursorAttachmentList extends AttachmentList {

	/**
	 * Cursor to store the attachments.
	 */
	private Cursor attachments;
	
	/**
	 * Current position of the cursor.
	 */
	private int currentPosition;
	
	/**
	 * Current attachment.
	 */
	private CursorAttachment currentAttachment;
	
	/**
	 * Constructed with the cursor to get data.
	 * 
	 * @param attachments cursor to get the data.
	 */
	public CursorAttachmentList(Cursor attachments) {
		this.attachments = attachments;
		// One attachment object is shared by every call. It reflects whichever row the cursor is
		// on, so each returned attachment is only valid until the next move.
		currentAttachment = new CursorAttachment(this.attachments);
	}
	
	@Override
	public void appendAttachment(Attachment attachment) {
		//cursor do not support append
	}

	@Override
	public Attachment getLastAttachment() {
		attachments.moveToLast();
		return currentAttachment;
	}

	@Override
	public boolean haveMore() {
		return currentPosition < attachments.getCount();
	}

	@Override
	public Attachment moveNext() {
		// Moves to the current position, then increments it, so the first call after reset reads
		// row 0.
		attachments.moveToPosition(currentPosition++);
		return currentAttachment;
	}

	@Override
	public int numberOfAttachments() {
		return attachments.getCount();
	}

	@Override
	public void reset() {
		// Only rewinds the counter. The cursor itself moves on the next moveNext.
		currentPosition = 0;
	}

}
