/*
 * Plays one video full screen over the Unity activity, with optional SRT subtitles drawn in a text
 * view above the video surface. onCreate reads the options from the Intent and builds the views;
 * onStart, only on the first start, parses the subtitles, opens the video from the APK assets or
 * an expansion zip, sizes the surface to the screen width, and starts playback and a 100 ms
 * subtitle timer. Completion, the back key, an allowed touch, a load failure or an outside
 * releaseVideo call all go through finishWithoutAnimation, whose CleanUp runs once, releases the
 * player, clears the shared active flag and may notify a Unity object.
 */
package com.evratia.osgvideo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OSGVideoActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, View.OnTouchListener
{
    /**
     * Starts locked so a touch cannot cancel before the subtitle handler first runs; the handler
     * then keeps it set for the first 0.5 s.
     */
    boolean m_bTouchLock = true;

    /**
     * Makes the player get created only on the first start, not again when the activity returns
     * from the background.
     */
    boolean m_bStarted = false;
    /**
     * Lets CleanUp run once even though both finishWithoutAnimation and onDestroy call it.
     */
    boolean m_bCleanedUp = false;

    String m_sPath = null;
    boolean m_bTouchCancels;
    String m_sSubtitlesSRT = null;
    String m_sObbPath = null;

    String m_sOnReleasedGameObject;
    String m_sOnReleasedMethod;
    String m_sOnReleasedMessage;

    MediaPlayer m_mediaPlayer;

    SurfaceView m_surfaceView;
    FrameLayout m_frameLayout;

    Handler m_syncSubtitleHandler;
    TextView m_txtSubtitle;

    /**
     * Wall-clock time of the first subtitle tick, -1 until then; subtitle and touch-lock timing
     * count from it, not from the player position.
     */
    long m_startTimeMs = -1;

    /**
     * Kept in SRT order: each cue adds an entry showing its text at its start time and an empty
     * entry at its end time.
     */
    List<OSGTimedText> m_aTimedTexts;

    /**
     * Set in onCreate to the newest activity so OSGVideo.releaseVideo can reach it.
     */
    public static OSGVideoActivity instance = null;

    public OSGVideoActivity()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        this.m_sPath = intent.getStringExtra("sPath");
        this.m_bTouchCancels = intent.getBooleanExtra("bTouchCancels", true);
        this.m_sSubtitlesSRT = intent.getStringExtra("sSubtitlesSRT");
        this.m_sObbPath = intent.getStringExtra("sObbPath");
        this.m_sOnReleasedGameObject = intent.getStringExtra("sOnReleasedGameObject");
        this.m_sOnReleasedMethod = intent.getStringExtra("sOnReleasedMethod");
        this.m_sOnReleasedMessage = intent.getStringExtra("sOnReleasedMessage");

        instance = this;

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Sizes are in dp (text in sp) for phones; replaced below with larger values when the
        // screen size class is large or bigger.
        float fDefaultTextSize = 20;
        float fDefaultTextHeight = 80;
        float fDefaultTextSideMargin = 25;
        float fDefaultTextBottomMargin = 10;

        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean bIsPad = (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        if(bIsPad)
        {
            Log.i("OSGVideo", "Detected device as a pad, using bigger subtitle font");

            fDefaultTextSize = 32;
            fDefaultTextHeight = 150;
            fDefaultTextSideMargin = 100;
            fDefaultTextBottomMargin = 50;
        }
        else
            Log.i("OSGVideo", "Detected device as a non-pad, using smaller subtitle font.");

        m_txtSubtitle = new TextView(this);
        FrameLayout.LayoutParams txtlayoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        txtlayoutparams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Margins and minimum height are converted from dp to pixels with the display density so
        // they scale across screens.
        txtlayoutparams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fDefaultTextSideMargin, dm);
        txtlayoutparams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fDefaultTextSideMargin, dm);
        txtlayoutparams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fDefaultTextBottomMargin, dm);
        m_txtSubtitle.setLayoutParams(txtlayoutparams);
        m_txtSubtitle.setText("");
        m_txtSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fDefaultTextSize);
        m_txtSubtitle.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fDefaultTextHeight, dm));
        m_txtSubtitle.setTextColor(Color.WHITE);
        m_txtSubtitle.setBackgroundColor(Color.TRANSPARENT);
        m_txtSubtitle.setGravity(Gravity.CENTER);
        m_txtSubtitle.setShadowLayer(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm), Color.BLACK);

        m_surfaceView = new SurfaceView(this);
        // The activity takes the surface callbacks so the player gets its display once the surface
        // exists.
        m_surfaceView.getHolder().addCallback(this);
        m_surfaceView.setOnTouchListener(this);

        m_frameLayout = new FrameLayout(this);
        // Added after the surface so the subtitle view is drawn over the video.
        m_frameLayout.addView(m_surfaceView);
        m_frameLayout.addView(m_txtSubtitle);

        setContentView(m_frameLayout);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if(!m_bStarted)
        {
            m_bStarted = true;

            LoadSRT(m_sSubtitlesSRT);
            // Dropped after parsing; only m_aTimedTexts is kept.
            m_sSubtitlesSRT = null;

            DisplayMetrics dm = getResources().getDisplayMetrics();

            m_mediaPlayer = new MediaPlayer();

            try
            {
                AssetFileDescriptor afd;
                // A non-empty obb path means the video is read from the zip at that path, under
                // its assets/ folder, instead of from the APK assets.
                boolean bInExpansion = (m_sObbPath != null && !m_sObbPath.equals(""));

                if(bInExpansion)
                {
                    Log.i("OSGVideo", "Loading video from obb at path: " + m_sObbPath);
                    ZipResourceFile obb = new ZipResourceFile(m_sObbPath);
                    afd = obb.getAssetFileDescriptor("assets/" + m_sPath);
                }
                else
                {
                    Log.i("OSGVideo", "Loading video from apk");
                    afd = getAssets().openFd(m_sPath);
                }

                // Offset and length select the video's bytes inside the containing file, so the
                // player reads only that entry.
                m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();

                // prepare runs synchronously on this thread, so the video width and height below
                // are known.
                m_mediaPlayer.prepare();
                m_mediaPlayer.setOnCompletionListener(this);

                int origWidth = m_mediaPlayer.getVideoWidth();
                int origHeight = m_mediaPlayer.getVideoHeight();

                int iTargetPixWidth = dm.widthPixels;
                // Fills the screen width and keeps the aspect ratio; for example a 1920x1080 video
                // on a 1080-pixel-wide screen gets height 1080/1920*1080 = 607 pixels, centred
                // vertically.
                int iTargetPixHeight = (int)((((float)origHeight) / ((float)origWidth)) * iTargetPixWidth);

                int iGravity = Gravity.CENTER;
                FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                videoParams.width = iTargetPixWidth;
                videoParams.height = iTargetPixHeight;
                videoParams.gravity = iGravity;
                m_surfaceView.setLayoutParams(videoParams);

                m_mediaPlayer.start();

                // The subtitle clock begins on the timer's first tick, right after playback
                // starts.
                StartSubtitleTimer();
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // Any load or prepare failure ends the activity through the normal cleanup, so the
                // active flag is still cleared and Unity still gets its message.
                Log.e("OSGVideo", "Exception caught, trying to restore by releasing.");
                finishWithoutAnimation();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Null before onStart creates the player and after CleanUp releases it.
        if(m_mediaPlayer != null)
            m_mediaPlayer.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(m_mediaPlayer != null)
            m_mediaPlayer.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        CleanUp();
    }

    void CleanUp()
    {
        if(!m_bCleanedUp)
        {
            m_bCleanedUp = true;

            // Nulling the handler is what stops the subtitle timer: its next tick sees null and
            // cancels itself.
            m_syncSubtitleHandler = null;

            if (m_mediaPlayer != null)
            {
                m_mediaPlayer.stop();
                m_mediaPlayer.release();
                m_mediaPlayer = null;
            }

            // Clears OSGVideo.active so a new video may be started.
            OSGVideo.onActivityFinishing();

            // Unity is told only when a target object name was given; method and message are
            // passed as received.
            if(m_sOnReleasedGameObject != null && !m_sOnReleasedGameObject.equals(""))
                UnityPlayer.UnitySendMessage(m_sOnReleasedGameObject, m_sOnReleasedMethod, m_sOnReleasedMessage);
        }
    }

    void StartSubtitleTimer()
    {
        // Timer ticks run on a background thread, so the work that touches views goes through a
        // handler on the main looper.
        m_syncSubtitleHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message inputMessage)
            {
                long timeNowMs = new Date().getTime();

                if(m_startTimeMs < 0)
                    m_startTimeMs = timeNowMs;

                // Elapsed wall-clock seconds since the first tick, including any time spent
                // paused.
                double fRunningS = (timeNowMs - m_startTimeMs) * 0.001f;

                float fUnlockTouchAfterS = 0.5f;
                m_bTouchLock = fRunningS < fUnlockTouchAfterS;

                int i = 0;
                String sText = "";
                // Keeps the text of the last entry whose start time has passed; with a cue at 1.0
                // to 3.0 s, at 2.0 s its text shows and at 3.5 s the empty end entry wins. The
                // scan stops at the first future entry, so it relies on time order.
                while(i < m_aTimedTexts.size() && m_aTimedTexts.get(i).timeStartS <= fRunningS)
                {
                    sText = m_aTimedTexts.get(i).text;
                    i++;
                }
                m_txtSubtitle.setText(sText);
            }
        };

        // Fires immediately and then every 100 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if(m_syncSubtitleHandler != null)
                {
                    Message msg = m_syncSubtitleHandler.obtainMessage(1);
                    msg.sendToTarget();
                }
                else
                {
                    cancel();
                }
            }
        }, 0, 100);
    }

    void LoadSRT(String sSubtitlesSRT)
    {
        m_aTimedTexts = new ArrayList<OSGTimedText>();

        // Leaves the list empty when no subtitles were given.
        if(sSubtitlesSRT == null || sSubtitlesSRT == "")
            return;

        try
        {
            // Splits on the device's line separator, so the SRT text must use the same line
            // endings.
            String[] aLines = sSubtitlesSRT.split(System.getProperty("line.separator"));

            // Each SRT block: index line, time line, text line, blank line
            int iLine = 0;
            // Reads fixed four-line blocks, so each cue must have exactly one text line; a block
            // starts only while three or more lines remain.
            while (iLine < aLines.length - 2)
            {
                iLine++;
                String sLineTimes = aLines[iLine++];
                String sText = aLines[iLine++];
                iLine++;

                // A time line such as "00:00:01,500 --> 00:00:04,000" splits into start and end
                // strings; spaces are trimmed later per field.
                String[] aTimeComps = sLineTimes.split("-->");

                if (aTimeComps.length != 2)
                {
                    Log.w("OSGVideo", "Unable to load SRT subtitle: Time is malformed: " + sLineTimes);
                    // The malformed block is skipped; the index already points at the next block.
                    continue;
                }

                String sTimeStart = aTimeComps[0];
                String sTimeEnd = aTimeComps[1];

                OSGTimedText textOn = new OSGTimedText();
                textOn.text = sText;
                textOn.timeStartS = SRTTimeStringToSeconds(sTimeStart);
                m_aTimedTexts.add(textOn);

                OSGTimedText textOff = new OSGTimedText();
                textOff.text = "";
                textOff.timeStartS = SRTTimeStringToSeconds(sTimeEnd);
                m_aTimedTexts.add(textOff);
            }
        }
        catch(Exception e)
        {
            // A parse error, such as a non-numeric field, stops loading; cues added before it are
            // kept.
            e.printStackTrace();
        }
    }

    double SRTTimeStringToSeconds(String sSrtTime)
    {
        String[] aCSV = sSrtTime.split(",");
        int iMS = 0;
        // Milliseconds after the comma are optional and count as 0 when absent.
        if(aCSV.length == 2)
        {
            String sMS = aCSV[1];
            iMS = Integer.parseInt(sMS.trim());
        }

        String[] aTimeComps = aCSV[0].split(":");

        if (aTimeComps.length != 3)
        {
            Log.w("OSGVideo", "Unable to load SRT subtitle: Time is malformed: " + sSrtTime);
            // An unreadable time becomes a very large value, so in practice that entry is never
            // reached during playback.
            return 99999999;
        }

        String sHour = aTimeComps[0];
        String sMin = aTimeComps[1];
        String sSec = aTimeComps[2];

        int iHour = Integer.parseInt(sHour.trim());
        int iMin = Integer.parseInt(sMin.trim());
        int iSec = Integer.parseInt(sSec.trim());

        // Example: "01:02:03,250" gives 3600 + 120 + 3 + 0.25 = 3723.25 seconds.
        return iHour * 60 * 60 + iMin * 60 + iSec + iMS / 1000.0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only a finger going down counts, only with touch cancelling enabled and after the 0.5 s
        // lock; setting the lock again keeps a second touch from finishing twice.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN && m_bTouchCancels && !m_bTouchLock)
        {
            m_bTouchLock = true;
            finishWithoutAnimation();
        }

        // Consumes every touch on the surface.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Back ends playback through the same cleanup, without the closing animation.
        finishWithoutAnimation();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Attaches the current surface whenever it is created or changes; the player is null
        // before onStart and after CleanUp.
        if(m_mediaPlayer != null)
            m_mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if(m_mediaPlayer != null)
            m_mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if(m_mediaPlayer != null)
            m_mediaPlayer.setDisplay(holder);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The end of the video closes the activity.
        finishWithoutAnimation();
    }

    public void finishWithoutAnimation()
    {
        // Cleans up before finish so the player is released, OSGVideo.active is cleared and Unity
        // is notified; onDestroy's later call then does nothing.
        CleanUp();

        finish();
        // Zero for both animations turns off the exit transition.
        overridePendingTransition(0,0);
    }

    /**
     * One subtitle change: from timeStartS seconds on, text is shown, and empty text clears the
     * view.
     */
    public class OSGTimedText
    {
        public double timeStartS;
        public String text;
    }
}
