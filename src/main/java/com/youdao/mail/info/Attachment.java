/*
 * Base type for a mail attachment whose fields come from subclasses through abstract getters and
 * setters, plus helpers for its local copies. Downloaded copies live in one fixed temp folder and
 * are named from the mail id and attachment id; the instance methods feed getMailId and getId into
 * the static versions. Local content can come from three sources, checked in this order: raw bytes
 * from getData, a Uri string held in getLocalPath, or a plain file path under /sdcard.
 * openLocalStream and getLocalDataSize both follow that order.
 */
package com.youdao.mail.info;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class Attachment {

    public static final String ATTACHMENT_TEMP_FOLDER = "/sdcard/ydmail/attachments";

    /**
     * Returns true when the folder already exists or was just created; the temp-file checks below
     * depend on this.
     */
    public static boolean setupTempAttachmentDir() {
        File dir = new File(ATTACHMENT_TEMP_FOLDER);
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Mail abc with attachment 3 maps to the file abc.3 in the temp folder.
     */
    public static File getTempFile(String mailId, int attachmentId) {
        StringBuffer filename = new StringBuffer();
        filename.append(mailId).append('.').append(attachmentId);
        return new File(ATTACHMENT_TEMP_FOLDER, filename.toString());
    }

    public File getTempFile() {
        return getTempFile(getMailId(), getId());
    }

    /**
     * Only the last path element of filename is kept, so ../x/report.pdf still lands directly in
     * the temp folder; an empty name, . or .. throws IllegalArgumentException.
     */
    public static String getLocalFilePath(String filename) {
        String name = new File(filename).getName();
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("Invalid attachment name: " + filename);
        }
        return ATTACHMENT_TEMP_FOLDER + "/" + name;
    }

    public String getLocalFilePath() {
        return getLocalFilePath(getName());
    }

    /**
     * Returns false both when the folder cannot be created and when the file is absent.
     */
    public static boolean haveTempFile(String mailId, int attachmentId) {
        if (setupTempAttachmentDir()) {
            File f = getTempFile(mailId, attachmentId);
            return f.exists();
        } else {
            return false;
        }
    }

    public boolean haveTempFile() {
        return haveTempFile(getMailId(), getId());
    }

    /**
     * Returns 0 both for a missing file and for a missing folder; the long length is narrowed to
     * int.
     */
    public static int getTempFileSize(String mailId, int attachmentId) {
        if (setupTempAttachmentDir()) {
            File f = getTempFile(mailId, attachmentId);
            if (f.exists()) {
                return (int) f.length();
            }
        }
        return 0;
    }

    public int getTempFileSize() {
        return getTempFileSize(getMailId(), getId());
    }

    public void deleteTempFile() {
        File f = getTempFile();
        // The boolean result of delete is ignored, so a missing file is not treated as an error.
        f.delete();
    }

    public abstract String getMailId();

    public abstract int getId();

    public abstract String getName();

    public abstract int getSize();

    public abstract byte[] getData();

    public abstract String getToken();

    public abstract boolean supportPreview();

    public abstract String getLocalPath();

    public abstract void setMailId(String mailId);

    public abstract void setId(int id);

    public abstract void setName(String name);

    public abstract void setSize(int size);

    public abstract void setData(byte[] data);

    public abstract void setToken(String token);

    public abstract void setSupportPreview(boolean supportPreview);

    public abstract void setLocalPath(String path);

    public boolean haveLocalData() {
        return getLocalPath() != null || getData() != null;
    }

    public boolean isRawData() {
        return getData() != null;
    }

    public boolean isStoreAsUri() {
        // A path that does not start with /sdcard is taken to be a Uri string; in the callers, raw
        // data is checked before this.
        return getLocalPath() != null && !getLocalPath().startsWith("/sdcard");
    }

    public InputStream openLocalStream(Context context) throws IOException {
        // Returns null when there is nothing local to read.
        if (!haveLocalData()) {
            return null;
        }
        if (isRawData()) {
            return new ByteArrayInputStream(getData());
        } else {
            if (isStoreAsUri()) {
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.parse(getLocalPath());
                return cr.openInputStream(uri);
            } else {
                return new FileInputStream(getLocalPath());
            }
        }
    }

    public int getLocalDataSize(Context context) throws IOException {
        if (!haveLocalData()) {
            // -1 means no local data, as distinct from 0, which is a real empty size.
            return -1;
        }
        if (isRawData()) {
            return getData().length;
        } else {
            if (isStoreAsUri()) {
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.parse(getLocalPath());
                // The stat size of the opened descriptor gives the size without reading the
                // content, and the descriptor is closed before returning.
                ParcelFileDescriptor descriptor = cr.openFileDescriptor(uri, "r");
                int size = (int)descriptor.getStatSize();
                descriptor.close();
                return size;
            } else {
                return (int)new File(getLocalPath()).length();
            }
        }
    }

}
