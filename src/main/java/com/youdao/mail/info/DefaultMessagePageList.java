package com.youdao.mail.info;

import java.util.LinkedList;

/**
 * Default implementation of the pages. Stores the pages in a 
 * LinkedList.
 * 
 *
 */
public class DefaultMessagePageList extends MessagePageList {

	/**
	 * MessagePages in this list.
	 */
	private LinkedList<MessagePage> pages;
	
	/**
	 * Total number for the pages. Call <code>setTotalPagesNumber(int number)</code>
	 * to set it to the true value other than just the number of the pages in the list.
	 */
	private int totalNumber;
	
	/**
	 * Constructed without any concerns.
	 */
	public DefaultMessagePageList() {
		pages = new LinkedList<MessagePage>();
	}
	
	@Override
	public void addPage(MessagePage page) {
		pages.add(page);
	}

	@Override
	public MessagePage getPage(int index) {
		// LinkedList.get walks the list. A bad index throws IndexOutOfBoundsException.
		return pages.get(index);
	}

	@Override
	public MessagePage getLastPage() {
		// Throws NoSuchElementException when no page has been added. The same applies to
		// getFirstPage.
		return pages.getLast();
	}

	@Override
	public MessagePage getFirstPage() {
		return pages.getFirst();
	}

	@Override
	public int getCurrentPagesNumber() {
		return pages.size();
	}

	@Override
	public int getTotalPagesNumber() {
		// Never reports fewer than the pages held. With 3 pages, a total of 0 gives 3 and a total
		// of 5 gives 5.
		return totalNumber < getCurrentPagesNumber() ? getCurrentPagesNumber() : totalNumber;
	}

	@Override
	public void setTotalPagesNumber(int number) {
		totalNumber = number;
	}

}
