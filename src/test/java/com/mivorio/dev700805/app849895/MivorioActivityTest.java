/*
 * Tests MivorioActivity through the Screen subclass, which records the toolbar colours and delayed
 * ad loads the base class hands it, and then checks TimeFormatter and Blinker on their own.
 * Screen's parent list is a static array shared by every Screen built in this class, so a test
 * that sets it has to put it back to empty. Robolectric runs each screen on the main looper, and
 * posted work happens only when a test idles that looper.
 */
package com.mivorio.dev700805.app849895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The base activity of the screens, and the helpers whose rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

	public static class Parent extends Activity {
	}

	/**
	 * Records what the base class passes to its hooks, so the tests can check it after setup.
	 */
	public static class Screen extends MivorioActivity {
		/**
		 * Static so it can be set before Robolectric builds the activity; every Screen reads the
		 * same array.
		 */
		static String[] parents = {};
		int colour, themeColour, adLoads;

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Audio414434_activity_title);
		}

		@Override
		protected void onToolbarSwatchReady(int colour, int themeColour) {
			this.colour = colour;
			this.themeColour = themeColour;
		}

		@Override
		public void onDelayedAdLoad() {
			adLoads++;
		}

		@Override
		public String[] getParentClassNamesArray() {
			return parents;
		}
	}

	@Test
	public void toolbarIsTheActionBarWithTitleAndColours() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// Runs the work the base class posted during setup, such as the swatch callback and the
		// delayed ad load, before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();

		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals("Classic Recordings", String.valueOf(toolbar.getTitle()));
		assertEquals(0xFF1565C0, screen.colour);
		assertEquals(0xFF1565C0, ((ColorDrawable) toolbar.getBackground()).getColor());
		assertEquals(0xFFFFFFFF, screen.themeColour);
		// Exactly one delayed ad load happens per screen once setup and one idle have run.
		assertEquals(1, screen.adLoads);

		// The inactive tint of the shuffle and repeat indicators.
		int theme = ThemeUtils.getThemeAttr(screen, R.attr.toolbar_theme);
		// The inactive tint comes from the toolbar theme the screen resolves, through
		// getAlternateColor with 0 as its second argument.
		assertEquals(0xFF90CAF9, ThemeUtils.getAlternateColor(ThemeUtils.resolveToolbarTheme(screen, theme), 0));
	}

	@Test
	public void upIsOfferedOnlyWhenAParentScreenExists() {
		// A class that isn't an activity, one that doesn't load, and an activity the manifest lacks.
		Screen.parents = new String[] { "java.lang.String", "com.example.Missing", Parent.class.getName() };
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// None of the three names resolves to a registered activity yet, so the action bar gets no
		// up flag.
		assertFalse(isUpShown(screen));

		// Registering Parent lets the third name resolve, so a new screen built after this point
		// offers up.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(), Parent.class));
		screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertTrue(isUpShown(screen));
		assertEquals(Parent.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
		// Puts the shared static back so screens built by other tests have no parent.
		Screen.parents = new String[0];
	}

	private static boolean isUpShown(Screen screen) {
		// Up counts as shown only while the DISPLAY_HOME_AS_UP bit is set in the action bar's
		// display options.
		return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void timesAndBlinking() {
		// 999 ms is cut down to whole seconds, so it shows 0:00; an hour field appears only from
		// 3,600,000 ms up, as 3,723,000 ms becomes 1:02:03.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65_000));
		assertEquals("59:59", TimeFormatter.format(3_599_000));
		assertEquals("1:02:03", TimeFormatter.format(3_723_000));

		final int[] ticks = { 0 };
		Blinker blinker = new Blinker(() -> ticks[0]++);
		blinker.start();
		// A second start must not schedule a second run: after the first idle there is still one
		// tick.
		blinker.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ticks[0]);
		// One more second moves the count from 1 to 3, so the blinker repeats twice within that
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(3, ticks[0]);
		blinker.stop();
		// After stop, two more seconds add no tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, ticks[0]);
	}
}
