/*
 * Builds the HTML pages a single WebView shows for reading mail, and pushes later updates into the
 * loaded page by loading "javascript:" URLs. Every render method clears one shared StringBuffer,
 * fills it with markup, then passes it to loadAsPage. The update methods reuse that buffer to
 * build a script URL for executeAsScript. Those updates call the functions in SCRIPT and the
 * element ids content, attachments, show_image and loading, so they only work once a page from
 * renderMail (or, for content alone, renderPreviewFrame) has loaded. Links in the pages use the
 * ydscript: scheme to name actions such as refresh, save, preview, mail and show_pic.
 */
package com.youdao.mail;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.webkit.WebView;

import com.youdao.mail.controller.MailServerConnector;
import com.youdao.mail.info.Address;
import com.youdao.mail.info.Address.AddressItem;
import com.youdao.mail.info.Attachment;
import com.youdao.mail.info.AttachmentList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class MessageHtmlRender {
    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "utf-8";
    /**
     * Fixes the viewport to the device width at a scale of 1.0, with minimum and maximum also 1.0,
     * so the page cannot be zoomed.
     */
    private static final String META = "<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=UTF-8\" />"
            + "<meta name=\"viewport\" content=\"width=device-width; "
            + "initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/> ";

    /**
     * The no-display and display classes here are the ones the script functions swap onto
     * show_image and loading to hide or show them.
     */
    private static final String CSS = "<link href=\"file:///android_asset/android_css.css\" rel=\"stylesheet\" type=\"text/css\" /> "
            + "<style type=\"text/css\">.no-display{display:none;}.display{}</style>";

    /**
     * appendContent adds to the existing innerHTML, so repeated calls accumulate text.
     * appendAttachments replaces the whole span instead.
     */
    private static final String SCRIPT = "<script>function appendContent(value){"
            + "       var old = document.getElementById(\"content\").innerHTML;"
            + "       document.getElementById(\"content\").innerHTML = old + value;}"
            + "function appendAttachments(value){"
            + "       document.getElementById(\"attachments\").innerHTML = value;}"
            + "function hideImageButton(){"
            + "       document.getElementById(\"show_image\").className=\"no-display\";}"
            + "function showImageButton(){"
            + "       document.getElementById(\"show_image\").className=\"display\";}"
            + "function loadingFinished(){"
            + "       document.getElementById(\"loading\").className=\"no-display\"}"
            + "</script>";

    /** What a mail's own markup may keep in this script-enabled page: its links, but no scripts or event handlers. */
    private static final Safelist MAIL_MARKUP = Safelist.relaxed().addAttributes(":all", "style", "class")
            .addProtocols("a", "href", "ydscript", "tel");

    private WebView view;
    /**
     * Shared by every method. Each builder resets it with setLength(0), so the no-argument
     * executeAsScript and loadAsPage send whatever the last builder left in it.
     */
    private StringBuffer buffer = new StringBuffer();
    private Context context;

    public MessageHtmlRender(WebView view,Context c) {
        this.view = view;
        this.context = c;
    }

    public void renderLoadingPage(){
        buffer.setLength(0);
        buffer.append("<html><head>")
            .append(META)
            .append("</head><body>" +
            		"<div align=\"center\">"+this.context.getString(R.string.page_loading)+"</div></body></html>");
        loadAsPage();
    }

    public void renderErrorPage(){
        buffer.setLength(0);
        buffer.append("<html><head>")
            .append(META)
            .append("</head><body>" +
            		"<div align='center'>"+this.context.getString(R.string.render_page_error)+"<a href=\"ydscript:refresh\">"+this.context.getString(R.string.refresh)+"</a>"+this.context.getString(R.string.page)+"</div></body></html>");
        loadAsPage();
    }

    public void renderMessage(String subject,
            Address to, Address from, Time date){
        // Passes null content, so the page shows the loading div and an empty content div for
        // appendContent to fill later.
        renderMail(subject, to, from, date, null, null, false);
    }

    /**
     * from and to are dereferenced through toString(), so both must be non-null. Only subject,
     * attachment fields, addresses and content are escaped or cleaned; the date and string
     * resources go in as they are.
     */
    public void renderMail(String subject, Address to, Address from,
            Time date, AttachmentList attachments, String content, boolean showImageVisible) {

        buffer.setLength(0);
        buffer.append("<html><head>")
            .append(META)
            .append(CSS)
            .append(SCRIPT)
            .append("</head><body><div class=topbg>");
        buffer.append("<div class=\"titlefont\"> <div class=\"titlefont2 jiacu\">").append(escapeHtml(subject));

        buffer.append("</div><div class=\"titlenextblock\"><div class=\"titlenext3\"><a href=\"ydscript:nextmessage\"><img src=\"file:///android_asset/nextr.png\" /></a></div><div class=\"titlenext3\"><a href=\"ydscript:frontmessage\" ><img src=\"file:///android_asset/nextl.png\" /></a></div> </div><div style=\"clear:both;\"></div></div>");

        buffer.append("<div class=\"title2_font\">");
        buffer.append("<div class=\"titlefont22 link_blue\">");
        // Only the first parsed sender is shown. If parsing yields nothing, a debug line is logged
        // and the sender block stays empty.
        AddressItem[] items = Address.toItems(from.toString());
        if (items != null && items.length > 0) {
            addMailAddress(buffer,items[0].getAddress(),items[0].toString());
        } else {
            Log.d("MessageHtmlRender", "Can parse from address...");
        }
        buffer.append("</div><div class=\"titledata\">");
        buffer.append(MailServerConnector.formatDate(date));
        buffer.append("</div><div style=\"clear:both;\"></div></div>");

        items = Address.toItems(to.toString());
        if (items != null && items.length > 0) {
            buffer.append("<div class=\"title2_font\"><div class=\"fadao\">"+this.context.getString(R.string.page_send_to)+":</div><div class=\"fadao link_blue mail_links\">");
            // Every recipient, including the last, is followed by "; ".
            for(AddressItem item : items) {
                addMailAddress(buffer,item.getAddress(),item.toString());
                buffer.append(";&nbsp;");
            }
            buffer.append("</div><div style=\"clear:both;\"></div></div>");

        } else {
            Log.d("MessageHtmlRender", "Can not parse to address...");
        }

        // The span is written even when there are no attachments, so appendAttachments has a
        // target to fill later.
        buffer.append("<span id=\"attachments\">");
        if (attachments != null) {
            buffer.append(convertAttachmentsToHtml(attachments,this.context));
        }
        buffer.append("</span>");
        // Put the attachments as the top
        buffer.append("</div>");

        // showImageVisible only sets the starting class; setShowImageButtonVisible switches it
        // after the page has loaded.
        buffer.append("<div id=\"show_image\"");
        if (showImageVisible) {
            buffer.append(" class=\"display\">");
        } else {
            buffer.append(" class=\"no-display\">");
        }
        buffer.append("<div class=\"toploadimgbg\"> <div class=\"title2_font\"><div class=\"fadao2\"></div> <div class=\"fadao link_blue\"><a href=\"ydscript:show_pic\">"+this.context.getString(R.string.page_load_picture)+"</a></div><div style=\"clear:both;\"></div></div></div></div>");

        buffer.append("<div class=\"topbg2\"><div class=\"titlefont\"><div class=\"titlefont2\"  id=\"content\">");
        if (content != null) {
            // prettyPrint(false) keeps Jsoup from reformatting the mail's whitespace while it
            // cleans the markup.
            buffer.append(Jsoup.clean(content, "", MAIL_MARKUP, new Document.OutputSettings().prettyPrint(false)));
        }

        buffer.append("</div><div style=\"clear:both;\"></div></div></div>");

        // The loading notice appears only while content is still to come; loadingFinished later
        // hides it through its id.
        if (content == null) {
            buffer.append("<div id=\"loading\" align=\"center\">"+this.context.getString(R.string.page_loading)+"</div>");
        }

        buffer.append("</body></html>");
        loadAsPage();
    }

    /**
     * Gives only a content div plus the script, with no META viewport, so appendContent can stream
     * text into a bare frame.
     */
    public void renderPreviewFrame() {
        buffer.setLength(0);
        buffer.append("<html><head>")
            .append(CSS)
            .append(SCRIPT)
            .append("</head><body><div class=content id=\"content\"></div></body></html>");
        loadAsPage();
    }

    /**
     * baseUrl is passed as the WebView base URL, so relative references inside content resolve
     * against it.
     */
    public void renderAttachmentContent(String baseUrl, String content) {
        buffer.setLength(0);
        buffer.append("<html><body>");
        buffer.append(content);
        buffer.append("</body></html>");
        loadAsPage(baseUrl);
    }

    public void appendAttachments(AttachmentList attachments) {
        // Null or empty lists send no script, leaving whatever the attachments span already holds.
        if (attachments != null && attachments.numberOfAttachments() != 0) {
            String content = convertAttachmentsToHtml(attachments,this.context);
            executeAsScript("appendAttachments", content);
        }
    }

    /**
     * reset() rewinds the list's own cursor, and the loop leaves it at the end, so callers sharing
     * the list see it moved. For name a.txt and id 7 the save link is ydscript:save?a.txt?7, and
     * the preview link is ydscript:preview?7.
     */
    public static String convertAttachmentsToHtml(AttachmentList attachments,Context ct) {
        StringBuffer content = new StringBuffer();
        Attachment attachment;

        attachments.reset();
        while(attachments.haveMore()) {
            attachment = attachments.moveNext();
            content.append("<div class=\"title2_font\"> <div class=\"fadao2\"></div> <div class=\"fadaophoto2\"><img src=\"file:///android_asset/file.png\" width=\"8\" height=\"14\" /></div> <div class=\"fadaophoto link_blue\"> <a href=\"ydscript:save?")
                .append(escapeHtml(attachment.getName()))
                .append('?')
                .append(escapeHtml(String.valueOf(attachment.getId())))
                .append("\">")
                .append(escapeHtml(attachment.getName()))
                .append("</a></div>");
            // The preview link is added only for attachments that report support for preview.
            if (attachment.supportPreview()) {
                content.append("<div class=\"fadao link_blue\"><a href=\"ydscript:preview?")
                .append(escapeHtml(String.valueOf(attachment.getId())))
                .append("\">"+ct.getString(R.string.page_preview)+"</a></div> ");
            }
            content.append("<div style=\"clear:both;\"></div></div> ");

        }
        return content.toString();
    }

    /**
     * Builds a bare script URL in the shared buffer, which runs against whichever page is
     * currently loaded.
     */
    public void setShowImageButtonVisible(boolean visible) {
        buffer.setLength(0);
        if (visible) {
            buffer.append("javascript:showImageButton()");
        } else {
            buffer.append("javascript:hideImageButton()");
        }

        executeAsScript();
    }

    public void appendContent(String content) {
        executeAsScript("appendContent", content);
    }

    /**
     * After the error text and refresh link are appended, the loading notice is hidden so it does
     * not stay under the error.
     */
    public void appendErrorInfo() {
        executeAsScript("appendContent", "<div align='center'>"+this.context.getString(R.string.page_can_not_load_more)+"<a href=\"ydscript:refresh\">"+this.context.getString(R.string.refresh)+"</a>"+this.context.getString(R.string.page)+"</div>");
        this.loadingFinished();
    }

    public void loadingFinished() {
        buffer.setLength(0);
        buffer.append("javascript:loadingFinished()");

        executeAsScript();
    }

    /**
     * A null function or null content is ignored without any script being sent. Backslashes are
     * doubled before quotes are escaped, so the backslashes added for quotes are not doubled
     * again. With replaceAll, the replacement "\\\\\"" produces \" because backslashes are special
     * in replacement strings. For example, a"b\c becomes a\"b\\c. Line breaks become spaces
     * because a JavaScript string literal cannot span lines.
     */
    public void executeAsScript(String function, String content) {
        if (function == null || content == null) {
            return;
        }
        buffer.setLength(0);
        // Escape backslashes and quotes so the content stays inside the JS string literal
        buffer.append("javascript:")
            .append(function).append("(\"")
            .append(content.replace("\\", "\\\\")
                    .replaceAll("\"", "\\\\\"")
                    .replace('\n', ' ')
                    .replace('\r', ' '))
            .append("\")");
        executeAsScript();
    }

    /**
     * loadUrl with a javascript: URL runs the script inside the current page instead of replacing
     * it.
     */
    public void executeAsScript() {
        Log.d("MessageHtmlRender", "Script is executed :");
        Log.d("MessageHtmlRender", buffer.toString());
        view.loadUrl(buffer.toString());
    }

    public void loadAsPage() {
        Log.d("MessageHtmlRender", buffer.toString());
        view.loadDataWithBaseURL(null, buffer.toString(), MIME_TYPE, ENCODING, null);
    }

    public void loadAsPage(String baseUrl) {
        view.loadDataWithBaseURL(baseUrl, buffer.toString(), MIME_TYPE, ENCODING, null);
    }
    
    /**
     * The href carries the raw address, while the link text is the display name
     * AddressItem.getShowName derives from showAddress; both are HTML-encoded.
     */
    public static void addMailAddress(StringBuffer sb,String address,String showAddress){
        sb.append("<a href=\"ydscript:mail?")
        .append(escapeHtml(address))
        .append("\">")
        .append(escapeHtml(AddressItem.getShowName(showAddress)))
        .append("</a>");
    }

    /**
     * null passes through unchanged, and StringBuffer.append(String) then writes the text "null"
     * into the page.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
