package com.velvetor;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import radiolists.RadioListsServer;

// The app's start (mvn test -Dtest=RunApp; the default test run leaves it out): MainActivity in Robolectric,
// its lists loaded from the list server stand-in; prints what it shows and writes the screen to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		// Uses MainActivityTest's start, so it gets the same proxy setup and waits for the lists.
		MainActivity activity = MainActivityTest.start(RadioListsServer.ROOT);
		System.out.println("Title: " + activity.album.getText());
		for (int i = 0; i < activity.Radios_Button.length; i++)
			if (activity.Radios_Button[i].isShown())
				System.out.println("Station " + i + ": " + activity.Liste_Noms_Radios[i]);
		System.out.println("Notification: " + MainActivityTest.notification().extras.getString(Notification.EXTRA_TITLE));
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels. The decor view has its size from
		// setup().
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist, as it does after a Maven build.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
		// There is no @After here, so the server is stopped by hand.
		MainActivityTest.server.stop(0);
	}
}
