package com.youdao.mail.info;

/**
 * Folder is the message container.
 * 
 *
 */
public abstract class Folder {
	/**
	 * Folder for message been sending.
	 */
	public static final int SENDING_BOX_TYPE = 0;
	
	/**
	 * Folder for storing messages.
	 */
	public static final int INBOX_TYPE = 1;
	
	/**
	 * Folder for storing drafts.
	 */
	public static final int DRAFT_TYPE = 2;
	
	/**
	 * Folder for storing sent messages.
	 */
	public static final int SENT_TYPE = 3;
	
	/**
	 * Folder for trash.
	 */
	public static final int TRASH_TYPE = 4;
	
	/**
	 * Folder for rubbish mail.
	 */
	public static final int RUBBISH_TYPE = 5;
	
	public static final int VIRUS_TYPE = 6;
	
	public static final int AD_TYPE = 7;
	
	/**
	 * The type constants double as folder ids. Only id 4, the trash type, counts as trash.
	 */
	public static boolean isTrashFolder(int folderId) {
		boolean isTrash = false;
		switch (folderId) {
		case TRASH_TYPE:
				isTrash = true;
			break;
		}
		return isTrash;  
	}
	
	public boolean isTrashFolder() {
		return isTrashFolder(getId());
	}	
	
	public static boolean supportSyncTrashFolder() {
		return false;
	}
	
	public static boolean supportSyncSentFolder() {
		return true;
	}
	
	/**
	 * Sending box and drafts are always local. Sent and trash are local only when their sync
	 * switch is off: with the current switches, sent syncs and trash stays local. Any other id is
	 * not local.
	 */
	public static boolean isLocalFolder(int folderId) {
		boolean isLocal = false;
		switch (folderId) {
		case SENDING_BOX_TYPE:
		case DRAFT_TYPE:
			isLocal = true;
			break;
		case SENT_TYPE:
			isLocal = !supportSyncSentFolder();
			break;
		case TRASH_TYPE:
			isLocal = !supportSyncTrashFolder();
			break;
		}
		return isLocal;  
	}
	
	public static boolean isPreloadFolder(int folderId) {
		// Examples: inbox (1) syncs and preloads, sent (3) syncs but is not preloaded, and virus
		// (6) does neither.
		boolean isPreloadFolder = isSyncFolder(folderId) && folderId != SENT_TYPE;
		return isPreloadFolder;
	}
	
	public static boolean isSyncFolder(int folderId) {
		// Everything that is not local syncs except the virus folder. Rubbish, ad and unknown ids
		// all count as sync folders.
		return !isLocalFolder(folderId) && folderId != VIRUS_TYPE;
	}
	
	public boolean isLocalFolder() {
		return isLocalFolder(getId());
	}
	
	public boolean isSyncFolder() {
		return isSyncFolder(getId());
	}

	/**
	 * Get the id of this folder.
	 * 
	 * @return The id.
	 * @see #setId(int id)
	 */
	public abstract int getId();
	
	/**
	 * Get the total number of messages in this folder.
	 * 
	 * @return The number.
	 * @see #setTotalNumber(int number)
	 */
	public abstract int totalNumber();
	
	/**
	 * Get the folder name.
	 * 
	 * @return The name.
	 * @see #setName(String)
	 */
	public abstract String getName();
	
	/**
	 * Get the unread number of this folder.
	 * @return The number.
	 * @see #setUnreadNumber(int)
	 */
	public abstract int numberOfUnread();
	
	/**
	 * Set the id.
	 * 
	 * @param id id to set.
	 * @see #getId()
	 */
	public abstract void setId(int id);
	
	/**
	 * Set folder name.
	 * 
	 * @param name name to set.
	 * @see #getName()
	 */
	public abstract void setName(String name);
	
	/**
	 * Set total number of message in this folder.
	 * 
	 * @param number the number to set.
	 * @see #totalNumber()
	 */
	public abstract void setTotalNumber(int number);
	
	/**
	 * Set unread number of message in this folder.
	 * 
	 * @param number the number to set.
	 * @see #numberOfUnread()
	 */	
	public abstract void setUnreadNumber(int number);

	@Override
	public String toString() {
		// Writes id, unread, total and name separated by single spaces. DefaultFolder.read parses
		// this same order, so the two must change together.
		StringBuffer buffer = new StringBuffer();
		buffer.append(getId()).append(' ');
		buffer.append(numberOfUnread()).append(' ');
		buffer.append(totalNumber()).append(' ');
		buffer.append(getName());
		return buffer.toString();
	}
}
