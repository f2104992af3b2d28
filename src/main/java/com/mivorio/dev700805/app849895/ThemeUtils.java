/*
 * Every lookup resolves an attribute into a fresh TypedValue. Colour lookups accept only
 * colour-int values, so an attribute that refers to a colour state list or a drawable gives the
 * fallback. resolveToolbarTheme builds a separate theme from the context's theme with the toolbar
 * style forced over it. getPrimaryColor and getAlternateColor are meant to read from that theme.
 */
package com.mivorio.dev700805.app849895;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Colours from the app's themes. The toolbar theme (attr toolbar_theme) gives the music controls
 * their colours: its colorPrimary for what is active, its colorAccent for what is not.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour the context's theme gives attr, or 0 when it gives none. */
	public static int getThemeColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	/** The resource (such as a style) the context's theme names for attr, or 0 when it names none. */
	public static int getThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs false, a reference is not followed, so value.data is the resource id
		// the attribute names, such as a style to pass to resolveToolbarTheme.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/** The context's theme with the toolbar theme style laid over it. */
	public static Resources.Theme resolveToolbarTheme(Context context, int toolbarTheme) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying into a new Theme keeps applyStyle from changing the context's own theme.
		theme.setTo(context.getTheme());
		// force true lets the toolbar style's values replace those the theme already sets.
		theme.applyStyle(toolbarTheme, true);
		return theme;
	}

	/** The theme's colorPrimary: the colour of what is active. */
	public static int getPrimaryColor(Resources.Theme theme) {
		// A fallback of 0 means a theme without colorPrimary gives a fully transparent colour.
		return getColor(theme, R.attr.colorPrimary, 0);
	}

	/** The theme's colorAccent, the colour of what is inactive, or fallback when it has none. */
	public static int getAlternateColor(Resources.Theme theme, int fallback) {
		return getColor(theme, R.attr.colorAccent, fallback);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references down to the final value; the type range admits only
		// the colour-int forms (#RGB, #ARGB, #RRGGBB, #AARRGGBB).
		if (theme.resolveAttribute(attr, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return fallback;
	}
}
