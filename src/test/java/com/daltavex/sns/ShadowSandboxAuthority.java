package com.daltavex.sns;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host side: ActivityGroup's LocalActivityManager asks the SDK sandbox authority, which has no system context under Robolectric. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Never a sandbox intent, so the activity group starts its child screens the normal way.
		return false;
	}
}
