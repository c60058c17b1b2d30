/*
 * Handles every link the mail page tries to open. URLs that ScriptParser recognises go to the
 * parser, which calls the given ScriptHandler. Other URLs go to the system as ACTION_VIEW intents.
 */
package com.youdao.mail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 处理邮件查看页面的事件
 */
public class MessageWebClient extends WebViewClient {

	private Context context;
	
	/** 脚本解释器*/
	private ScriptParser parser;
	
	/**
	 * 创建邮件页面事件处理对象
	 *
	 * @param context android中文上下文对象，跟进入该页面的activity对象一致
	 * @param scriptHandler
	 */
	public MessageWebClient(Context context, ScriptParser.ScriptHandler scriptHandler) {
		this.context = context;
		parser = new ScriptParser(scriptHandler);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (ScriptParser.isScript(url)) {
			parser.parse(url);
		} else {
			loadUnknownUrl(context, url);
		}
		// Returning true keeps the WebView itself from navigating away from the mail page.
		return true;
	}
	
	/**
	 * 打开未知URL
	 * 
	 * @param context 
	 * @param url
	 */
	public static void loadUnknownUrl(Context context, String url) {
		try {
			// If no installed app can open the URL, the click is ignored.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// do nothing
		}
	}

}
