/*
 * Stand-in for the Unity engine's UnityPlayer, with its two statics the SDK uses. currentActivity is
 * the game's activity, set by the host (or a run or test). UnitySendMessage delivers to no game:
 * it records each message as "gameObject|method|message" in sentMessages, in order, so a run can
 * read them back.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;

	public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		sentMessages.add(gameObject + "|" + methodName + "|" + message);
	}
}
