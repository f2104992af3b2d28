/*
 * Sets the order of a screen's setup: onCreate calls the subclass's setContentView, then finds and
 * installs the toolbar, then posts the ad hook to run after the current main-thread work.
 * onPostCreate runs after the subclass's onCreate; it colours the toolbar and reports the colours
 * to the subclass. Up navigation depends on getParentClassNamesArray, which subclasses override.
 * ParentChecker walks those names, and the first one that loads, is an Activity and is declared in
 * the manifest decides both whether the up arrow shows and where up goes.
 */
package com.mivorio.dev700805.app849895;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base activity of the playlist screens. It sets the screen's layout through the
 * {@link #setContentView()} hook, makes the layout's toolbar the action bar, hands the toolbar's
 * colours to {@link #onToolbarSwatchReady(int, int)}, posts {@link #onDelayedAdLoad()} once the
 * content is ready, and offers up navigation only when a parent screen exists.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * Null when toolbars are disabled or the layout has no R.id.toolbar view; in that case
	 * onPostCreate skips the colouring.
	 */
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before the findViewById below, because the toolbar is looked up in the layout
		// this sets.
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// The up arrow shows only when findParent finds a declared parent; with the
				// default empty array it stays hidden.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}

		// The Handler is bound to the main looper of the calling thread, so the ad hook runs after
		// the current message has finished; isFinishing skips it if finish() was called in the
		// meantime.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * The screen's onCreate has run by now, so its views exist: the toolbar takes colorPrimary as
	 * its background, and the screen gets that colour and the toolbar theme's colour.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (toolbar != null) {
			int colour = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
			toolbar.setBackgroundColor(colour);

			int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			// A toolbar_theme attribute of 0 is treated as no toolbar theme, and -1 is passed on
			// instead of a colour.
			int themeColour = toolbarTheme != 0
					? ThemeUtils.getPrimaryColor(ThemeUtils.resolveToolbarTheme(this, toolbarTheme)) : -1;
			onToolbarSwatchReady(colour, themeColour);
		}
	}

	/** Sets the screen's layout; called first thing after super.onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		// The action bar is null when no toolbar was installed, so the window title is set
		// instead.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Called once the toolbar's colours are known: colour is its background (colorPrimary),
	 * themeColour the primary colour of the toolbar theme, or -1 when the app sets no toolbar theme.
	 */
	protected void onToolbarSwatchReady(int colour, int themeColour) {
	}

	/** Called once, posted from onCreate, when the content is ready for the ad. */
	public void onDelayedAdLoad() {
	}

	/**
	 * The end of a screen's onCreateOptionsMenu(Menu). The base adds no items of its own, so
	 * withBaseItems changes nothing here; the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** The class names of the screens that may be this one's parent, first found first. */
	public String[] getParentClassNamesArray() {
		// Empty by default, so a screen has no parent unless it overrides this.
		return new String[0];
	}

	protected boolean isParentReachable() {
		// Does the class and manifest lookups again on every call, from onCreate and from each up
		// navigation.
		return new ParentChecker().isReachable(this, null);
	}

	/** Up goes to the first parent screen that exists. */
	@Override
	public Intent getSupportParentActivityIntent() {
		// When no name matches, this falls back to AppCompat's default, which reads the parent
		// declared in the manifest.
		String parent = isParentReachable() ? ParentChecker.findParent(this) : null;
		return parent != null ? new Intent().setClassName(this, parent) : super.getSupportParentActivityIntent();
	}

	// The hooks below are for analytics and window colours, which this app leaves out: nothing
	// calls them here, they stay for the screens' overrides.

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Finds whether a parent screen named by the activity's getParentClassNamesArray() exists: a
	 * class that loads, is an Activity and is declared in the manifest.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/** variant names the look the caller is built for; the app has one look, so it picks nothing. */
		public boolean isReachable(MivorioActivity activity, String variant) {
			return findParent(activity) != null;
		}

		static String findParent(MivorioActivity activity) {
			// Order matters: for {"a.Gone", "a.Home"}, where a.Gone doesn't load, a.Home is
			// returned.
			for (String name : activity.getParentClassNamesArray()) {
				try {
					// A class that loads but isn't an Activity is passed over without the manifest
					// check.
					if (Activity.class.isAssignableFrom(Class.forName(name))) {
						// The returned info isn't needed: the call serves only to throw
						// NameNotFoundException, caught below, when the manifest doesn't declare
						// the class.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
						return name;
					}
				} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
					// Not this one: try the next name.
				}
			}
			// Null when the array is empty or no name qualified.
			return null;
		}
	}
}
