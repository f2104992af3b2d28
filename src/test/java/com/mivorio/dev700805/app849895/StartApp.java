/*
 * Runs the app on Robolectric and saves a picture of each launcher screen. It starts HttpStandIn
 * and asks the package manager for every activity of this package that answers MAIN with the
 * LAUNCHER category. Each screen is launched through AppHost, left to settle, drawn into a bitmap
 * the size of its window and written out as a PNG. The screen is then torn down and AppHost runs
 * again before the next one starts.
 */
package com.mivorio.dev700805.app849895;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start: Robolectric plays Android's part and no more. It starts the HTTP stand-in on the
 * port of its setting, launches each launcher screen of the manifest with the services the app
 * binds and starts, lets it settle, and writes what it shows to target/screens/[screen].png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		HttpStandIn server = HttpStandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own launcher screens.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
		File folder = new File("target/screens");
		folder.mkdirs();
		for (ResolveInfo screen : screens) {
			String name = screen.activityInfo.name;
			// The manifest gives only a class name, so the class is loaded and checked to be an
			// Activity before it is launched.
			Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = AppHost.launch(type, new Intent(launcher).setClassName(app, name));
			// Runs the work the screen posted while starting, so the picture shows it settled.
			shadowOf(Looper.getMainLooper()).idle();
			View root = controller.get().getWindow().getDecorView();
			// The decor view has the size set by the w411dp-h731dp qualifiers, and the bitmap
			// takes that size.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(folder, type.getSimpleName() + ".png");
			OutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// Each screen is taken down and AppHost runs what that leaves, so nothing of it runs
			// on into the next screen.
			controller.pause().stop().destroy();
			AppHost.run();
			System.out.println("Wrote " + png);
		}
		server.stop();
		// Checked after the loop, so a run that found no launcher screen fails instead of writing
		// nothing.
		assertTrue(screens.size() > 0);
	}
}
