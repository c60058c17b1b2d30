/*
 * Builds a query string describing this client: product name, version, device model, OS release,
 * device ID and a vendor tag read from an asset file. getCommonMessage builds it on first use and
 * afterwards returns the cached string.
 */
package com.youdao.mail.controller;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 构建发送给服务器的手机客户端相关信息。
 * 
 *
 */
public class MailClientInfoBuilder {
	/**
	 * 供初始化信息使用的Context对象。
	 */
	private Context context;
	/**
	 * 供获取渠道信息的路径。
	 */
	private String vendorPath;
	/**
	 * 当前应用程序的版本号。
	 */
	private String currentVersion;
	/**
	 * 当前应用程序的名称。
	 */
	private String product;
	
	/**
	 * 登陆时用的客户端信息。
	 */
	private String commonMessage = null;
	
	/**
	 * 创建供登陆时使用的信息。
	 * @param context 供初始化信息使用的Context对象
	 * @param vendorPath 供获取渠道信息的路径
	 * @param currentVersion 当前版本信息
	 * @param product 当前主程序的名称
	 */
	public MailClientInfoBuilder(Context context, String vendorPath, String currentVersion, String product) {
		this.context = context;
		this.vendorPath = vendorPath;
		this.currentVersion = currentVersion;
		this.product = product;
	}
	
	/**
	 * 初始化登陆时使用的信息。
	 */
	public void initializeCommonMessage() {
		StringBuffer buffer = new StringBuffer();
		
		// Product and version are appended as given, while model and release pass through encode,
		// so a model of Nexus One becomes Nexus+One.
		buffer.append("?pn=").append(product);
		buffer.append("&ver=android.").append(currentVersion);
		buffer.append("&md=").append(encode(Build.MODEL));
		buffer.append("&maid=").append(encode(Build.VERSION.RELEASE));
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID is appended raw; a null ID shows up as the text null.
		buffer.append("&imei=").append(telManager.getDeviceId());
		buffer.append("&vendor=");
		try {
			InputStream vendorStream = context.getAssets().open(vendorPath);
			// A single read of at most 56 bytes is taken, so longer vendor files are cut short;
			// the bytes are decoded with the platform default charset.
			byte[] record = new byte[56];
			int length;
			try {
				length = vendorStream.read(record);
			} finally {
				vendorStream.close();
			}
			// An empty asset gives EMPTY_VENDOR; the FileNotFoundException catch must stay before
			// the IOException one, as it is a subclass, to report NO_SET_VENDOR rather than
			// ERROR_VENDOR.
			if (length != -1) {
				buffer.append(new String(record, 0, length));
			} else {
				buffer.append("EMPTY_VENDOR");
			}
		} catch (FileNotFoundException e) {
			buffer.append("NO_SET_VENDOR");
		} catch (IOException e) {
			buffer.append("ERROR_VENDOR");
		}
		
		commonMessage = buffer.toString();
	}
	
	/**
	 * 获取登陆时使用的客户端信息。
	 */
	public String getCommonMessage() {
		if (commonMessage == null) {
			initializeCommonMessage();
		}
		return commonMessage;
	}
	
	private String encode(String str) {
		try {
			// UTF-8 is a charset every Java platform must support, so the empty-string fallback is
			// not reached in practice.
			return URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
