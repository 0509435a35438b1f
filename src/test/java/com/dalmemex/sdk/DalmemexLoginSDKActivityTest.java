/*
 * Exercises the Dalmemex login plug-in activity under Robolectric by faking the Dalmemex app with
 * a package-manager launcher entry and answering its login screen with result intents. Those
 * result intents carry extras encrypted with the host package name. Each test builds a new
 * activity, binds the object returned by instance() to it, and reads what the plug-in sent to the
 * game from the log tag that UnityPlayer writes to. A login must be answered before a later login
 * can be served from stored preferences. The timer test advances the main looper to watch its
 * repeating work.
 */
package com.dalmemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DalmemexLoginSDKActivityTest {

	/**
	 * Every login call here passes GameManager and OnLogin, so their messages start with this
	 * prefix, and sent() strips it to leave the JSON body.
	 */
	private static final String CALLBACK = "GameManager.OnLogin: ";
	/**
	 * Prefix of the plug-in's own diagnostic messages, such as session reports and timer
	 * refreshes.
	 */
	private static final String LOG = "Main Camera.onRecieveMessage: ";

	private Activity activity;
	private DalmemexLoginSDKActivity sdk;
	/**
	 * Package name of the activity, which serves as the EncryptUtil key both when reading requests
	 * and when building answers.
	 */
	private String salt;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(DalmemexLoginSDKActivity.class).setup().get();
		sdk = DalmemexLoginSDKActivity.instance();
		// Binding after setup makes the plug-in start screens from this activity and store into
		// its preferences, which the tests then inspect.
		sdk.setContext(activity);
		salt = activity.getPackageName();
	}

	/**
	 * Registers a launcher activity in package com.dalmemex, which isDalmemexInstalled reports as
	 * 1 instead of 0.
	 */
	private void installDalmemex() {
		ComponentName app = new ComponentName("com.dalmemex", "com.dalmemex.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/**
	 * Returns the bodies of UnityPlayer log lines that start with prefix, in log order; for
	 * example, 'GameManager.OnLogin: {...}' with CALLBACK yields '{...}'.
	 */
	private List<String> sent(String prefix) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
		}
		return messages;
	}

	/**
	 * Returns the started screen's intent, or null when the plug-in answered from its cache
	 * without starting one.
	 */
	private Intent login(String appId, int sumScope) {
		assertEquals(0, sdk.loginDalmemex(appId, sumScope, "GameManager", "OnLogin"));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	/**
	 * The extras alternate name and plain value and need an even count. Each value is encrypted
	 * with the salt, while result_code stays a plain int and the activity result is always
	 * RESULT_OK.
	 */
	private void answer(Intent screen, int resultCode, String... extras) {
		Intent data = new Intent();
		data.putExtra("result_code", resultCode);
		for (int i = 0; i < extras.length; i += 2) {
			data.putExtra(extras[i], EncryptUtil.encryptWithKey(extras[i + 1], salt));
		}
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, data);
	}

	private void loginOk(String appId, int sumScope) {
		answer(login(appId, sumScope), 0, "access_token", "tok-1", "dalmemex_id", "id-9", "expires_in", "3600");
	}

	@Test
	public void isDalmemexInstalled() {
		assertEquals(0, sdk.isDalmemexInstalled());
		installDalmemex();
		assertEquals(1, sdk.isDalmemexInstalled());
	}

	@Test
	public void loginWithoutDalmemexStartsNothing() {
		// 2 signals that the app is missing, and nothing is started.
		assertEquals(2, sdk.loginDalmemex("app", 1, "GameManager", "OnLogin"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void loginStartsTheDalmemexScreen() {
		installDalmemex();
		assertEquals(0, sdk.loginDalmemex("app-1", 2, "GameManager", "OnLogin"));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		Intent request = started.intent;
		assertEquals("com.dalmemex.sdk.DalmemexLoginActivity.DALMEMEX_LOGIN_ACTIVITY", request.getAction());
		assertEquals("app-1", EncryptUtil.decryptWithKey(request.getStringExtra("APP_ID"), salt));
		List<String> scopes = new ArrayList<>();
		// Scope sum 2 maps to friend_list alone; null slots in the array are skipped before
		// decrypting.
		for (String scope : request.getStringArrayExtra("ACCESS_SCOPE")) {
			if (scope != null) scopes.add(EncryptUtil.decryptWithKey(scope, salt));
		}
		assertEquals(Collections.singletonList("friend_list"), scopes);
		assertEquals("1.0", request.getStringExtra("SDK_VERSION"));
	}

	@Test
	public void loginAnswerIsSentAndCached() throws Exception {
		installDalmemex();
		loginOk("app-1", 3);
		JSONObject json = new JSONObject(sent(CALLBACK).get(0));
		assertEquals(0, json.getInt("result_code"));
		assertEquals("tok-1", json.getString("access_token"));
		assertEquals("id-9", json.getString("dalmemex_id"));
		// expires_in is left out of the game's JSON and stored as an absolute time, so 3600 s
		// added to now exceeds now plus 3500 s.
		assertFalse(json.has("expires_in"));
		assertEquals("tok-1", sdk.getAccessToken());
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		assertEquals("tok-1", EncryptUtil.decryptWithKey(prefs.getString("access_token", ""), salt));
		assertTrue(prefs.getLong("expires_in", 0) > System.currentTimeMillis() + 3500 * 1000L);
	}

	@Test
	public void errorAnswersAndCancelledScreens() throws Exception {
		installDalmemex();
		answer(login("app-1", 1), 4, "message", "app not allowed");
		JSONObject json = new JSONObject(sent(CALLBACK).get(0));
		assertEquals(4, json.getInt("result_code"));
		assertEquals("app not allowed", json.getString("message"));

		// A cancelled screen sends no callback, so the count stays at the one error answer.
		shadowOf(activity).receiveResult(login("app-1", 1), Activity.RESULT_CANCELED, new Intent());
		assertEquals(1, sent(CALLBACK).size());
	}

	@Test
	public void loginAgainFromTheCache() throws Exception {
		installDalmemex();
		loginOk("app-1", 3);
		// With the same app, the same scope and an unexpired token, no screen starts and a second
		// callback repeats the cached token.
		assertNull(login("app-1", 3));
		assertEquals(2, sent(CALLBACK).size());
		assertEquals("tok-1", new JSONObject(sent(CALLBACK).get(1)).getString("access_token"));

		// A different scope, a different app or a past expiry each start a new screen and send no
		// callback.
		assertNotNull(login("app-1", 1));
		assertNotNull(login("app-2", 3));
		activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("expires_in", System.currentTimeMillis() - 1).commit();
		assertNotNull(login("app-1", 3));
		assertEquals(2, sent(CALLBACK).size());
	}

	@Test
	public void logoutClearsTheCache() {
		installDalmemex();
		loginOk("app-1", 3);
		sdk.logoutDalmemex();
		// After logout the same app and scope no longer hit the cache.
		assertNotNull(login("app-1", 3));
	}

	@Test
	public void downloadPageFallsBackToTheWeb() {
		sdk.directToDalmemexDownloadPage();
		// Before checking is on, the shadow accepts any intent, so the market URI is used; once
		// only an https viewer resolves, the Play web page is used.
		assertEquals("market://details?id=com.dalmemex", shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		sdk.directToDalmemexDownloadPage();
		assertEquals("https://play.google.com/store/apps/details?id=com.dalmemex",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void launchDalmemex() {
		installDalmemex();
		sdk.launchDalmemex();
		assertEquals("com.dalmemex", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void timerReportsSessionsUntilStopped() {
		long now = System.currentTimeMillis();
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		// The previous session ran from now-30000 to now-20000 ms, so the expected report is
		// 30000-20000 = 10000.
		prefs.edit().putLong("LAST_START_TIME", now - 30000).putLong("LAST_END_TIME", now - 20000).commit();
		sdk.startTimer();
		// Running the tasks posted so far yields the report and moves both stored times to now or
		// later.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("10000"), sent(LOG + "report to server:"));
		assertTrue(prefs.getLong("LAST_START_TIME", 0) >= now);
		assertTrue(prefs.getLong("LAST_END_TIME", 0) >= now);

		// Six seconds of looper time give two lastStartTime refreshes and no further report.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		int refreshes = sent(LOG + "lastStartTime").size();
		assertEquals(2, refreshes);
		assertEquals(1, sent(LOG + "report to server:").size());
		sdk.stopTimer();
		// After stopTimer, a further minute adds no refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(refreshes, sent(LOG + "lastStartTime").size());
	}

	@Test
	public void versionAndMessage() {
		assertEquals("1.0", sdk.getVersion());
		sdk.showMessage("Welcome back");
		assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void encryptionRoundTrips() {
		String secret = EncryptUtil.encryptWithKey("tok-1", "com.game.one");
		assertEquals("tok-1", EncryptUtil.decryptWithKey(secret, "com.game.one"));
		// A wrong key gives null rather than other text, and an empty input gives null in either
		// direction.
		assertNull(EncryptUtil.decryptWithKey(secret, "com.game.two"));
		assertNull(EncryptUtil.encryptWithKey("", "com.game.one"));
		assertNull(EncryptUtil.decryptWithKey("", "com.game.one"));
	}
}
