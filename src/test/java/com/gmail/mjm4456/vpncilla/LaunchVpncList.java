/*
 * Starts the app the way its launcher would, prints the connection rows and the state text, and
 * saves a screenshot of the first screen.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.Host;

// The start (mvn -q test -Dtest=LaunchVpncList): the host's part, then the app from its launcher.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchVpncList {
	@Test
	public void launch() throws Exception {
		Host.register();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the manifest's launcher entry; the cast below requires it to be
		// VpncList.
		Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume, so onResume has already set the state text.
		VpncList list = (VpncList)Robolectric.buildActivity(launcherClass, launcher).setup().get();
		System.out.println("VpncList: "+list.cursor.getCount()+" connection(s)");
		// Each row prints as its id and name, for example "1 office".
		for (Cursor c = list.cursor; c.moveToNext();)
			System.out.println("  "+c.getLong(0)+" "+c.getString(1));
		System.out.println("state: "+list.connStateView.getText());

		View screen = list.getWindow().getDecorView();
		// NATIVE graphics mode makes draw produce real pixels; the bitmap takes the decor view's
		// laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, where Maven keeps target/; PNG ignores
		// the quality value of 100.
		OutputStream out = new FileOutputStream("target/vpnclist.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/vpnclist.png");
	}
}
