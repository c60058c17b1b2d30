package com.youdao.mail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.youdao.mail.info.Address;

/**
 * The script commands that every mail page handles alike: a mail-to link opens the compose screen
 * to that address, and a phone link opens the dialer with the number.
 */
public class BaseScriptHandler extends ScriptParser.ScriptHandler {

	protected Context context;

	public BaseScriptHandler(Context context) {
		this.context = context;
	}

	@Override
	public void mailTo(String email, String label) {
		MessageComposeActivity.mailTo(context, new Address.AddressItem(email, label).toString());
	}

	@Override
	public void makeCallTo(String phoneNumber) {
		try {
			context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
		} catch (ActivityNotFoundException e) {
			// no dialer on this device
		}
	}
}
