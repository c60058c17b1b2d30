package com.youdao.mail.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed application.
 */
public class Application {

	/**
	 * The versionName of the manifest, or null when the package cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
