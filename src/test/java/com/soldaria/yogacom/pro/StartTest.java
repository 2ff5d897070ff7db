/*
 * Opens whatever activity the package manager resolves as the app's launcher, checks that it is
 * AccountActivity with no users listed yet, and draws its window into a PNG file. The path comes
 * from the system property screen and falls back to target/start.png under the working directory.
 */
package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/** The start: the launcher that the manifest names, drawn to target/start.png. */
public class StartTest extends AppTest {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		// The launcher intent is passed to buildActivity, so the activity gets the same intent a
		// home screen would send; setup() takes it through create, start and resume.
		Activity launcher = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		waitFor(() -> true);

		assertEquals(AccountActivity.class, launcher.getClass());
		assertEquals(0, ((LinearLayout) launcher.findViewById(R.id.usersContainer)).getChildCount());
		View screen = launcher.getWindow().getDecorView();
		// After setup the decor view has its laid-out size, which the bitmap takes.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screen", "target/start.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + launcher.getClass().getSimpleName() + " written to " + png);
	}
}
