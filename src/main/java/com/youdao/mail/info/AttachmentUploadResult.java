/*
 * Holds the token and finished size reported for an attachment upload.
 */
package com.youdao.mail.info;

public class AttachmentUploadResult {
    public String token;
    public int finishedSize;
}
