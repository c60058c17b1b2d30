package com.youdao.mail.info;

/**
 * Default implementation of Attachment with memory data.
 * 
 *
 */
public class DefaultAttachment extends Attachment {
	
	/**
	 * Mail id of the attachment.
	 */
	private String mailId;
	
	/**
	 * Unique id of the attachment.
	 */
	private int id;
	
	/**
	 * Token to download the attachment.
	 */
	private String token;
	
	/**
	 * Name of the attachment.
	 */
	private String name;
	
	/**
	 * Size of the attachment.
	 */
	private int size = -1;
	
	/**
	 * Indicates if can support preview.
	 */
	private boolean supportPreview;
	
	/**
	 * Local download path.
	 */
	private String localPath;
	
	/**
	 * Attachment binary data.
	 */
	private byte [] data;
	
	/**
	 * Size starts at -1 until set. The strings and data start null, the id 0 and preview false.
	 */
	public DefaultAttachment() {
		
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param attachment attachment to copy from.
	 */
	public DefaultAttachment(Attachment attachment) {
		// Copies field by field through the getters. Copying a CursorAttachment therefore keeps
		// the current row's values after the cursor moves.
		this.mailId = attachment.getMailId();
		this.id = attachment.getId();
		this.token = attachment.getToken();
		this.name = attachment.getName();
		this.size = attachment.getSize();
		this.supportPreview = attachment.supportPreview();
		this.localPath = attachment.getLocalPath();
		// The returned array is assigned here, not cloned.
		this.data = attachment.getData();
	}
	
	@Override
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public void setSupportPreview(boolean supportPreview) {
		this.supportPreview = supportPreview;
	}

	@Override
	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setLocalPath(String path) {
		this.localPath = path;
	}

	@Override
	public void setId(int attachmentId) {
		this.id = attachmentId;
	}

	@Override
	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	@Override
	public void setData(byte[] data) {
		// Stores the array reference, so later changes to the caller's array show through.
		this.data = data;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public boolean supportPreview() {
		return supportPreview;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLocalPath() {
		return localPath;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getMailId() {
		return mailId;
	}

	@Override
	public byte[] getData() {
		return data;
	}

}
