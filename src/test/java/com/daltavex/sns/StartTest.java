/*
 * Runs the app under Robolectric and checks that it opens on LoadingActivity, then reaches
 * LoginActivity with account and password fields.
 */
package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.EditText;

import com.daltavex.sns.activity.LoadingActivity;
import com.daltavex.sns.activity.LoginActivity;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The launcher shows the loading screen, which goes on to the login screen even when no server answers. */
	@Test
	public void launcherShowsLoadingThenLogin() throws Exception {
		// Port 0 lets the system pick a free port, and closing the socket right away leaves a port
		// where nothing listens, so the app finds no server there.
		ServerSocket free = new ServerSocket(0);
		AppHost.pointAt(free.getLocalPort());
		free.close();
		Activity loading = AppHost.launch();
		assertEquals(LoadingActivity.class, loading.getClass());
		Activity login = AppHost.next(loading, 15000);
		assertEquals(LoginActivity.class, login.getClass());
		assertNotNull((EditText) login.findViewById(R.id.account));
		assertNotNull((EditText) login.findViewById(R.id.password));
	}
}
