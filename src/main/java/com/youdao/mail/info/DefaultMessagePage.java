package com.youdao.mail.info;

/**
 * Default implementation of the MessagePage.
 * 
 *
 */
public class DefaultMessagePage extends MessagePage {

	/**
	 * Content of this page.
	 */
	private String content;
	
	/**
	 * Index of this page in the mail.
	 */
	private int index;
	
	/**
	 * Indicates whether use proxy to load images in this page.
	 */
	private boolean useProxy = true;
	
	/**
	 * Indecate whether this page has images. Set to true is less 
	 * possible than false.
	 */
	private boolean hasImages = false;
	
	/**
	 * New pages default to using the proxy and to having no images. Content is null and the index
	 * is 0 until set.
	 */
	@Override
	public String getMailContent() {
		return content;
	}

	@Override
	public int pageIndex() {
		return index;
	}

	@Override
	public void setMailContent(String content) {
		this.content = content;
	}

	@Override
	public void setPageIndex(int index) {
		this.index = index;
	}

	@Override
	public void setProxy(boolean use) {
		useProxy = use;
	}

	@Override
	public boolean useProxy() {
		return useProxy;
	}

	@Override
	public boolean hasImages() {
		return hasImages;
	}

	@Override
	public void setHasImages(boolean hasImage) {
		this.hasImages = hasImage;
	}

}
