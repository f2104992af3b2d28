/*
 * Returns the string resource id of the app's name, and resolves a given resource id to its text
 * through the passed Context.
 */
package com.mivorio.dev700805.app849895;

import android.content.Context;

/** The app's name, which the share text falls back to. */
public final class AppStrings {
	private AppStrings() {
	}

	public static int getAppNameResId(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int appNameResId) {
		return context.getString(appNameResId);
	}
}
