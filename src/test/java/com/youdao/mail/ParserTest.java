/*
 * Feeds hand-written XML answers through MailServerMessageParser.parse and checks the
 * MailServerMessage it fills, with no server involved. One document covers the account, folder,
 * mail list, content, pop, preview, upload, contact and navigate elements at once. The other tests
 * show that an answer holding only a code leaves the parsed parts null, and that an unparsable
 * date attribute aborts parsing with SAXException.
 */
package com.youdao.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.youdao.mail.controller.MailServerConnector;
import com.youdao.mail.controller.MailServerMessage;
import com.youdao.mail.controller.MailServerMessageParser;
import com.youdao.mail.info.Attachment;
import com.youdao.mail.info.MessageContent;
import com.youdao.mail.info.MessageList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * Encodes the XML as UTF-8 bytes and parses them as an input stream.
     */
    private static MailServerMessage parse(String xml) throws Exception {
        return MailServerMessageParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsEveryElementOfTheFormat() throws Exception {
        MailServerMessage m = parse("<result code=\"200\" sid=\"s2\">"
                + "<account core=\"c\" sess=\"s\" sid=\"i\"/>"
                + "<folder id=\"3\" name=\"Sent\" unread=\"1\" total=\"4\"/>"
                + "<mails><folder id=\"1\" name=\"Inbox\" unread=\"2\" total=\"9\"/>"
                + "<mail id=\"m1\" fid=\"1\" read=\"1\" replied=\"0\" forwarded=\"1\" from=\"&quot;B&quot; &lt;b@x.com&gt;\""
                + " to=\"a@x.com\" subject=\"Hi\" summary=\"S\" date=\"2026-01-02 03:04:05\" size=\"10\" priority=\"3\""
                + " attachments=\"1\" pages=\"2\" origin=\"m0\"/>"
                + "<mail id=\"m2\" read=\"0\" replied=\"1\" forwarded=\"0\"/></mails>"
                + "<content mid=\"m1\" pages=\"2\"><page index=\"0\" images=\"1\" proxy=\"1\">a &amp; b</page>"
                + "<attach id=\"0\" name=\"n.txt\" size=\"5\" preview=\"1\"/></content>"
                + "<pop fid=\"100\" name=\"p@y.org\" username=\"p@y.org\" delegated=\"1\"/>"
                + "<preview mid=\"m1\" attachid=\"0\" page=\"1\" total=\"3\">&lt;div&gt;x&lt;/div&gt;</preview>"
                + "<upload token=\"t\" finished=\"7\"/>"
                + "<contact id=\"0\" name=\"Bob\" email=\"b@x.com\" phone=\"123\"/>"
                + "<navigate>&lt;a&gt;</navigate></result>");
        // The root's code and sid attributes become the result code and the new session id.
        assertEquals(200, m.resultCode);
        assertEquals("s2", m.newSessionId);
        // The account cookie prints its core, sess and sid values joined by spaces.
        assertEquals("c s i", m.account.cookie.toString());
        // A folder prints as id, unread, total and name: id 3, unread 1, total 4 and Sent give "3
        // 1 4 Sent".
        assertEquals("3 1 4 Sent", m.folders.getFirst().toString());
        MessageList list = m.getFirstMessageList();
        // A folder inside mails becomes the list's folder, and both mail elements join that list.
        assertEquals("1 2 9 Inbox", list.getFolder().toString());
        assertEquals(2, list.numberOfMessages());
        com.youdao.mail.info.Message mail = list.getMessage(0);
        assertTrue(mail.isRead() && mail.isForward() && !mail.isReply());
        assertEquals("B", mail.getFromAddress().getName());
        // The date string comes back unchanged after parsing and formatDate.
        assertEquals("2026-01-02 03:04:05", MailServerConnector.formatDate(mail.getDate()));
        assertEquals(2, mail.numberOfPages());
        assertEquals("m0", mail.getOriginMailId());
        // m2, which carries only an id and flags, is reported as an old message.
        assertTrue(list.getMessage(1).isOldMessage());
        MessageContent content = m.getFirstMessageContent();
        assertEquals("m1", content.mailId);
        assertEquals(2, content.pages.getTotalPagesNumber());
        // Entities in page text are decoded, so a &amp; b becomes a & b.
        assertEquals("a & b", content.pages.getFirstPage().getMailContent());
        assertTrue(content.pages.getFirstPage().hasImages());
        Attachment attachment = content.attachments.getFirst();
        assertEquals("n.txt", attachment.getName());
        assertTrue(attachment.supportPreview());
        // The pop element's fid becomes the account's folder id, and delegated=1 sets its
        // delegated flag.
        assertEquals(100, m.getLastPopAccount().getFolderId());
        assertTrue(m.getLastPopAccount().isDelegated());
        // Escaped markup inside preview and navigate decodes to real tags.
        assertEquals("<div>x</div>", m.preview.content);
        assertEquals(3, m.preview.totalPages);
        assertEquals(7, m.attachmentUploadResult.finishedSize);
        assertEquals("123", m.contacts.getFirst().phoneNumber);
        assertEquals("<a>", m.navigatePage);
    }

    @Test
    public void errorAnswerCarriesOnlyTheCode() throws Exception {
        // An error answer is only the root element with a negative code.
        MailServerMessage m = parse("<result code=\"-320\"/>");
        assertEquals(-320, m.resultCode);
        // Nothing else is in the answer, so account and messages stay null.
        assertNull(m.account);
        assertNull(m.messages);
    }

    @Test(expected = SAXException.class)
    public void badDateIsRejected() throws Exception {
        // A date not in the yyyy-MM-dd HH:mm:ss form shown above fails the whole parse.
        parse("<result code=\"200\"><mails><mail id=\"x\" from=\"a@b.c\" date=\"yesterday\"/></mails></result>");
    }
}
