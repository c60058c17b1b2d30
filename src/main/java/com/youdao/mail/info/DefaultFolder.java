package com.youdao.mail.info;

/**
 * Default folder save the data as Java variable in memory.
 * 
 *
 */
public class DefaultFolder extends Folder {
	
	/**
	 * Folder id.
	 */
	public int id = -1;
	
	/**
	 * Name of the folder.
	 */
	public String name;
	
	/**
	 * Unread message number of this folder.
	 */
	public int unreadMessageNumber;
	
	/**
	 * Total message number of this folder.
	 */
	public int totalMessageNumber;
	
	/**
	 * Parses the layout Folder.toString writes: id, unread, total, name. For example, "3 2 10 My
	 * Box" gives id 3, unread 2, total 10 and name "My Box". A null value or fewer than four
	 * fields leaves everything unchanged. A non-numeric count throws NumberFormatException.
	 */
	public void read(String source) {
		if(source != null) {
			String [] temp = source.split(" ");
			if (temp.length >= 4) {
				id = Integer.parseInt(temp[0]);
				unreadMessageNumber = Integer.parseInt(temp[1]);
				totalMessageNumber = Integer.parseInt(temp[2]);
				name = temp[3];
				// Fields after the third space are rejoined with single spaces, so names
				// containing spaces survive a round trip.
				for (int i = 4; i < temp.length; i ++) {
					name += " " + temp[i];
				}
			}
		}
	}

	/**
	 * Folder constructed by nothing.
	 */
	public DefaultFolder() {
		super();
	}
	
	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int numberOfUnread() {
		return unreadMessageNumber;
	}

	@Override
	public int totalNumber() {
		return totalMessageNumber;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setTotalNumber(int number) {
		totalMessageNumber = number;
	}

	@Override
	public void setUnreadNumber(int number) {
		unreadMessageNumber = number;
	}

}
