package com.youdao.mail.controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The task of download attachment.
 *
 */
public class DownloadAttachmentTask {
	/**
	 * the buffer
	 */
	private byte[] buffer = new byte[1024];
	/**
	 * the number of bytes read by the last read, negative at end of stream
	 */
	private int position = 0;
	
	/**
	 * the stream reading from network
	 */
	private InputStream inputStream;
	/**
	 * the stream writing to sdcard
	 */
	private OutputStream outputStream;
	
	/**
	 * the constructor.
	 * @param inputStream stream reading from nerwork
	 * @param outputStream stream writing to sdcard
	 */
	public DownloadAttachmentTask(InputStream inputStream, OutputStream outputStream) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}
	
	/**
	 * judge if the task is complete
	 * @return true when the end of the input stream has been reached
	 */
	public boolean isCompleted() {
		// position starts at 0, so a new task is not complete until a read reports end of stream.
		if (this.position < 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * execute download.
	 * @throws IOException
	 */
	public void doDownload() throws IOException {
		// Each call does one read of at most 1024 bytes and must be repeated until isCompleted. A
		// zero-byte read writes nothing. Neither stream is closed here.
		this.position = this.inputStream.read(this.buffer);
		if (this.position >= 0) {
			this.outputStream.write(this.buffer, 0, this.position);
		}
	}
}
