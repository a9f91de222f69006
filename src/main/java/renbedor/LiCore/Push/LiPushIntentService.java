/*
 * Turns GCM registration results and incoming push messages into saved registration IDs and status
 * bar notifications. runIntentInService must run first: it stores the context and push manager in
 * static fields, acquires a shared partial wake lock and sends the intent on to this service.
 * onHandleIntent then picks a handler by action and releases the wake lock in its finally block,
 * so each acquire is paired with one release. Registration intents end in
 * LiPushManager.SaveRegistrationIdAndSend. Message intents copy their extras into the push
 * manager's shared state, and createNotification builds the notification from that state.
 */
package renbedor.LiCore.Push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;

public final class LiPushIntentService extends IntentService {

	/**
	 * Written by runIntentInService and read by the static handlers, so they hold the values from
	 * the latest call.
	 */
	static Context mContext;
	 static LiPushManager mPushManager;
	static String TAG = "GCM SERVICE";
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * The class object is the monitor that guards creating and releasing the single shared wake
	 * lock.
	 */
	private static final Object LOCK = LiPushIntentService.class;
	
    public LiPushIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }
    
	  /**
	   * The wake lock is created once and then reused. It is acquired before startService, so the
	   * device stays awake until onHandleIntent releases it. setClassName points the intent at
	   * this service and keeps its action and extras.
	   */
	  public static void runIntentInService(Context context, Intent intent, LiPushManager pushManager) {
          synchronized(LOCK) {
              mPushManager = pushManager;
        	  mContext = context;
              if (sWakeLock == null) {
                  PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                  sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
              } 
          }
          sWakeLock.acquire();
          intent.setClassName(context, LiPushIntentService.class.getName());
          context.startService(intent);
      }
	  
	  @Override
	  public final void onHandleIntent(Intent intent) {
	    try {
	    	
	      String action = intent.getAction();
	      if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
	        handleRegistration(intent);
	      } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
	        handleMessage(intent);
	      }
	    } catch (LiErrorHandler e) {
	    	
	    	e.printStackTrace();
		} finally {
	      synchronized(LOCK) {
	          sWakeLock.release();
	      }
	    }
	  }
	  
	  /**
	   * The "error" extra is checked first, then "unregistered", then "registration_id". Each
	   * error code only adds a log line; an unknown code gets just the first log. On an error or
	   * an unregistration the string "DontSendPush" is saved in place of an ID.
	   */
	  public static void handleRegistration(Intent intent) throws LiErrorHandler {
		  LiLogger.logDebug(TAG, "Handle registration Intent");
		  String registrationId = intent.getStringExtra("registration_id");
		  
		  if (intent.getStringExtra("error") != null) {
			  String error = intent.getStringExtra("error");
			  // Registration failed
			  LiLogger.logInfo(TAG, "registration failed " + error);
			  if (error.equals("SERVICE_NOT_AVAILABLE")) {
				  LiLogger.logInfo(TAG, "SERVICE_NOT_AVAILABLE");
			  } else if (error.equals("ACCOUNT_MISSING")) {
				  LiLogger.logInfo(TAG, "ACCOUNT_MISSING");
			  } else if (error.equals("AUTHENTICATION_FAILED")) {
				  LiLogger.logInfo(TAG, "AUTHENTICATION_FAILED");
			  } else if (error.equals("TOO_MANY_REGISTRATIONS")) {
				  LiLogger.logInfo(TAG, "TOO_MANY_REGISTRATIONS");
			  } else if (error.equals("INVALID_SENDER")) {
				  LiLogger.logInfo(TAG, "INVALID_SENDER");
			  } else if (error.equals("PHONE_REGISTRATION_ERROR")) {
				  LiLogger.logInfo(TAG, "PHONE_REGISTRATION_ERROR");
			  }
			  
			  LiPushManager.SaveRegistrationIdAndSend("DontSendPush", mContext);
		  }
		  else if (intent.getStringExtra("unregistered") != null) {
			  // unregistration done
			  LiPushManager.SaveRegistrationIdAndSend("DontSendPush", mContext);
		  }
		  else if (registrationId != null) {
			  LiPushManager.SaveRegistrationIdAndSend(registrationId, mContext);
		  }
	  }
	  	  
	  /**
	   * The alert is always overwritten, even with null. Badge, sound and tag are set only when
	   * present, and sound and tag only when non-empty. Because the manager's fields are static,
	   * an omitted value keeps whatever an earlier message set. setRingtone also turns the default
	   * sound off.
	   */
	  public static void handleMessage(Intent intent) {
		  LiLogger.logInfo(TAG, "Message Receiver called");
		  Renbedor.isUnity(mContext);
		  
		  mPushManager.setAlert(intent.getStringExtra("alert"));
		  
		  if (intent.hasExtra("badge"))
			  mPushManager.setBadge(intent.getStringExtra("badge"));
		  
		  if (intent.hasExtra("sound") && !(intent.getStringExtra("sound").equals(""))) {
			  mPushManager.setRingtone(intent.getStringExtra("sound"));
		  }
		  
		  if (intent.hasExtra("tag") && !intent.getStringExtra("tag").equals(""))
			  mPushManager.setTag(intent.getStringExtra("tag"));
		  
		  LiLogger.log(TAG, "data = " + mPushManager.getAlert());
		  String isNull = mContext == null ? "true" : "false";
		  LiLogger.log(TAG, "mContext is null = " + isNull);
		  
		  LiLogger.log(TAG, "mContext  " + mContext.getApplicationContext()
				  .getPackageName());
		  LiPushIntentService.createNotification(mContext, mPushManager.getNotificationClass());
	  }
	  
	  private static void createNotification(Context context, Class<?> mNotificationClass) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.icon = mPushManager.getIcon();
			
			notification.tickerText =  mPushManager.getNotificationBarText();
			notification.when = System.currentTimeMillis();
			if (mPushManager.isDefaultSound())
				notification.defaults |= Notification.DEFAULT_SOUND;
			else
				notification.sound = Uri.parse("android.resource://" +  mPushManager.getPackageName() + "/raw/"  + mPushManager.getRingtone());
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			if (LiPushManager.HasVibreatePermission(context))
			{
				if (mPushManager.isDefaultVibration())
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				else
					notification.vibrate = mPushManager.getViberation();
			}
			
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			
			Intent intent = new Intent(context, mNotificationClass);
	  	  	// A random action makes each intent unequal to earlier ones. Without it,
	  	  	// PendingIntent.getActivity with request code 0 would match an earlier PendingIntent,
	  	  	// and a new notification could carry the old alert and tag.
	  	  	intent.setAction(Math.random() + "");
			
			intent.putExtra("alert", mPushManager.getAlert());
			intent.putExtra("tag", mPushManager.getTag());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_ONE_SHOT lets the PendingIntent be used only once.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			
			// A badge that is a plain integer other than 0 becomes the notification ID, so a later
			// message with the same badge replaces the earlier one. Any other badge counts as none.
			int badge = 0;
			try {
				badge = Integer.parseInt(mPushManager.getBadge());
			} catch (NumberFormatException e) {
			}
			// Example: a badge of "3" gives notification ID 3 and the title "New Message
			// received(3)". A badge of "" or "x" fails to parse and takes the branch below.
			if (badge != 0)
			{
				LiLogger.logDebug(TAG, "currentapiVersion with badge < 13");
				notification.setLatestEventInfo(context, mPushManager.getNotificationBarText() + "(" + mPushManager.getBadge() + ")", mPushManager.getAlert(), contentIntent);
				nm.notify(badge, notification);
			}
			else
			{
				// Gives a value from 0 to Integer.MAX_VALUE - 1, so notifications without a badge
				// rarely replace one another.
				int notificationId = (int) (Math.random() * Integer.MAX_VALUE);
				LiLogger.logDebug(TAG, "currentapiVersion without badge < 13");
				notification.setLatestEventInfo(context, mPushManager.getNotificationBarText(), mPushManager.getAlert(), contentIntent);
				nm.notify(notificationId, notification);
			}
		}
}
