package renbedor.LiCore.Push;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.User.User;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used for sending push messages to Android Devices.
 * 
 */
public final class LiObjPushMessage {

	/**
	 * Class name set on every push request built by sendAsync. It is public and non-final, so
	 * changing it changes every later request.
	 */
	public static String kClassName = "PUSH";
	protected static final String MSG_ALERT_TAG = "MsgContent";
	protected static final String MSG_BADGE_TAG = "MsgBadge";
	protected static final String MSG_SOUND_TAG = "MsgSound";
	protected static final String MSG_CONTENT_AVAILABLE_TAG = "MsgContentAvailable";
	protected static final String MSG_DISPATCHMINUTES_TAG = "MsgDispatchTime";
	protected static final String MSG_KIND_TAG = "MsgKind";
	protected static final String MSG_APP = "MsgApp";
	protected static final String MSG_TAG = "MsgTag";
	protected static final String MSG_SENDER = "MsgSender";
	protected static final String MSG_USERS = "MsgUsers";
	protected static final String MSG_FROM_DEVICE = "MsgFromDevice";

	/**
	 * These fields are public, so values set directly bypass the setters; getParametersArray reads
	 * them when the message is sent.
	 */
	public boolean mContentAvailable = false;
	public int mBadge = 0;
	public int mDispatchMinutes = 0;
	public String mMSG = "";
	public String mSound = "";
	public LiJSONObject mTag = new LiJSONObject();

	/**
	 * Recipient IDs are appended in call order. Duplicates are kept and nothing removes entries,
	 * so reusing an instance sends to everyone added before as well.
	 */
	private LiJSONArray AppUserRecipientList = new LiJSONArray();

	/**
	 * This Constructor creates a new LiObjPushMessage object!
	 */
	public LiObjPushMessage() {
		super();
		mBadge = 0;
		mSound = "";
	}

	/**
	 * @return The push message (alert)
	 */
	public String getMSG() {
		return mMSG;
	}

	/**
	 * @param setMsg
	 *            : The push message (alert)
	 */
	public void setMSG(String setMsg) {
		this.mMSG = setMsg;
	}

	/**
	 * @return The ringtone name!
	 */
	public String getSound() {
		return mSound;
	}

	/**
	 * @param sound
	 *            : Set a ringtone for the push message
	 */
	public void setSound(String sound) {
		mSound = sound;
	}

	/**
	 * @return The badge value of the push message
	 */
	public int getBadge() {
		return mBadge;
	}

	/**
	 * @return How many Minutes will the message be saved on the server and will
	 *         be sent if devices are reachable!
	 */
	public int getDispatchMinutes() {
		return mDispatchMinutes;
	}

	/**
	 * @param badge
	 *            : Set the value that will appear in the badge when the message
	 *            arrives
	 */
	public void setBadge(int badge) {
		this.mBadge = badge;
	}

	/**
	 * @param minutes
	 *            : The minutes you will set will cause the message to be saved
	 *            on the server and will be sent if devices are reachable!
	 */
	public void setDispatchMinutes(int minutes) {
		this.mDispatchMinutes = minutes;
	}

	/**
	 * @return The "tag" (Key-Value) that will be added with the message!
	 */
	public LiJSONObject getTag() {
		return mTag;
	}

	/**
	 * @param mtag
	 *            : Update the "tag" (Key-Value) that will be added with the
	 *            message!
	 */
	public void setTag(LiJSONObject mtag) {
		this.mTag = mtag;
	}

	/**
	 * @param key
	 *            The key of the tag which will be sent along with the
	 *            notifications (can be null)
	 * @param value
	 *            The value of the tag which will be sent along with the
	 *            notifications (can be null)
	 * @throws LiJSONException
	 *             Will be thrown if the tag builder failed
	 */
	public void addTag(String key, String value) throws LiJSONException {
		// Writes into the current tag object, so after setTag this also changes the object the
		// caller passed in.
		this.mTag.put(key, value);
	}

	/**
	 * @param userID
	 *            The Renbedor ID of the user that will receive the message
	 * @return This method will return the LiObjPushMessage instance so you can
	 *         continue building the object!
	 */
	public LiObjPushMessage addRecipient(String userID) {
		// The ID goes into the recipient list as given, with no null or empty check.
		AppUserRecipientList.put(userID);
		return this;
	}

	/**
	 * @param users
	 *            The List of Users that will receive the push message
	 * @return This method will return the LiObjPushMessage instance so you can
	 *         continue building the object!
	 */
	public LiObjPushMessage addRecipients(List<User> users) {
		// Only each User's UserID is taken. A null list throws before anything is added.
		Iterator<User> iter = users.iterator();

		while (iter.hasNext())
			AppUserRecipientList.put(iter.next().UserID);
		return this;
	}

	/**
	 * Data preparation for Connection with Server
	 * 
	 * @return A Json array containing the Push object
	 * @throws LiErrorHandler
	 */
	public LiJSONObject getParametersArray() throws LiErrorHandler {

		// Built fresh on each call, so the dispatch time is taken from the clock at send time, not
		// when setDispatchMinutes was called.
		LiJSONObject json = new LiJSONObject();
		try {

			json.put(MSG_ALERT_TAG, getMSG());
			json.put(MSG_SOUND_TAG, getSound());
			json.put(MSG_BADGE_TAG, getBadge());

			json.put(MSG_TAG, getTag());

			// The content-available key is left out rather than sent as 0. setContentAvailable
			// only turns it on; turning it off needs the public field.
			if (mContentAvailable)
				json.put(MSG_CONTENT_AVAILABLE_TAG, 1);

			// Zero or negative minutes means immediate delivery. Only a positive value schedules a
			// dispatch time.
			if (getDispatchMinutes() > 0) {

				json.put(MSG_KIND_TAG, 4); // Dispatch

				GregorianCalendar tDate = new GregorianCalendar();
				// Absolute send time is now plus the minutes in milliseconds, e.g. 5 minutes adds
				// 5 * 60 * 1000 = 300000 ms.
				tDate.setTimeInMillis(new Date().getTime() + (getDispatchMinutes() * 60 * 1000));

				json.put(MSG_DISPATCHMINUTES_TAG,
						LiUtility.convertDateToDictionaryRepresenataion(tDate));

			} else {

				json.put(MSG_KIND_TAG, 3); // Immediate
			}

			json.put(MSG_APP, LiConfigInner.getApplicationId());
			json.put(MSG_FROM_DEVICE, true);

			// The sender is the current Renbedor user ID, sent along with the recipient ID list.
			json.put(MSG_SENDER, Renbedor.getRenbedorUserID());
			json.put(MSG_USERS, AppUserRecipientList);
		} catch (LiJSONException e) {

			// JSON failures are rethrown as RESPONSE_ERROR, so callers handle a single exception
			// type.
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage());
		}

		return json;
	}

	/**
	 * <p>This method will send a push messages !</p>
	 * 
	 * <pre>
	 * {@code 
	 * LiObjPushMessage message = new LiObjPushMessage();
	 * 
	 * List <User> users = Renbedor.getAllusersSync();
	 * message.setMSG("I want to test the push!");
	 * message.setBadge(1);
	 * message.setDispatchMinutes(5);
	 * message.setSound("default");
	 * LiJSONObject tag = new LiJSONObject();
	 * tag.put("Status", "Active");
	 * tag.put("Visits", "23");
	 * 
	 * message.setTag(tag);
	 * message.addRecipients(users);
	 * 
	 * message.sendAsync(new LiCallbackPush() {
	 * 
	 * 	@Override
	 * 	public void onComplete() {
	 * 		Toast.makeText(ctx, "Push Was Sent", Toast.LENGTH_SHORT).show();
	 * 	}
	 * 
	 * 	@Override
	 * 	public void onFailure(LiErrorHandler error) {
	 * 		Toast.makeText(ctx,
	 * 		"Error Sent To Send: " + error.getErrorMessage(), Toast.LENGTH_LONG).show();
	 * 	}
	 * });
	 * }
	 * </pre>
	 * 
	 * @param liCallbackPush
	 *            result of the push
	 */
	public void sendAsync(LiCallbackPush liCallbackPush) {

		LiObjRequest request = new LiObjRequest();
		request.setAction(LiRequestConst.RequestAction.SEND_PUSH);
		request.setClassName(kClassName);
		request.setCallback(liCallbackPush);

		// Parameters are built before the request starts, so a build failure is reported through
		// onFailure and no request is sent.
		try {
			request.setParametersArrayValue(getParametersArray());
		} catch (LiErrorHandler e) {
			// A null callback is allowed; the failure then goes unreported.
			if (liCallbackPush != null) {
				liCallbackPush.onFailure(e);
			}
			return;
		}

		request.startASync();
	}

	/**
	 * This method will mark this push as content available!
	 */
	public void setContentAvailable() {

		mContentAvailable = true;
	}

}
