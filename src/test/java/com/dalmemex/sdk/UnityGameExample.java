/*
 * Runs one scripted login under Robolectric and prints each stage instead of asserting, so the
 * game's view and the Dalmemex app's replies can be read in order. It builds the activity,
 * registers a com.dalmemex launcher, logs in, and answers the screen with an encrypted token, id
 * and expiry. It then reads the token back and logs in again with the same app and scope, and the
 * last line prints whether a new screen was started.
 */
package com.dalmemex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity game's C# script and the Dalmemex app around the plug-in.
 * Run with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void play() {
		// Sending ShadowLog to System.out makes the UnityPlayer lines, which are what the game
		// would receive, appear among the printed stages.
		ShadowLog.stream = System.out;

		System.out.println("== Android launches the game's main activity");
		Activity activity = Robolectric.buildActivity(DalmemexLoginSDKActivity.class).setup().get();

		System.out.println("== The Dalmemex app is installed");
		ComponentName dalmemex = new ComponentName("com.dalmemex", "com.dalmemex.MainActivity");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(dalmemex);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(dalmemex, launcher);

		System.out.println("== The game's script logs in");
		DalmemexLoginSDKActivity sdk = DalmemexLoginSDKActivity.instance();
		sdk.setContext(activity);
		System.out.println("isDalmemexInstalled() = " + sdk.isDalmemexInstalled());
		System.out.println("loginDalmemex(...) = " + sdk.loginDalmemex("demo-app-id", 3, "GameManager", "OnDalmemexLogin"));

		System.out.println("== The Dalmemex app answers its login screen");
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("login screen started: " + screen.intent.getAction());
		// The answer is encrypted with the game's package name, the key the plug-in decrypts with;
		// result_code stays a plain int.
		String salt = activity.getPackageName();
		Intent answer = new Intent();
		answer.putExtra("result_code", 0);
		answer.putExtra("access_token", EncryptUtil.encryptWithKey("demo-token-42", salt));
		answer.putExtra("dalmemex_id", EncryptUtil.encryptWithKey("player-7", salt));
		answer.putExtra("expires_in", EncryptUtil.encryptWithKey("3600", salt));
		// RESULT_OK routes the answer through the activity's result handling, as the app returning
		// from its screen would.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, answer);

		System.out.println("== The game's script again");
		System.out.println("getAccessToken() = " + sdk.getAccessToken());
		System.out.println("loginDalmemex(...) = " + sdk.loginDalmemex("demo-app-id", 3, "GameManager", "OnDalmemexLogin"));
		System.out.println("new login screen started: " + (shadowOf(activity).getNextStartedActivityForResult() != null));
	}
}
