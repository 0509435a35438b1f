// Stand-in for Unity's engine, which is not rebuilt here: a Unity build brings the real class.
// UnitySendMessage only writes the call to the Android log, tag "UnityPlayer", as
// "<gameObject>.<methodName>: <message>", so that a run or a test reads what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
	}
}
