package com.daltavex.sns;

import android.app.Activity;

import server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): plays the host's part only. It starts the stand-in server, points the app at it,
 * launches the manifest's LAUNCHER activity under Robolectric as Android would, follows the screens
 * the app opens by itself and prints the one that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer();
		AppHost.pointAt(server.start());
		Activity screen = AppHost.launch();
		System.out.println("started: " + AppHost.screen(screen));
		for (Activity next = AppHost.next(screen, 15000); next != null; next = AppHost.next(screen, 3000)) {
			screen = next;
			System.out.println("shows:   " + AppHost.screen(screen));
		}
		server.stop();
	}
}
