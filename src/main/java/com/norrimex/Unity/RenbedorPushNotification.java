package com.norrimex.Unity;

import android.util.Log;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Push.LiCallbackPush;
import renbedor.LiCore.Push.LiObjPushMessage;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles push notification sending and receiving
 */
public class RenbedorPushNotification {
	
	static {
		// Loads the native library once, when the class is first used. If it cannot be found, the
		// class fails to initialize and none of these methods can be called.
		System.loadLibrary("Renbedor");
	}
	
	static String TAG = "RenbedorPushNotification";
	
    /**
     * Messages received from Renbedor.
     */
    static List<LiObjPushMessage> messages;
    
    /**
     * A message to be sent by Renbedor.
     */
    static LiObjPushMessage msg;
    
    /**
     * Used to add a {@link LiObjPushMessage} to the list of messages.
     *
     * @param message - The {@link LiObjPushMessage} to be added.
     */
    public static void addPushMessage(LiObjPushMessage message) {
		// The list is created on the first add. Until then every getter treats null as an empty
		// list.
		if (messages == null) {
			messages = new ArrayList<LiObjPushMessage>();
		}
		messages.add(message);
	}
    
    /**
     * Consumes the message at the specified index.
     * 
     * @param index - The message index.
     */
    public static void RenbedorPushConsumeMessage(int index) {
    	// An out-of-range index or an empty list is ignored without an error.
    	if (messages == null 
    			|| messages.isEmpty() 
    			|| (index < 0 || index >= messages.size())) {
    		return;
    	}
    	
    	// Removing shifts later messages down by one. With three messages, consuming index 0 moves
    	// the old index 1 to index 0.
    	messages.remove(index);
    }
    
    /**
     * Gets the message in the specified index.
     * 
     * @param index - The message index.
     * @return the message in the specified index.
     */
    public static String RenbedorPushGetMessage(int index) {
    	if (messages == null 
    			|| messages.isEmpty() 
    			|| (index < 0 || index >= messages.size())) {
    		// An empty string is returned for a bad index, so it cannot be told apart from a
    		// message whose text is empty.
    		return "";
    	}
    	
    	return messages.get(index).mMSG;
    }
    
    /**
     * Gets the badge of the message at the specified index.
     * 
     * @param index	- The message index.
     * @return the badge of the message at the specified index.
     */
    public static int RenbedorPushGetBadge(int index) {
    	if (messages == null 
    			|| messages.isEmpty() 
    			|| (index < 0 || index >= messages.size())) {
    		// -1 marks a bad index or a list with no messages.
    		return -1;
    	}
    	
    	return messages.get(index).mBadge;
    }
    
    /**
     * Gets the sound of the message at the specified index.
     * 
     * @param index	- The message index.
     * @return the sound of the message at the specified index.
     */
    public static String RenbedorPushGetSound(int index) {
    	if (messages == null 
    			|| messages.isEmpty() 
    			|| (index < 0 || index >= messages.size())) {
    		return "";
    	}
    	
    	return messages.get(index).mSound;
    }
    
    /**
     * Gets the tag of the message at the specified index.
     * 
     * @param index	- The message index.
     * @return the tag of the message at the specified index, as a JSON string.
     */
    public static String RenbedorPushGetTag(int index) {
    	if (messages == null 
    			|| messages.isEmpty() 
    			|| (index < 0 || index >= messages.size())) {
    		return "";
    	}
    	
    	return messages.get(index).mTag.toString();
    }
    
    /**
     * Gets the count of the messages that you still have to check.
     * 
     * @return The count of the messages that you still have to check.
     */
    public static int RenbedorPushNotificationsCount() {
    	// Returns zero before any message has been added.
    	return (messages != null) ? messages.size() : 0; 
    }
    
    /**
     * Creates a new push notification {@link LiObjPushMessage}.
     */
    public static void RenbedorPushSend() {
        // Every setter, RenbedorAddRecipient and sendPush use msg directly, so this must run
        // first. Before it runs, and after the no-argument sendPush of the last message built
        // finishes, msg is null.
        msg = new LiObjPushMessage();
    }
    
    /**
     * Adds a recipient to the push notification message.
     * 
     * @param recipient	The recipient to add.
     */
    public static void RenbedorAddRecipient(String recipient) {
    	msg.addRecipient(recipient);
    }
    
    /**
     * Sets the badge that will be displayed.
     * 
     * @param badge - The badge to be sent with the push message.
     */
    public static void setBadge(int badge) {
    	msg.setBadge(badge);
    }
    
    /**
     * Sets the sound to be played with the push message.
     * 
     * @param sound	- The sound.
     */
    public static void setSound(String sound) {
    	msg.setSound(sound);
    }
    
    /**
     * Sets the tag.
     * 
     * @param tag - The tag, as a JSON object string.
     */
    public static void setTag(String tag) {
    	try {
			LiJSONObject tags = new LiJSONObject(tag);
			msg.setTag(tags);
		} catch (LiJSONException e) {
			// Invalid JSON leaves the tag unchanged
		}
    }
    
    /**
     * Sets the message to be displayed in the push message.
     * 
     * @param message	- The message text.
     */
    public static void setMessage(String message) {
    	msg.setMSG(message);
    }
    
    /**
     * Sets the number of minutes to dispatch the push notification after.
     * 
     * @param minutes	The number of minutes to dispatch the push message after.
     */
    public static void setDispatchInMinutes(int minutes) {
    	msg.setDispatchMinutes(minutes);
    }
    
    /**
     * Sends the message.
     * 
     * @param callbackPush	The callback for the push message event.
     */
    public static void sendPush(LiCallbackPush callbackPush) {
    	msg.sendAsync(callbackPush);
    }
    
    /**
     * Sends the message.
     */
    public static void sendPush() {
    	final LiObjPushMessage sent = msg;
    	msg.sendAsync(new LiCallbackPush() {
			@Override
			public void onFailure(LiErrorHandler errorHandler) {
    			// The sent message is cleared on both failure and success, so RenbedorPushSend must
    			// be called again before the next message is built; one already built meanwhile is
    			// kept. The sendPush overload that takes a callback leaves msg as it is.
    			if (msg == sent)
    				msg = null;
				Log.i(TAG, "Push error " + errorHandler.errorMessage);
			}
			
			@Override
			public void onComplete() {
    			if (msg == sent)
    				msg = null;
				Log.i(TAG, "Push sent");
			}
		});
    }
  
    /**
     * Registers to Renbedor's GCM in order to receive push notifications.
     */
    public static void RenbedorRegisterToGCM() {
    	Renbedor.registerToGCM();
    }
    
    /**
     * Removes this device from the GCM Notification Service
     */
    public static void RenbedorUnRegisterFromGCM() {
    	Renbedor.unRegisterFromGCM();
    }
}
