/*
 * Declares an abstract, incrementally filled list of a message's pages. needMorePage compares the
 * loaded page count with the declared total, so 2 of 5 gives true and 5 of 5 gives false.
 */
package com.youdao.mail.info;

public abstract class MessagePageList {
	
	public abstract int getCurrentPagesNumber();

	public abstract int getTotalPagesNumber();

	public abstract void setTotalPagesNumber(int total);

	public abstract MessagePage getFirstPage();

	public abstract MessagePage getLastPage();

	public abstract void addPage(MessagePage page);

	public abstract MessagePage getPage(int index);
	
	public boolean needMorePage() {
		return this.getCurrentPagesNumber() < this.getTotalPagesNumber();
	}
	
	public boolean isEmpty() {
		return (this.getCurrentPagesNumber() == 0);
	}

}
