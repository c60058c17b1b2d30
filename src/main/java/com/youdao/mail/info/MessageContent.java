/*
 * Holds a message's id, its page list and its attachments as public fields with no behavior.
 */
package com.youdao.mail.info;

import java.util.LinkedList;

public class MessageContent {
	
	public String mailId;
	public MessagePageList pages;
	public LinkedList<Attachment> attachments;

}
