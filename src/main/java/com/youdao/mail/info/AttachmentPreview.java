/*
 * Holds one page of preview text for an attachment, with page position.
 */
package com.youdao.mail.info;

public class AttachmentPreview {
    public String mailId;
    public String content;
    public int currentPage;
    public int attachmentId;
    public int totalPages;
}
