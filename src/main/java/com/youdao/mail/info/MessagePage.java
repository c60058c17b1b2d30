/*
 * Declares an abstract page of a message body: its index, its content text, and flags for whether
 * it has images and whether it uses a proxy.
 */
package com.youdao.mail.info;

public abstract class MessagePage {
	
	public abstract int pageIndex();

	public abstract void setPageIndex(int index);
	
	public abstract String getMailContent();
	
	public abstract void setMailContent(String content);
	
	public abstract boolean hasImages();
	
	public abstract void setHasImages(boolean has);
	
	public abstract boolean useProxy();
	
	public abstract void setProxy(boolean use);

}
