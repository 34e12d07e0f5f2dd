/*
 * Builds LaunchScreen against a ShowServer loaded with the sample show, then prints the home
 * menu's entries and checks their count and first entry. Last, it renders the whole window into a
 * PNG.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import showserver.ShowServer;

/**
 * The README's start: the show server's stand-in with stubs/server/sample-show.json, then
 * LaunchScreen under Robolectric, which syncs from it; its home menu is printed and its screen
 * saved as target/launch-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
	@Test
	public void startsOnTheHomeMenu() throws Exception {
		// Inline AsyncTask work, so the launch sync runs during setup() and one idle() delivers
		// its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShowServer server = new ShowServer("stubs/server/sample-show.json");
		Show.ctx().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("serverURL", server.url()).commit();
		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The server is stopped once the sync is through; the rest of the test only reads and
		// draws the screen.
		server.stop();
		ListView menu = screen.getListView();
		StringBuilder printed = new StringBuilder("Home menu:\n");
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			printed.append("  ").append(menu.getAdapter().getItem(i)).append('\n');
		}
		System.out.print(printed);
		// One menu entry per element of LaunchScreen.ACTIONS.
		assertEquals(LaunchScreen.ACTIONS.length, menu.getAdapter().getCount());
		assertEquals("Programme", menu.getAdapter().getItem(0));

		View root = screen.getWindow().getDecorView();
		// Both dimensions are fixed at 480 by 800 for the image, and with the class's native
		// graphics mode the draw produces real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		FileOutputStream out = new FileOutputStream(new File("target/launch-screen.png"));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
