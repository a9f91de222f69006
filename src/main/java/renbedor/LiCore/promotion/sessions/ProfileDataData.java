/*
 * Declares the public profile fields, an enum of field keys, and short JSON keys used for
 * promotion entries. Each enum constant registers itself by name in a static map while it is
 * constructed, so getLiFieldProfileData can map a key string back to its constant.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiField;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
* Holds the standard member variables of a ProfileData.
* 
*/
public class ProfileDataData {

    
/**
 * Constants serve as the JSON keys of the profile dictionary.
 */
public enum LiFieldProfileData implements LiField{
    
    ProfileDataNone ,
    ProfileDataID ,
    ProfileDataSpendProfile , 
    ProfileDataUseProfile  , 
    ProfileDataUseMax ,  
    ProfileDataUseCount , 
    ProfileDataUseTotal ,  
    ProfileDataSpendTotal, 
    ProfileDataLevel, 
    ProfileDataSpendAvg ,  
    ProfileDataUseAvg ,  
    ProfileDataSpendCount , 
    ProfileDataSpendMax,  
    ProfileDataAge,  
    ProfileDataGender, 
    ProfileDataLastUpdate, 
    ProfileDataCountry , 
    ProfileDataVGBuyCounter ,  
    ProfileDataLastUsedVG , 
    ProfileDataLastPurchasedVG,
    ProfileDataNotEnoughBalance,
    ProfileDataLastPurchasedVC,
    ProfileDataJson,
    ProfileDataTZ,
	
	GameName,
	FailedCount,
	WinCount,
	Score,
	Bonus;
    
    LiFieldProfileData()
    {
    	// Runs once for each constant; the key is the exact constant name, so lookup is
    	// case-sensitive and an unknown name returns null.
    	stringMap.put(this.toString(), this);
    }
    public static LiFieldProfileData getLiFieldProfileData(String key) { return stringMap.get(key);} 
	
}	

/**
 * Filled only by the enum constructor.
 */
protected static Map<String, LiFieldProfileData> stringMap = new HashMap<String, LiFieldProfileData>(); 

	
    /**
	 * Name of the class, used for requests
	 */
	public static final String kClassName = "ProfileData";
	
    /**
     * Assigned only by the ProfileData constructors.
     */
    protected String ProfileDataID;
	
	/**
	 * Serialized as an ordinal, so reordering the constants of LiSpendingProfile changes the
	 * meaning of stored values.
	 */
	public Renbedor.LiSpendingProfile ProfileDataSpendProfile;
	
	public Renbedor.LiUsageProfile ProfileDataUseProfile;
	
	public float ProfileDataUseMax;
	
	public float ProfileDataUseCount;
	
	public float ProfileDataUseTotal;
	
	public float ProfileDataSpendTotal;
	
	public String ProfileDataLevel;
	
	public float ProfileDataSpendAvg;
	
	public float ProfileDataUseAvg;
	
	public float ProfileDataSpendCount;
	
	public float ProfileDataSpendMax;
	
	public int ProfileDataAge;
	
	public int ProfileDataGender;
	
	public GregorianCalendar ProfileDataLastUpdate;
	
	public String ProfileDataCountry;
	
	/**
	 * Offset from UTC in hours, replaced with the device's value whenever calcTimeZone runs.
	 */
	public float ProfileDataTZ;
	
	public int ProfileDataVGBuyCounter	;
	
	public String ProfileDataLastUsedVG;
	
	public String ProfileDataLastPurchasedVG	;
	
	public boolean ProfileDataNotEnoughBalance;
	
	public String ProfileDataLastPurchasedVC;
	
	public LiJSONObject ProfileDataJson;
	
	
	/**
	 * Keys inside ProfileDataJson; PD maps promotion ids to entry objects that hold the other
	 * keys.
	 */
	public static final String kPromotionId = "PId"; // json key
	public static final String kPromotionEligible = "PE"; // json key
	public static final String kPromotionView = "PV"; // json key
	public static final String kPromotionUsed = "PU"; // json key
	public static final String kPromotionViewedToday = "PVTD"; // json key
	public static final String kPromotionIsWaiting = "PW"; // json key
	public static final String kPromotionData = "PD"; // json key
	public static final String kPromotionDate = "Pdate"; // json key

}
