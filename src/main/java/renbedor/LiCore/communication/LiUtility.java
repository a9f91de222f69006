package renbedor.LiCore.communication;

import android.os.StrictMode;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

/**
 * Only for internal use.<br>
 * This class has general utility methods.<br>
 */
public class LiUtility {
	/**Convert string to int
	 * @param a string represent int type
	 * @return int type variable
	 */
	public static int convertStringToInt(String str) {
		// Throws NumberFormatException for null, decimals or values outside the int range.
		return Integer.parseInt(str);
	}
	
	/**Convert string to boolean.
	 * @param a string represent boolean type
	 * @return boolean type variable
	 */
	public static boolean convertStringToBool(String str) {
		// True only for "true" in any letter case; null and any other text give false.
		return Boolean.valueOf(str);
	}
	
	/**Convert string to double.
	 * @param a string represent double type
	 * @return double type variable
	 */
	public static double convertStringToDouble(String str) {
		return Double.parseDouble(str);
	}
	
	/**Convert date to string.
	 * @param a date
	 * @return a string represent the param date
	 */
	public static String convertDateToString(Date date) {
		String val = "";
		if (date == null)
			val = "";
		else {
			Timestamp time = new Timestamp(date.getTime());
			// Writes whole seconds since the epoch with a ".0" suffix, so 1500 ms becomes "1.0". A
			// null date gives "".
			val = Long.toString(time.getTime() / 1000L) + ".0";
		}
		return val;
	}
	
	/**Convert string to gregorian calendar.
	 * @param a string represent a date
	 * @return the string param as gregorian calendar type
	 */
	public static GregorianCalendar convertStringToGregorianCalendar(String dateStr) {
		String dateToParse = dateStr;
		// Takes the text between the first "(" and the first ")" if both are present, otherwise
		// cuts at the first ".". The number is read as milliseconds, while convertDateToString
		// writes seconds.
		if(dateStr.contains("(") && dateStr.contains(")")){
			int startDateIndex = dateStr.indexOf("(");
			int endDateIndex = dateStr.indexOf(")");
			dateToParse = new String(dateStr.substring(startDateIndex + 1, endDateIndex));
		} else if(dateStr.contains(".")) {
			int endDateIndex = dateStr.indexOf(".");
			dateToParse = new String(dateStr.substring(0, endDateIndex));
		}
		long val = Long.parseLong(dateToParse);
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setTimeInMillis(val);
		return gregorianCalendar;
	}
	
	/**Convert string to long
	 * @param a string represent a long value
	 * @return long type variable
	 */
	public static long convertStringToLong(String dateStr) {
		String dateToParse = dateStr;
		// Unlike the calendar version, the "." cut also applies after the parentheses are
		// stripped, so "(12.5)" gives 12.
		if(dateToParse.contains("(") && dateToParse.contains(")")){
			int startDateIndex = dateToParse.indexOf("(");
			int endDateIndex = dateToParse.indexOf(")");
			dateToParse = new String(dateToParse.substring(startDateIndex + 1, endDateIndex));
		}
		if(dateToParse.contains(".")) {
			int endDateIndex = dateToParse.indexOf(".");
			dateToParse = new String(dateToParse.substring(0, endDateIndex));
		}
		return Long.parseLong(dateToParse);
	}
	
	/**Convert gregorian calendar to string
	 * @param a gregorian calendar value
	 * @return string type variable, that represent the date from the param.
	 */
	public static String convertDateToString(GregorianCalendar date) {
		String val = "";
		if (date == null)
			val = "";
		else {
			Timestamp time = new Timestamp(date.getTime().getTime());
			val = Long.toString(time.getTime() / 1000L) + ".0";
		}
		return val;
	}
	
	/**Check if the param is number.
	 * @param a string value
	 * @return boolean type variable - true if the param is number, false else.
	 */
	public static Boolean ValidNumber(String checkNumber) {
		try {
			// Only int values count, so "1.5" and "3000000000" return false.
			Integer.parseInt(checkNumber);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**Check if the param is a real number.
	 * @param a string value
	 * @return boolean type variable - true if the param is a real number, false else.
	 */
	public static Boolean ValidReal(String checkNumber) {
		try {
			// Also accepts "NaN", "Infinity" and suffixed forms such as "1f". Null throws
			// NullPointerException, which is not caught here.
			Float.parseFloat(checkNumber);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**Check if the param can parse to boolean.
	 * @param a string value
	 * @return boolean type variable - true if the param can parse to boolean, false else.
	 */
	public static Boolean ValidBoolean(String checkBoolean) {
		try {
			// parseBoolean never throws and is true only for "true" (any case), so "false" (any
			// case) is checked apart; any other text is not a boolean.
			return Boolean.parseBoolean(checkBoolean) || "false".equalsIgnoreCase(checkBoolean);
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**Check if the param is a vaild date representation. 
	 * @param a string value
	 * @return date if the param is a vaild date representation, null - otherwise.
	 */
	 public static Date ValidDateFormat(String strDate)
	    {
	        Date date = null;
	        try {
				// Two-digit year. The formatter is lenient by default, so "32/01/20" rolls over
				// into February, and trailing text after a match is ignored.
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
				 date = formatter.parse(strDate);
			} catch (ParseException e) {
			}
	        return date;
	    }
	 
	    /**Check if the param is a vaild date representation. 
		 * @param a string value
		 * @return date if the param is a vaild date representation, null - otherwise.
		 */
	 public static GregorianCalendar getValidGregorianCalendarDateFormat(String strDate)
	    {
	        GregorianCalendar date = null;
	        try {
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
				Date parsed = formatter.parse(strDate);
				date = new GregorianCalendar();
				date.setTime(parsed);
			} catch (ParseException e) {
			}
	        return date;
	    }
	 
	 /**
	  *  Check if str is in hex format.
	 * @param a string value
	 * @return true if str is in hex format, false - otherwise.
	 */
	public static boolean isHex(String in){
		// The "+" makes an empty string return false.
		return in.matches("^[0-9A-Fa-f]+$");
	}

	/**Convert gregorian calendar to dictionary
	 * @param date - gregorian calendar
	 * @return LiJSONObject - represents the date param
	 */
	public static LiJSONObject convertDateToDictionaryRepresenataion(GregorianCalendar date)
    {
        if (date == null) {
			return null;
		}
        LiJSONObject dateDict = new LiJSONObject();
        try {
			// Stores epoch milliseconds under the date tag.
			dateDict.put(LiObjRequestInner.getDatetag(), date.getTimeInMillis());
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
        return dateDict;
    }
		
	/**
	 * fixed the digits after the double point.<br>
	 * keeps at most 6 places when there are more than 4.
	 * @param location the location value
	 * @return the fixed location string
	 */
	public static String fixedGeoLocation(double location){
		return fixedGeoLocation(Double.toString(location));
	}
	
	/**
	 * fixed the digits after the double point.<br>
	 * keeps at most 6 places when there are more than 4.
	 * @param location the location string
	 * @return the fixed location string
	 */
	public static String fixedGeoLocation(String location){
		if(location.contains(".")) {	
			// Split location.
			String regex = "\\.";
		    Pattern splitter = Pattern.compile(regex);
		    String[] array = splitter.split(location);
		    
		    // check and fix
		    if(array[1].length() > 4) {
		    	location = array[0] + "." + array[1].substring(0, Math.min(6, array[1].length()));
		    } 
		}
		return location;
	}

	
	/**
	 * read an InputStream to byte array.
	 * @param input is the InputStream
	 * @return byte array.
	 * @throws IOException
	 */
	public static byte[] readFully(InputStream input) throws IOException
	{
	    // Reads until end of stream. The stream is not closed here, so the caller still owns it.
	    byte[] buffer = new byte[8192];
	    int bytesRead;
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    while ((bytesRead = input.read(buffer)) != -1)
	    {
	        output.write(buffer, 0, bytesRead);
	    }
	    return output.toByteArray();
	}
	
	/**
	 * Sets a StrictMode thread policy that permits all operations.
	 */
	public static void turnOnStrictMode(){
		// Affects only the calling thread. It lets that thread perform disk and network access
		// without StrictMode violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
	}
	
	public static  double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}
		
	public static double convertPartialDistanceToKm(double result){
		// 6378.137 km is the WGS-84 equatorial radius. acos turns the cosine of the central angle
		// into radians, so 1 gives 0 km; inputs outside [-1, 1] give NaN.
		return Math.acos(result) * 6378.137;
	}

	
	public static double convertKmToPartialDistance(double radius){
		// Inverse of convertPartialDistanceToKm: 0 km gives 1, and larger radii give smaller
		// values.
		return Math.cos(radius / 6378.137);
	}
	
	public static float onlyTwoDecimalPlaces(float number) {
		return onlyTwoDecimalPlaces(String.valueOf(number));
	}
	
	/**
	 * Truncates rather than rounds: "3.14159" gives 3.14 and "3.1" stays 3.1. Null throws
	 * NullPointerException.
	 */
	public static float onlyTwoDecimalPlaces(String number) {
		StringBuilder sbFloat = new StringBuilder(number);
		float floatValue = 0;
		int start = sbFloat.indexOf(".");
		if (start < 0)
			floatValue = new Float(sbFloat.toString()).floatValue();
		else {
			int end = start+3;
			// Clamps the end to the string length so that short fractions do not make substring go
			// past the end.
			if (end > sbFloat.length()-1) {
				end = sbFloat.length();
			}
			String twoPlaces = sbFloat.substring(start, end);
			sbFloat.replace(start, sbFloat.length(), twoPlaces);
			floatValue = new Float(sbFloat.toString()).floatValue();
		}
		return floatValue;
	}
	
	public static class LiStringEscapeUtils{
		public static String escapeHtml4(String s)
		{
			// "&" is replaced first so that the ampersands added by the later entities are not
			// escaped again. Quotes are left unchanged.
			String result = s.replaceAll("&", "&amp;");
			result = result.replaceAll("<", "&lt;");
			result = result.replaceAll(">", "&gt;");
			return new String(result);
		}
		
		public static String unescapeHtml4(String s)
		{
			String result = s.replaceAll("&amp;", "&");
			result = result.replaceAll("&lt;", "<");
			result = result.replaceAll("&gt;", ">");
			return new String(result);
		}
		
		public static String escapeBackslash(String str)
		{
			// Replaces forward slashes only.
			String result = str.replaceAll("/", "%2F");
			return new String(result);
		}
		
		public static String unEscapeBackslash(String str)
		{
			String result = str.replaceAll("%2F", "/");
			return new String(result);
		}
	}
	
}
