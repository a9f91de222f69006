/*
 * Starts full-screen video playback in a Unity-hosted app by launching OSGVideoActivity with the
 * playback options packed into Intent extras, and lets callers stop it early. The static active
 * flag allows one playback at a time: playVideo sets it before launching, and the activity clears
 * it through onActivityFinishing during its cleanup.
 */
package com.evratia.osgvideo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class OSGVideo
{
    public static boolean active = false;

    public OSGVideo()
    {

    }

    public void playVideo(String sPath, boolean bTouchCancels, String sSubtitlesSRT, String sObbPath, String sOnReleasedGameObject, String sOnReleasedMethod, String sOnReleasedMessage)
    {
        Log.i("OSGVideo", "play video: " + sPath);

        // A second request while a video is active is dropped rather than queued.
        if(OSGVideo.active)
        {
            Log.w("OSGVideo", "canceled video playing: A video is already active.");
            return;
        }

        OSGVideo.active = true;

        Activity activity = UnityPlayer.currentActivity;

        Intent intentVideo = new Intent(activity, OSGVideoActivity.class);

        intentVideo.putExtra("sPath", sPath);
        intentVideo.putExtra("bTouchCancels", bTouchCancels);
        intentVideo.putExtra("sSubtitlesSRT", sSubtitlesSRT);
        intentVideo.putExtra("sObbPath", sObbPath);
        intentVideo.putExtra("sOnReleasedGameObject", sOnReleasedGameObject);
        intentVideo.putExtra("sOnReleasedMethod", sOnReleasedMethod);
        intentVideo.putExtra("sOnReleasedMessage", sOnReleasedMessage);

        intentVideo.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        activity.startActivity(intentVideo);
    }

    /**
     * Acts only on the activity recorded in OSGVideoActivity.instance; if none has been created
     * yet, nothing happens.
     */
    public void releaseVideo()
    {
        OSGVideoActivity act = OSGVideoActivity.instance;
        if(act != null)
            act.finishWithoutAnimation();
    }

    public static void onActivityFinishing()
    {
        OSGVideo.active = false;
    }

}
