/*
 * Abstract cursor over a mail's attachments: haveMore and moveNext step forward, reset rewinds,
 * and attachments can be appended and counted.
 */
package com.youdao.mail.info;

public abstract class AttachmentList {
    
    public abstract boolean haveMore();
    
    public abstract Attachment moveNext();
    
    public abstract void reset();
    
    public abstract Attachment getLastAttachment();
    
    public abstract void appendAttachment(Attachment attachment);
    
    public abstract int numberOfAttachments();
    
}
