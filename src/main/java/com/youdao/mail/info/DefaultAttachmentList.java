package com.youdao.mail.info;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * List default memory mail Attachment.
 * 
 *
 */
public class DefaultAttachmentList extends AttachmentList {
	
	/**
	 * Attachments stored in a list.
	 */
	private LinkedList<Attachment> attachments;
	
	/**
	 * Iterator for the list.
	 */
	private Iterator<Attachment> iterator;
	
	/**
	 * Contruct a attachment list.
	 * @param attachments attachment list to set.
	 */
	public DefaultAttachmentList(LinkedList<Attachment> attachments) {
		// Uses the given list itself, so later changes made by the caller are visible here.
		this.attachments = attachments;
	}
	
	/**
	 * Constructed a Attachment list without any data.
	 */
	public DefaultAttachmentList() {
		this.attachments = new LinkedList<Attachment>();
	}
	
	@Override
	public void appendAttachment(Attachment attachment) {
		// Appending during an iteration makes the next moveNext throw
		// ConcurrentModificationException.
		attachments.add(attachment);
	}

	@Override
	public Attachment getLastAttachment() {
		// Throws NoSuchElementException when the list is empty.
		return attachments.getLast();
	}

	@Override
	public boolean haveMore() {
		// The iterator is null until reset is called, so reset must come before haveMore and
		// moveNext.
		return iterator.hasNext();
	}

	@Override
	public Attachment moveNext() {
		return iterator.next();
	}

	@Override
	public int numberOfAttachments() {
		return attachments.size();
	}

	@Override
	public void reset() {
		iterator = attachments.iterator();
	}

}
