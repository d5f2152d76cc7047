/*
 * Starts the app through the shared launch helper and waits until the home tab's LoaddingView
 * reports STATUS_DONE. It then lets one second of clock pass and lays out the whole window at
 * exactly 480×800 before drawing it into a bitmap of the same size. The bitmap is written to
 * target/launch.png, and the screen text and the file's absolute path are printed.
 */
package com.lanbezo.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanbezo.app.view.LoaddingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command: runs the app as its host does, against the stub server, prints the screen and saves a PNG of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends Harness {
	@Test
	public void start() throws Exception {
		final Activity main = launch();
		final LoaddingView elite = (LoaddingView) main.findViewById(R.id.activity_main_home_elite);
		waitFor("the home tab's lists", () -> elite.getStatus() == LoaddingView.STATUS_DONE);
		pass(java.time.Duration.ofSeconds(1));
		waitFor("images", () -> true);
		View root = main.getWindow().getDecorView();
		// Measuring and laying out at exactly the bitmap's size makes the drawn window fill all
		// 480×800 pixels, with nothing cropped or left blank.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/launch.png");
		// The target directory may not exist yet, and FileOutputStream cannot create a file in a
		// missing directory.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- screen ----\n" + screen(main) + "---- saved " + png.getAbsolutePath());
	}
}
