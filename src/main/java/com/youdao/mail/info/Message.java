/*
 * Defines the abstract mail-header model. Subclasses supply storage through paired getters and
 * setters, and the concrete methods here work only through those accessors. copyFrom moves every
 * property from one instance to another. readFrom and writeToParcel exchange a seven-field subset
 * with an Android Parcel in one fixed order, so a header can be rebuilt from exactly what
 * writeToParcel wrote.
 */
package com.youdao.mail.info;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import java.util.Random;

public abstract class Message implements Parcelable{
	
	public abstract Address getFromAddress();

	public abstract Address getToAddress();

	public abstract Address getCcAddress();

	public abstract Address getBccAddress();

	public abstract void setFromAddress(Address address);

	public abstract void setToAddress(Address address);

	public abstract void setCcAddress(Address address);

	public abstract void setBccAddress(Address address);

	public abstract String getSubject();

	public abstract void setSubject(String subject);

	public abstract String getSummary();

	public abstract void setSummary(String summary);

	public abstract Time getDate();

	public abstract void setDate(Time date);
	
	public abstract int getPriority();
	
	public abstract void setPriority(int priority);

	public abstract int getSize();
	
	public abstract void setSize(int size);

	public abstract int getAttachment();

	public abstract void setAttachment(int attachment);
	
	public abstract void setAccountId(int accountId);
	
	public abstract int getAccountId();
	
	public abstract int getFolderId();

	public abstract void setFolderId(int folderId);
	
	public abstract boolean isRead();
	
	public abstract void setRead(boolean isRead);
	
	public abstract boolean isReply();
	
	public abstract void setReply(boolean isReply);
	
	public abstract boolean isForward();
	
	public abstract void setForward(boolean isForward);
	
	public abstract void setMailId(String id);
	
	public abstract String getMailId();
	
	public abstract void setOrigin(String origin);
	
	public abstract String getOriginMailId();
	
	public abstract int numberOfPages();
	
	public abstract void setNumberOfPages(int pages);
	
	/**
	 * Builds a 20-character id of lowercase letters, each chosen as 'a' plus nextInt(26), so a
	 * draw of 2 appends 'c'. The generator is seeded with the current millisecond time, and the
	 * result is stored through setMailId.
	 */
	public void generateMessageId() {
		Random random = new Random(System.currentTimeMillis());
		StringBuffer buffer = new StringBuffer(20);
		for (int i = 0; i < 20; i++){
			buffer.append((char)('a'+random.nextInt(26)));
		}
		setMailId(buffer.toString());
	}
	
	/**
	 * True only when both the to and from addresses are null; a cc or bcc address alone does not
	 * change the answer.
	 */
	public boolean isOldMessage() {
		return (this.getToAddress() == null && this.getFromAddress() == null);
	}
	
	/**
	 * Copies all eighteen settable properties from source through its getters into this instance's
	 * setters; origin is read from getOriginMailId.
	 */
	public void copyFrom(Message source) {
		this.setAccountId(source.getAccountId());
		this.setAttachment(source.getAttachment());
		this.setBccAddress(source.getBccAddress());
		this.setCcAddress(source.getCcAddress());
		this.setDate(source.getDate());
		this.setFolderId(source.getFolderId());
		this.setForward(source.isForward());
		this.setFromAddress(source.getFromAddress());
		this.setMailId(source.getMailId());
		this.setNumberOfPages(source.numberOfPages());
		this.setOrigin(source.getOriginMailId());
		this.setPriority(source.getPriority());
		this.setRead(source.isRead());
		this.setReply(source.isReply());
		this.setSize(source.getSize());
		this.setSubject(source.getSubject());
		this.setSummary(source.getSummary());
		this.setToAddress(source.getToAddress());
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: mail id, folder id, from address, subject,
	 * summary, attachment, date millis. Any other order would shift values into the wrong fields.
	 * Properties not carried in the parcel keep their current values.
	 */
	public void readFrom(Parcel source) {
		this.setMailId(source.readString());
		this.setFolderId(source.readInt());
		this.setFromAddress(new Address(source.readString()));
		this.setSubject(source.readString());
		this.setSummary(source.readString());
		this.setAttachment(source.readInt());
		Time time = new Time();
		time.set(source.readLong());
		this.setDate(time);
	}
	
	@Override
	public int describeContents() {
        return 0;
    }
	
	/**
	 * Requires a non-null from address and date, since both are dereferenced. The date travels as
	 * epoch milliseconds from Time.toMillis.
	 */
	@Override
    public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(this.getMailId());
		dest.writeInt(this.getFolderId());
		dest.writeString(this.getFromAddress().toString());
		dest.writeString(this.getSubject());
		dest.writeString(this.getSummary());
		dest.writeInt(this.getAttachment());
		dest.writeLong(this.getDate().toMillis(true));
    }
}
