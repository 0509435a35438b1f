/*
 * Bridges a Unity game to an external login app identified by DALMEMEX_PACKAGE, and runs a
 * repeating usage timer. loginDalmemex either answers at once from a token cached in the
 * activity's private preferences or starts the login activity. That activity's reply comes back
 * through onActivityResult, is cached, and is sent to Unity as a JSON string via UnitySendMessage.
 * Values passed to the login app or stored in preferences are encrypted with EncryptUtil, keyed on
 * the host package name held in mSalt. The static mContext must be set to an Activity through
 * setContext before most methods run, and startTimer drives a self-rescheduling loop through
 * MyHandler until stopTimer.
 */
package com.dalmemex.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DalmemexLoginSDKActivity extends UnityPlayerActivity implements MyHandler.Callback {
	

	/**
	 * The constructor also assigns this field, so instance() returns the most recently created
	 * activity and builds a new one only when none exists yet.
	 */
	private static DalmemexLoginSDKActivity instance = null;
	public static DalmemexLoginSDKActivity instance() {
		if (null == instance) {
			instance = new DalmemexLoginSDKActivity();
		}		
		return instance;		
	}
		
	private final String TAG = "DalmemexLoginSDKActivity";

	// Error and Result code
	public final int RESULT_SUCCESS = 0; 
	public final int RESULT_SUCCESS_PENDING = 1;
	public final int ERROR_DALMEMEX_NOT_FOUND = 2;
    public final int ERROR_DALMEMEX_VERSION_NOT_MATCH = 3;

	// Bundle element
    public final String RESULT_CODE = "result_code";
    public final String ACCESS_TOKEN = "access_token";
    public final String DALMEMEX_ID = "dalmemex_id";

	/**
	 * This is static, so every instance shares it; it is cast to Activity for preferences and
	 * startActivityForResult, so it must hold an Activity.
	 */
	private static Context mContext = null;

	private String[] ACCESS_SCOPE_STR = {"user_profile", "friend_list"};

	private final String DALMEMEX_PACKAGE = "com.dalmemex";
	private final String DALMEMEX_LOGIN_PAGE = "com.dalmemex.sdk.DalmemexLoginActivity.DALMEMEX_LOGIN_ACTIVITY";
	private final String APP_ID = "APP_ID";
	private final String ACCESS_SCOPE = "ACCESS_SCOPE";
	private final String SDK_VERSION = "SDK_VERSION";
	private final String EXPIRES_IN = "expires_in";
	private final String MESSAGE = "message";
	private final String LAST_START_TIME = "LAST_START_TIME";
	private final String LAST_END_TIME = "LAST_END_TIME";
	
	private final int TIMER_INTERVAL = 6000;
	/**
	 * This is 6000 - 4000 = 2000 ms, so refreshTimer treats a gap of more than 6000 + 2000 = 8000
	 * ms since the last tick as the start of a new session.
	 */
	private final int TIMER_THRESHOLD = TIMER_INTERVAL - 4000;

	private final int EVENT_DALMEMEX_LOGIN = 100;
	private final int EVENT_TIMER_REFRESH = 101;

	private String mSalt = null;
	private String mObjectName = null;
	private String mLoginCallbackName = null;
	private String mAppId = null;
	/**
	 * Bitmask of requested scopes where bit i selects ACCESS_SCOPE_STR[i]; it is saved with the
	 * token, so a later login with a different mask does not reuse that token.
	 */
	private int mSumScope = 0;
	private String mAccessToken = null;
	private String mDalmemexId = null;

	/**
	 * MyHandler holds this activity only weakly and forwards timer messages to handleMessage
	 * below.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	public DalmemexLoginSDKActivity() {
		instance = this;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public String getAccessToken() {
		return mAccessToken;
	}
	
	public void showMessage(String msg) {
		if (mContext != null) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns ERROR_DALMEMEX_NOT_FOUND when the login app has no launch intent and
	 * ERROR_DALMEMEX_VERSION_NOT_MATCH when any exception is thrown. Otherwise it returns
	 * RESULT_SUCCESS, both when a cached token was sent to Unity right away and when the login
	 * activity was only started and its answer will arrive later in onActivityResult.
	 */
	public int loginDalmemex(String appid, int sumScope, String objectName, String cbName) {
		
		// Set first because isAccessTokenValid, the encrypt and decrypt calls below, and later
		// onActivityResult all use it as their key.
		mSalt = mContext.getPackageName();
		
		// check dalmemex installed or not
		Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(DALMEMEX_PACKAGE);
		if (launchIntent == null) {
			return ERROR_DALMEMEX_NOT_FOUND;
		} 
		
		try { 
			// Kept in fields so onActivityResult knows which Unity object and method to call, and
			// which app id and scope to cache.
			mObjectName = objectName;
			mLoginCallbackName = cbName;
			mAppId = appid;
			mSumScope = sumScope;	
				 			
			// check access token valid or not			
			if (isAccessTokenValid(appid, sumScope)) {
				// The cached token and id are stored encrypted, exactly as received from the login
				// app, so they are decrypted here before being sent.
				SharedPreferences sharedPref = ((Activity)mContext).getPreferences(Context.MODE_PRIVATE);
				String strAccessToken = EncryptUtil.decryptWithKey(sharedPref.getString(ACCESS_TOKEN, ""), mSalt);
				String strDalmemexId = EncryptUtil.decryptWithKey(sharedPref.getString(DALMEMEX_ID, ""), mSalt);
				
				Intent intent = new Intent();
				intent.putExtra(RESULT_CODE, RESULT_SUCCESS);
				intent.putExtra(ACCESS_TOKEN, strAccessToken);
				intent.putExtra(DALMEMEX_ID, strDalmemexId);
				String msg = convertIntentToString(intent);
				UnityPlayer.UnitySendMessage(mObjectName, mLoginCallbackName, msg);
				Log.d(TAG, "loginDalmemex END");

				return RESULT_SUCCESS;
			}					
			
			// Packs the names of the set bits to the front of the array: sumScope 3 gives both
			// names, while sumScope 2 gives only "friend_list" at index 0 and leaves index 1 null.
			// Bits beyond the array length are ignored.
			String[] listScope = new String[ACCESS_SCOPE_STR.length];
			int index = 0;
			for (int i = 0; i < ACCESS_SCOPE_STR.length; i++) {
				if (((sumScope >> i) & 1) != 0) {
					listScope[index++] = EncryptUtil.encryptWithKey(ACCESS_SCOPE_STR[i], mSalt);
				}
			}
			
			// The app id and every scope name are encrypted with mSalt, and the SDK version sent
			// is the host app's own versionName from getVersion.
			Intent intent = new Intent(DALMEMEX_LOGIN_PAGE);
			intent.putExtra(APP_ID, EncryptUtil.encryptWithKey(appid, mSalt));
			intent.putExtra(ACCESS_SCOPE, listScope);
			intent.putExtra(SDK_VERSION, getVersion());
			((Activity)mContext).startActivityForResult(intent, EVENT_DALMEMEX_LOGIN);
		
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());	
			unitySendMessageLog("Exception: " + e.getMessage());							
			return ERROR_DALMEMEX_VERSION_NOT_MATCH;			
		}
		
		Log.d(TAG, "loginDalmemex END");
		return RESULT_SUCCESS;
	}

	public void logoutDalmemex(){
		// Wipes every key in this activity's preferences, including the timer's LAST_START_TIME
		// and LAST_END_TIME, not only the token.
		SharedPreferences sharedPref = ((Activity)mContext).getPreferences(Context.MODE_PRIVATE);
		sharedPref.edit().clear().commit();
	}

	public void directToDalmemexDownloadPage () {
		// Tries the store app URI first and falls back to the web store page when no activity can
		// handle it.
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalmemex")));
		} catch (ActivityNotFoundException anfe) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalmemex")));
		}
	}

	public void launchDalmemex () {
		// Start launch intent
		Intent intent = getPackageManager().getLaunchIntentForPackage(DALMEMEX_PACKAGE);
		if (intent != null) {
			mContext.startActivity(intent);
		}
	}

	/**
	 * True only when the decrypted stored app id and the scope mask match the request and the
	 * stored expiry is nonzero and still in the future. The expiry is an absolute time in
	 * milliseconds, and 0 means nothing has been cached.
	 */
	private boolean isAccessTokenValid(String appid, int sumScope) {
		SharedPreferences sharedPref = ((Activity)mContext).getPreferences(Context.MODE_PRIVATE);
		String strAppid =  EncryptUtil.decryptWithKey(sharedPref.getString(APP_ID, ""), mSalt);
		int iSumScope = sharedPref.getInt(ACCESS_SCOPE, 0);
		// Diagnostic values are sent to Unity through unitySendMessageLog rather than to logcat.
		unitySendMessageLog("Appid: " + strAppid);
		unitySendMessageLog("scope: " + iSumScope);

		if (appid.equals(strAppid) && sumScope == iSumScope) {
			long currentTime = System.currentTimeMillis();
			long expireTime = sharedPref.getLong(EXPIRES_IN, 0);
			unitySendMessageLog("currentTime: " + currentTime);
			unitySendMessageLog("expireTime: " + expireTime);

			if (expireTime != 0 && expireTime > currentTime) {					
				return true;
			}
		}

		return false;
	}

	/**
	 * Turns the intent's extras into a JSON object string, leaving out EXPIRES_IN, and returns an
	 * empty string when there is no intent or no extras. A key whose value JSONObject cannot
	 * accept is skipped without notice.
	 */
	private String convertIntentToString(Intent data) {
		String msg = "";
		if(data != null && data.getExtras() != null) {
			JSONObject json = new JSONObject();
			Bundle bundle = data.getExtras();
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				try {
					if (!key.equals(EXPIRES_IN)) {
						json.put(key, JSONObject.wrap(bundle.get(key)));
					}
				} catch(JSONException e) {
				}
			}
			msg = json.toString();			
		}

		return msg;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		unitySendMessageLog("resultCode:" + Integer.toString(resultCode));

		switch (requestCode) {
			case EVENT_DALMEMEX_LOGIN:
				String msg = "";
				// Only RESULT_OK answers reach Unity, so a cancelled or failed activity sends
				// nothing, and RESULT_OK with null data sends an empty string.
				if(Activity.RESULT_OK == resultCode){
					if(data != null) {
						int result_code = data.getIntExtra(RESULT_CODE, -1);
						if (result_code == RESULT_SUCCESS) {
							String strEncryptedAccessToken = data.getStringExtra(ACCESS_TOKEN);
							String strEncryptedDalmemexId = data.getStringExtra(DALMEMEX_ID);
							// The decrypted token and id go to the fields and to Unity, while the
							// still-encrypted strings are the ones cached.
							mAccessToken = EncryptUtil.decryptWithKey(strEncryptedAccessToken, mSalt);
							mDalmemexId = EncryptUtil.decryptWithKey(strEncryptedDalmemexId, mSalt);	

							String strExpiresIn = data.getStringExtra(EXPIRES_IN);		
							strExpiresIn = EncryptUtil.decryptWithKey(strExpiresIn, mSalt);									
							// expires_in is a count of seconds: 3600 gives expireTime = now +
							// 3,600,000 ms, the absolute time that isAccessTokenValid compares
							// against.
							long expires_in = Long.parseLong(strExpiresIn);	
							unitySendMessageLog("expires_in: " + strExpiresIn);								

							long currentTime = System.currentTimeMillis();	
							long expireTime = currentTime + expires_in * 1000; 

					    	SharedPreferences sharedPref = ((Activity)mContext).getPreferences(Context.MODE_PRIVATE);
					    	SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString(ACCESS_TOKEN, strEncryptedAccessToken);
							editor.putString(DALMEMEX_ID, strEncryptedDalmemexId);
							editor.putLong(EXPIRES_IN, expireTime);
							// App id and scope come from the fields set in loginDalmemex, so a
							// later call with the same pair can reuse the token.
							editor.putString(APP_ID, EncryptUtil.encryptWithKey(mAppId, mSalt));
							editor.putInt(ACCESS_SCOPE, mSumScope);
							editor.commit();											

							// revert to default data type
							Intent intent = new Intent();
							intent.putExtra(RESULT_CODE, result_code);
							intent.putExtra(ACCESS_TOKEN, mAccessToken);
							intent.putExtra(DALMEMEX_ID, mDalmemexId);
							msg = convertIntentToString(intent);
						} else {
							// On a non-success code, the login app's encrypted message is
							// decrypted and passed on together with that code.
							String strEncryptedMessage = data.getStringExtra(MESSAGE);
							// revert to default data type
							Intent intent = new Intent();
							intent.putExtra(RESULT_CODE, result_code);							
							intent.putExtra(MESSAGE, EncryptUtil.decryptWithKey(strEncryptedMessage, mSalt));
							msg = convertIntentToString(intent);
						}						
					}
					UnityPlayer.UnitySendMessage(mObjectName, mLoginCallbackName, msg);
				}
				break;
			default:
				
				break;
		}
	}

	/**
	 * Calls the onRecieveMessage method of the GameObject named "Main Camera" to deliver debugging
	 * output.
	 */
	private void unitySendMessageLog(String msg) {
		UnityPlayer.UnitySendMessage("Main Camera", "onRecieveMessage", msg);
	}
	
	/**
	 * Tracks a session running from LAST_START_TIME to LAST_END_TIME, and each tick moves the end
	 * time forward. When more than 8000 ms have passed since the last end, a new session starts
	 * now and the old session's length is logged. For example, with start 10,000, end 40,000 and
	 * now 50,000, the gap of 10,000 exceeds 8,000, so start becomes 50,000 and 30,000 is logged.
	 */
	private void refreshTimer() {
		SharedPreferences sharedPref = ((Activity)mContext).getPreferences(Context.MODE_PRIVATE);
		long lastStartTime = sharedPref.getLong(LAST_START_TIME, 0);
		long lastEndTime = sharedPref.getLong(LAST_END_TIME, 0);
		long currentTime = System.currentTimeMillis();
		// On the first tick no end time is stored, so the gap is 0 and no new session opens; the
		// start time is set just below instead.
		if (lastEndTime == 0) lastEndTime = currentTime;
		unitySendMessageLog("lastStartTime: " + lastStartTime + " lastEndTime: " + lastEndTime);
		unitySendMessageLog("currentTime: " + currentTime);
		SharedPreferences.Editor editor = sharedPref.edit();
		if (currentTime - lastEndTime > TIMER_INTERVAL + TIMER_THRESHOLD) {
			editor.putLong(LAST_START_TIME, currentTime);
			long diff = lastEndTime - lastStartTime;
			if (diff > 0) {
				unitySendMessageLog("report to server:" + diff);
			}
		}
		if (lastStartTime == 0) {
			editor.putLong(LAST_START_TIME, currentTime);
		}
		editor.putLong(LAST_END_TIME, currentTime);
		editor.commit();
	}
	
	/**
	 * Re-posts the same event after TIMER_INTERVAL, so each tick schedules the next one.
	 */
	private void resetTimer() {
		mHandler.sendEmptyMessageDelayed(EVENT_TIMER_REFRESH, TIMER_INTERVAL);
	}
	
	public void startTimer() {				
		// The first tick runs without delay, and later ticks are spaced TIMER_INTERVAL apart by
		// resetTimer.
		mHandler.sendEmptyMessage(EVENT_TIMER_REFRESH);		
	}
	
	public void stopTimer() {		
		// Removing the pending tick ends the loop, since each tick is what schedules the next.
		mHandler.removeMessages(EVENT_TIMER_REFRESH);		
	}
	
	@Override
	public void handleMessage(Message msg) {
		 switch (msg.what) {
	        case EVENT_TIMER_REFRESH:
				refreshTimer();
				resetTimer();
	            break;	        
	        default:
	            break;
	    }
	}
	
	/**
	 * Returns the host app's versionName, or an empty string when the package lookup fails.
	 */
	public String getVersion() {
		Log.d(TAG, "getVersion()");
	    String version = "";
	    try {
	        PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

	        if (pInfo != null) {
	            version = pInfo.versionName;
	            Log.d(TAG, "getVersion(): " + version);
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return version;
	}

	public int isDalmemexInstalled() {
		// check dalmemex installed or not
		Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(DALMEMEX_PACKAGE);

		// Reports presence as the int 1 or 0 rather than as a boolean.
		return (launchIntent != null ? 1 : 0);
	}
	
}
