/*
 * Keeps one shared profile record, loads it from a JSON object, and sends the server only the
 * fields that changed. init copies the incoming object as the delta baseline and overwrites each
 * field that the object contains. dictionaryRepresentation builds the JSON form of the profile.
 * The update variant drops age, gender and country, then compares the result against the baseline
 * and writes the values it sends back into that baseline. updateProfile and updateProfileAsync
 * wrap that delta together with the user id and a time-zone entry in a request, and the async
 * version also caches the full representation in shared preferences.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Represent a single Profile Data
 * 
 */
public class ProfileData extends ProfileDataData {

	
	
	/**
	 * Created lazily by getInstance; setInstance can replace it, and after setInstance(null) the
	 * next getInstance builds a fresh default object.
	 */
	private static ProfileData instance = null;
	
	/**
	 * Baseline for delta updates. It first holds a copy of the object passed to init, and
	 * getDeltaValues later writes sent values back into it.
	 */
	private LiJSONObject previousDictionary;

	/**
	 * Defaults in place before any server data arrives; LastUpdate starts at epoch 0, and the TZ
	 * value of 0 is overwritten by calcTimeZone below.
	 */
	private ProfileData()  {


		ProfileDataID                  = "0";
		ProfileDataSpendProfile        = Renbedor.LiSpendingProfile.Zombie;
		ProfileDataUseProfile          = Renbedor.LiUsageProfile.Civilan;
		ProfileDataUseMax              = 0;
		ProfileDataUseCount            = 0;
		ProfileDataUseTotal            = 0;
		ProfileDataSpendTotal          = 0;
		ProfileDataLevel               = "";
		ProfileDataSpendAvg            = 0;
		ProfileDataUseAvg              = 0;
		ProfileDataSpendCount          = 0;
		ProfileDataSpendMax            = 0;
		ProfileDataAge                 = 0;
		ProfileDataGender              = 0;
		ProfileDataLastUpdate          = new GregorianCalendar();
		ProfileDataLastUpdate.setTimeInMillis(0);
		ProfileDataCountry             = "";
		ProfileDataJson                = new LiJSONObject();
		ProfileDataTZ				   = 0;
		ProfileDataVGBuyCounter		   = 0;
		ProfileDataLastUsedVG		   ="";
		ProfileDataLastPurchasedVG	   ="";
		ProfileDataNotEnoughBalance	   = false;
		ProfileDataLastPurchasedVC	   = "";

		calcTimeZone();
	}
	/**
	 * Always returns the shared instance, so after a second init, fields missing from the new
	 * object keep their earlier values, except country and the nested Json, which are reset.
	 */
	public static ProfileData init(LiJSONObject jObject ) throws LiJSONException {

		return getInstance().initInstance(jObject);
	}
	private ProfileData initInstance(LiJSONObject jObject ) throws LiJSONException {

		// The baseline holds every incoming key, including ones such as LastUpdate that
		// dictionaryRepresentation never emits; getDeltaValues skips keys like these.
		previousDictionary = new LiJSONObject(jObject);

		// The stored int is used as an index into values(), so a number outside
		// 0..values().length-1 throws ArrayIndexOutOfBoundsException.
		if(jObject.has(LiFieldProfileData.ProfileDataSpendProfile))
			ProfileDataSpendProfile        = Renbedor.LiSpendingProfile.values()[jObject.getInt(LiFieldProfileData.ProfileDataSpendProfile)];

		if(jObject.has(LiFieldProfileData.ProfileDataUseProfile))
			ProfileDataUseProfile          = Renbedor.LiUsageProfile.values()[jObject.getInt(LiFieldProfileData.ProfileDataUseProfile)];

		if(jObject.has(LiFieldProfileData.ProfileDataUseMax))
			ProfileDataUseMax              = jObject.getFloat(LiFieldProfileData.ProfileDataUseMax);

		if(jObject.has(LiFieldProfileData.ProfileDataUseCount))
			ProfileDataUseCount            = jObject.getFloat(LiFieldProfileData.ProfileDataUseCount);

		if(jObject.has(LiFieldProfileData.ProfileDataUseTotal))
			ProfileDataUseTotal            = jObject.getFloat(LiFieldProfileData.ProfileDataUseTotal);

		if(jObject.has(LiFieldProfileData.ProfileDataSpendTotal))
			ProfileDataSpendTotal          = jObject.getFloat(LiFieldProfileData.ProfileDataSpendTotal);

		if(jObject.has(LiFieldProfileData.ProfileDataLevel))
			ProfileDataLevel               = jObject.getString(LiFieldProfileData.ProfileDataLevel);

		if(jObject.has(LiFieldProfileData.ProfileDataSpendAvg))
			ProfileDataSpendAvg            = jObject.getFloat(LiFieldProfileData.ProfileDataSpendAvg);

		if(jObject.has(LiFieldProfileData.ProfileDataUseAvg))
			ProfileDataUseAvg              = jObject.getFloat(LiFieldProfileData.ProfileDataUseAvg);

		if(jObject.has(LiFieldProfileData.ProfileDataSpendCount))
			ProfileDataSpendCount          = jObject.getFloat(LiFieldProfileData.ProfileDataSpendCount);

		if(jObject.has(LiFieldProfileData.ProfileDataSpendMax))
			ProfileDataSpendMax            = jObject.getFloat(LiFieldProfileData.ProfileDataSpendMax);

		if(jObject.has(LiFieldProfileData.ProfileDataAge))
			ProfileDataAge                 = jObject.getInt(LiFieldProfileData.ProfileDataAge);

		if(jObject.has(LiFieldProfileData.ProfileDataGender))
			ProfileDataGender              = jObject.getInt(LiFieldProfileData.ProfileDataGender);

		if(jObject.has(LiFieldProfileData.ProfileDataTZ))
			ProfileDataTZ              = jObject.getFloat(LiFieldProfileData.ProfileDataTZ);

		// Read as epoch milliseconds into a new calendar in the default time zone.
		if(jObject.has(LiFieldProfileData.ProfileDataLastUpdate))
		{
			ProfileDataLastUpdate = new GregorianCalendar();
			ProfileDataLastUpdate.setTimeInMillis(jObject.getLong(LiFieldProfileData.ProfileDataLastUpdate));
		}

		// Unlike the other fields, country is cleared when absent instead of keeping its previous
		// value.
		if(jObject.has(LiFieldProfileData.ProfileDataCountry))
			ProfileDataCountry             = jObject.getString(LiFieldProfileData.ProfileDataCountry);
		else
			ProfileDataCountry             = "";  

		// Accepts either a nested object or a JSON string to parse; a value of any other type
		// leaves the previous ProfileDataJson unchanged.
		if(jObject.has(LiFieldProfileData.ProfileDataJson))
		{
			Object value                 = jObject.get(LiFieldProfileData.ProfileDataJson);
			if(value instanceof LiJSONObject)
			{
				ProfileDataJson        = (LiJSONObject) value ;
			}
			else if( value instanceof String)
			{
				ProfileDataJson           = new LiJSONObject((String)value);
			}
		}
		else
			ProfileDataJson = new LiJSONObject();


		if(jObject.has(LiFieldProfileData.ProfileDataLastUsedVG))
			ProfileDataLastUsedVG      	   = jObject.getString(LiFieldProfileData.ProfileDataLastUsedVG);

		if(jObject.has(LiFieldProfileData.ProfileDataLastPurchasedVG))
			ProfileDataLastPurchasedVG  	= jObject.getString(LiFieldProfileData.ProfileDataLastPurchasedVG);

		if(jObject.has(LiFieldProfileData.ProfileDataLastPurchasedVC))
			ProfileDataLastPurchasedVC  	= jObject.getString(LiFieldProfileData.ProfileDataLastPurchasedVC);

		if(jObject.has(LiFieldProfileData.ProfileDataVGBuyCounter))
			ProfileDataVGBuyCounter  	   = jObject.getInt(LiFieldProfileData.ProfileDataVGBuyCounter);

		if(jObject.has(LiFieldProfileData.ProfileDataNotEnoughBalance))
			ProfileDataNotEnoughBalance	  =  jObject.getBoolean(LiFieldProfileData.ProfileDataNotEnoughBalance);

		// Any TZ read above is replaced by the device's current offset.
		calcTimeZone();
		return this;
	}
	
	/**
	 * Sets only the ID, and calcTimeZone is not called; the enum fields stay null, so they must be
	 * set before dictionaryRepresentation, which calls ordinal() on them.
	 */
	public ProfileData(String ProfileDataID )
	{
		this.ProfileDataID = ProfileDataID;
	}

	/**
	 * getOffset includes daylight saving at the current instant; for example 19800000 ms / 1000 /
	 * 3600 gives 5.5 hours.
	 */
	private void calcTimeZone()
	{
		TimeZone tz = TimeZone.getDefault();  
		tz.getDisplayName();
		int gmtOffset = tz.getOffset(System.currentTimeMillis()) ; // offset is in miliseconds
		ProfileDataTZ = gmtOffset / 1000f / 3600f;
	}
	/**
	 * The update form leaves out age, gender and country and sends only fields that differ from
	 * the baseline.
	 */
	public LiJSONObject dictionaryRepresentationToUpdate() throws LiJSONException
	{
		return dictionaryRepresentation(true);
	}

	public LiJSONObject dictionaryRepresentation() throws LiJSONException
	{
		return dictionaryRepresentation(false);
	}

	/**
	 * Enums are written as ordinals to match the values()[int] lookup in initInstance; TZ and both
	 * averages go in as String.valueOf text passed through LiUtility.onlyTwoDecimalPlaces.
	 */
	private LiJSONObject dictionaryRepresentation(boolean isSending) throws LiJSONException
	{

		LiJSONObject dictionary = new LiJSONObject();

		dictionary.put(LiFieldProfileData.ProfileDataID               , ProfileDataID);
		dictionary.put(LiFieldProfileData.ProfileDataSpendProfile     , ProfileDataSpendProfile.ordinal()); // enum ordinal
		dictionary.put(LiFieldProfileData.ProfileDataUseProfile       , ProfileDataUseProfile.ordinal()); // enum ordinal


		dictionary.put( LiFieldProfileData.ProfileDataUseMax, ProfileDataUseMax);
		dictionary.put( LiFieldProfileData.ProfileDataUseCount, ProfileDataUseCount);
		dictionary.put( LiFieldProfileData.ProfileDataUseTotal, ProfileDataUseTotal);
		dictionary.put( LiFieldProfileData.ProfileDataSpendTotal, ProfileDataSpendTotal);
		dictionary.put( LiFieldProfileData.ProfileDataLevel, ProfileDataLevel);
		
		dictionary.put( LiFieldProfileData.ProfileDataTZ, LiUtility.onlyTwoDecimalPlaces(String.valueOf(ProfileDataTZ)));
		
		dictionary.put( LiFieldProfileData.ProfileDataSpendAvg, LiUtility.onlyTwoDecimalPlaces(String.valueOf(ProfileDataSpendAvg)));
		dictionary.put( LiFieldProfileData.ProfileDataUseAvg, LiUtility.onlyTwoDecimalPlaces(String.valueOf(ProfileDataUseAvg)));
		dictionary.put( LiFieldProfileData.ProfileDataSpendCount, ProfileDataSpendCount);
		dictionary.put( LiFieldProfileData.ProfileDataSpendMax, ProfileDataSpendMax);

		if( !isSending)
		{
			dictionary.put( LiFieldProfileData.ProfileDataAge, ProfileDataAge); // not sent on update
			dictionary.put( LiFieldProfileData.ProfileDataGender, ProfileDataGender);
			dictionary.put( LiFieldProfileData.ProfileDataCountry, ProfileDataCountry);
		}		

		if(ProfileDataJson != null)
			dictionary.put(LiFieldProfileData.ProfileDataJson, new LiJSONObject(ProfileDataJson));

		// The diff runs last so that it sees the final set of keys.
		if( isSending)
			dictionary = getDeltaValues(dictionary);
		
		return dictionary;

	}

	/**
	 * Values are compared by their String.valueOf text, so if the baseline holds the integer 3 and
	 * the current value is the float 3.0, "3" and "3.0" differ and the value is sent. With no
	 * baseline (init never ran), the full dictionary is returned each time.
	 */
	private LiJSONObject getDeltaValues(LiJSONObject dictionary) throws LiJSONException
	{
		if( previousDictionary != null)
		{
			Iterator<String> iter = previousDictionary.keys();

			// remove the values that didn't change since the previous values
			while( iter.hasNext())
			{
				String key = iter.next();

				if( dictionary.has(key))
					if( String.valueOf(dictionary.get(key)).equals(String.valueOf(previousDictionary.get(key))))
						dictionary.remove(key);
			}

			// Sent values become the new baseline, so the next update diffs against what was last
			// sent; this happens before any request is made.
			iter = dictionary.keys();

			// updating the old dictionary representation
			while( iter.hasNext())
			{
				String key = iter.next();
				previousDictionary.put(key, dictionary.get(key));
			}			
			
			return dictionary;
		}

		return dictionary;
	}
	/**
	 * Builds one promotion entry carrying the six short promotion keys.
	 */
	private LiJSONObject putValues(int eligible, int view, int used, int viewToday, boolean isWaiting, long date) throws LiJSONException
	{
		
		LiJSONObject json = new LiJSONObject();
		
		json.put(kPromotionEligible, eligible);
		json.put(kPromotionView, view);
		json.put(kPromotionUsed, used);
		json.put(kPromotionViewedToday, viewToday);
		json.put(kPromotionIsWaiting, isWaiting);
		json.put(kPromotionDate, date);
		
		return json;
	}
	
	/**
	 * Development mode only: clears all the PromotionViewedToday counters.
	 */
	public void resetPromotionViewedTodayCounter() throws LiJSONException, LiErrorHandler
	{
		// Does nothing outside development mode. The casts require PD and each of its values to be
		// JSON objects, or a ClassCastException is thrown.
		if(LiCoreManager.isDevelopmentMode)
			if(ProfileDataJson.has(kPromotionData))
			{
				LiJSONObject promotionDataObjects = (LiJSONObject) ProfileDataJson.remove(kPromotionData);

				// An empty PD object has already been removed and is not put back.
				if (promotionDataObjects.length()>0 )
				{					
					LiJSONObject result = new LiJSONObject();				
					LiJSONObject item;
					Iterator<String> iter = promotionDataObjects.keys();

					while (iter.hasNext()) {
						String Id = iter.next();
						item = (LiJSONObject)promotionDataObjects.get(Id);
						// Each entry ends with a viewed-today count of 0 and the current epoch
						// milliseconds as its date.
						item.remove(kPromotionDate);
						item.remove(kPromotionViewedToday);
						item.put(kPromotionViewedToday, 0);
						item.put(kPromotionDate,  new Date().getTime());

						result.put(Id, item);
					}
					ProfileDataJson.put(kPromotionData, result);
				}
			}
	}
	
	/**
	 * Adds TZ only when the current offset differs exactly from the cached float, then stores the
	 * new value so that later requests omit it until the offset changes.
	 */
	private static void addTimeZone(LiObjRequest request) throws LiErrorHandler
	{
		TimeZone tz = TimeZone.getDefault();
		tz.getDisplayName();
		int gmtOffset = tz.getOffset(System.currentTimeMillis()) ; // offset is in miliseconds
		float timeZone = gmtOffset / 1000f / 3600f;

		if (LiCoreManager.getSharedPrefrences().getFloatValueFromSharedPref(LiFieldProfileData.ProfileDataTZ.toString(), LiRequestConst.getUserProfilePrefs()) != timeZone)
		{

			request.addParametersArrayValue(LiFieldProfileData.ProfileDataTZ.toString(), timeZone);
			LiCoreManager.getSharedPrefrences().putFloatValueToSharedPref(LiFieldProfileData.ProfileDataTZ.toString(), timeZone);
		}
	}

	/**
	 * getInstance creates a default profile if none was loaded; the delta is taken first, then the
	 * user id and, when needed, TZ are added before the blocking send.
	 */
	public static LiRequestConst.LiObjResponse updateProfile() throws LiErrorHandler, LiJSONException
	{

		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.UPDATE_PROFILE_DATA);
		request.setParametersArrayValue(getInstance().dictionaryRepresentationToUpdate());
		request.addParametersArrayValue("_id", Renbedor.getCurrentUser().UserID);

		addTimeZone(request);
		
		return request.startSync();

	}

	/**
	 * The full representation is saved to shared preferences right after the send starts, without
	 * waiting for the response.
	 */
	public static void updateProfileAsync() throws LiErrorHandler, LiJSONException{


		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.UPDATE_PROFILE_DATA);
		request.setParametersArrayValue(getInstance().dictionaryRepresentationToUpdate());
		request.addParametersArrayValue("_id", Renbedor.getCurrentUser().UserID);

		addTimeZone(request);
		
		request.startASync();

		// save the complete data in shared prefrences
		LiCoreManager.getSharedPrefrences().putMapValueToSharedPref(getInstance().dictionaryRepresentation(), LiRequestConst.getUserProfilePrefs());

	}

	/**
	 * Lazy creation with no locking.
	 */
	public static ProfileData getInstance() {

		if (instance == null) {

			instance = new ProfileData();
		}

		return instance;
	}
	public static void setInstance(ProfileData instance) {
		ProfileData.instance = instance;
	}


}
