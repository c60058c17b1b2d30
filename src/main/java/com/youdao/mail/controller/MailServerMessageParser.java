/*
 * Builds one MailServerMessage from a server's XML answer by reacting to SAX events as the
 * document streams through. parse makes a fresh handler for each stream, because inMails, page and
 * text hold state for one document only. startElement turns each element into an object and hangs
 * it on the message. A folder goes into the last message list while inside mails, and into the
 * top-level folder list otherwise. Page, preview and navigate elements open a text buffer that
 * characters fills and endElement moves into its target; bad numbers or dates abort the parse with
 * a SAXException.
 */
package com.youdao.mail.controller;

import android.text.format.Time;

import com.youdao.mail.info.Account;
import com.youdao.mail.info.Address;
import com.youdao.mail.info.Attachment;
import com.youdao.mail.info.AttachmentPreview;
import com.youdao.mail.info.AttachmentUploadResult;
import com.youdao.mail.info.DefaultAttachment;
import com.youdao.mail.info.DefaultFolder;
import com.youdao.mail.info.DefaultMessage;
import com.youdao.mail.info.DefaultMessagePage;
import com.youdao.mail.info.Folder;
import com.youdao.mail.info.MailContact;
import com.youdao.mail.info.MessageContent;
import com.youdao.mail.info.PopAccount;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one answer of the mail API server into a MailServerMessage. The wire format:
 * <pre>
 * &lt;result code="200" sid=".."&gt; children, any number, in any order &lt;/result&gt;
 *   code: resultCode, 200 or an error code; sid (optional): newSessionId
 *   &lt;account core= sess= sid=/&gt;          the account, with its cookie
 *   &lt;folder id= name= unread= total=/&gt;     a folder
 *   &lt;mails&gt;                                   a new message list holding
 *     &lt;folder id= name= unread= total=/&gt;   the list's folder, and
 *     &lt;mail id= fid= read= replied= forwarded= from= to= cc= bcc= subject= summary= date=
 *        size= priority= attachments= pages= origin=/&gt;   its mails; a mail the client named
 *        as known carries only id and the three flags; dates as MailServerConnector.formatDate
 *   &lt;content mid= pages=&gt;                   a new message content holding
 *     &lt;page index= images= proxy=&gt;text&lt;/page&gt; and &lt;attach id= name= size= preview=/&gt;
 *   &lt;pop fid= name= username= delegated=/&gt;  a POP account
 *   &lt;preview mid= attachid= page= total=&gt;html&lt;/preview&gt;
 *   &lt;upload token= finished=/&gt;
 *   &lt;contact id= name= email= phone=/&gt;
 *   &lt;navigate&gt;html&lt;/navigate&gt;
 * </pre>
 * Flags are "1" for true.
 */
public class MailServerMessageParser extends DefaultHandler {

	/**
	 * Mail dates are parsed with this pattern in the device's default time zone, since no zone is
	 * set on the format.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The result that parse hands back; its lists are created only when the first element of their
	 * kind arrives, so a list stays null when none came.
	 */
	private final MailServerMessage message = new MailServerMessage();
	/**
	 * True between the start and end of mails; only the folder branch reads it.
	 */
	private boolean inMails;
	/**
	 * The page being filled between a page start and its end; endElement stores it.
	 */
	private DefaultMessagePage page;
	/**
	 * Collects text only while a page, preview or navigate element is open; null otherwise, so
	 * characters drops all other text, such as whitespace between elements.
	 */
	private StringBuilder text;

	public static MailServerMessage parse(InputStream input)
			throws ParserConfigurationException, SAXException, IOException {
		// A handler is never reused, because its fields would carry over from an earlier document.
		MailServerMessageParser handler = new MailServerMessageParser();
		// The SAX parser returns only after the whole document has been read, so the message is
		// complete when it is returned.
		SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
		return handler.message;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		if ("result".equals(qName)) {
			// A missing code attribute leaves 0.
			message.resultCode = number(attrs, "code", 0);
			message.newSessionId = attrs.getValue("sid");
		} else if ("account".equals(qName)) {
			message.account = new Account();
			message.account.cookie = new Account.Cookie(attrs.getValue("core"),
					attrs.getValue("sess"), attrs.getValue("sid"));
		} else if ("folder".equals(qName)) {
			DefaultFolder folder = new DefaultFolder();
			// A missing id is stored as -1; missing counts become 0.
			folder.id = number(attrs, "id", -1);
			folder.name = attrs.getValue("name");
			folder.unreadMessageNumber = number(attrs, "unread", 0);
			folder.totalMessageNumber = number(attrs, "total", 0);
			// Relies on createNewMessageList having run at the mails start, so the folder names
			// the list being built.
			if (inMails) {
				message.getLastMessageList().setFolder(folder);
			} else {
				if (message.folders == null) {
					message.folders = new LinkedList<Folder>();
				}
				message.folders.add(folder);
			}
		} else if ("mails".equals(qName)) {
			// Each mails element starts its own list, so one answer can carry several lists; later
			// mail and folder elements go to the newest one.
			message.createNewMessageList();
			inMails = true;
		} else if ("mail".equals(qName)) {
			message.getLastMessageList().addMessage(mail(attrs));
		} else if ("content".equals(qName)) {
			message.createNewMessageContent();
			MessageContent content = message.getLastMessageContent();
			content.mailId = attrs.getValue("mid");
			// A missing pages attribute gives a total of 0.
			content.pages.setTotalPagesNumber(number(attrs, "pages", 0));
		} else if ("page".equals(qName)) {
			page = new DefaultMessagePage();
			page.setPageIndex(number(attrs, "index", 0));
			page.setHasImages(flag(attrs, "images"));
			page.setProxy(flag(attrs, "proxy"));
			// Starting a new buffer drops any text left from an earlier element; text of any
			// element nested inside the page is appended too.
			text = new StringBuilder();
		} else if ("attach".equals(qName)) {
			MessageContent content = message.getLastMessageContent();
			if (content.attachments == null) {
				content.attachments = new LinkedList<Attachment>();
			}
			DefaultAttachment attachment = new DefaultAttachment();
			// The attachment takes its mail id from the latest content, so an attach element must
			// come after a content start.
			attachment.setMailId(content.mailId);
			attachment.setId(number(attrs, "id", 0));
			attachment.setName(attrs.getValue("name"));
			attachment.setSize(number(attrs, "size", -1));
			attachment.setSupportPreview(flag(attrs, "preview"));
			content.attachments.add(attachment);
		} else if ("pop".equals(qName)) {
			if (message.accounts == null) {
				message.accounts = new LinkedList<PopAccount>();
			}
			// A missing fid gives 0.
			PopAccount account = new PopAccount(number(attrs, "fid", 0), attrs.getValue("name"),
					attrs.getValue("username"));
			account.setDelegated(flag(attrs, "delegated"));
			message.accounts.add(account);
		} else if ("preview".equals(qName)) {
			AttachmentPreview preview = new AttachmentPreview();
			preview.mailId = attrs.getValue("mid");
			preview.attachmentId = number(attrs, "attachid", 0);
			preview.currentPage = number(attrs, "page", 0);
			preview.totalPages = number(attrs, "total", 0);
			message.preview = preview;
			text = new StringBuilder();
		} else if ("upload".equals(qName)) {
			AttachmentUploadResult result = new AttachmentUploadResult();
			result.token = attrs.getValue("token");
			result.finishedSize = number(attrs, "finished", 0);
			message.attachmentUploadResult = result;
		} else if ("contact".equals(qName)) {
			if (message.contacts == null) {
				message.contacts = new LinkedList<MailContact>();
			}
			MailContact contact = new MailContact();
			contact.id = attrs.getValue("id");
			contact.name = attrs.getValue("name");
			contact.mailAddress = attrs.getValue("email");
			contact.phoneNumber = attrs.getValue("phone");
			message.contacts.add(contact);
		} else if ("navigate".equals(qName)) {
			text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("mails".equals(qName)) {
			inMails = false;
		} else if ("page".equals(qName)) {
			// SAX may deliver one text in several characters calls; the buffer joins all of them
			// before the page is stored.
			page.setMailContent(text.toString());
			message.getLastMessageContent().pages.addPage(page);
			// Clearing the buffer stops text that follows the end tag from being appended.
			text = null;
		} else if ("preview".equals(qName)) {
			message.preview.content = text.toString();
			text = null;
		} else if ("navigate".equals(qName)) {
			message.navigatePage = text.toString();
			text = null;
		}
	}

	/**
	 * A known mail carries only id and the three flags, so its other fields take the defaults
	 * below: folder -1, no addresses, size and priority -1, no attachments, one page and no date.
	 */
	private static DefaultMessage mail(Attributes attrs) throws SAXException {
		DefaultMessage mail = new DefaultMessage();
		mail.setMailId(attrs.getValue("id"));
		mail.setRead(flag(attrs, "read"));
		mail.setReply(flag(attrs, "replied"));
		mail.setForward(flag(attrs, "forwarded"));
		mail.setFolderId(number(attrs, "fid", -1));
		mail.setFromAddress(address(attrs, "from"));
		mail.setToAddress(address(attrs, "to"));
		mail.setCcAddress(address(attrs, "cc"));
		mail.setBccAddress(address(attrs, "bcc"));
		mail.setSubject(attrs.getValue("subject"));
		mail.setSummary(attrs.getValue("summary"));
		mail.setSize(number(attrs, "size", -1));
		mail.setPriority(number(attrs, "priority", -1));
		mail.setAttachment(number(attrs, "attachments", 0));
		mail.setNumberOfPages(number(attrs, "pages", 1));
		mail.setOrigin(attrs.getValue("origin"));
		String date = attrs.getValue("date");
		if (date != null) {
			try {
				Time time = new Time();
				// A new formatter on each call means no SimpleDateFormat instance is shared.
				// Example: "2010-03-05 14:07:09" becomes milliseconds in the default zone, and
				// Time.set takes those milliseconds.
				time.set(new SimpleDateFormat(DATE_FORMAT).parse(date).getTime());
				mail.setDate(time);
			} catch (ParseException e) {
				// The SAXException ends the parse, and parse throws it to its caller.
				throw new SAXException("Bad date " + date);
			}
		}
		return mail;
	}

	private static Address address(Attributes attrs, String name) {
		String value = attrs.getValue(name);
		// The whole attribute value goes into one Address; an absent attribute gives null.
		return value == null ? null : new Address(value);
	}

	private static int number(Attributes attrs, String name, int defaultValue) throws SAXException {
		String value = attrs.getValue(name);
		try {
			// Example: unread="12" gives 12, a missing attribute gives the default, and "12a"
			// raises "Bad number in unread: 12a".
			return value == null ? defaultValue : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new SAXException("Bad number in " + name + ": " + value);
		}
	}

	private static boolean flag(Attributes attrs, String name) {
		// Only the exact string "1" counts as true; any other value, or a missing attribute, is
		// false.
		return "1".equals(attrs.getValue(name));
	}
}
