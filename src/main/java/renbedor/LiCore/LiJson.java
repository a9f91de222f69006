package renbedor.LiCore;

import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 
 * Utility class handling json parsing, building and writing
 * 
 * 
 */
public final class LiJson {
	private static final String TAG = "LiJson: ";

	// ///////////////////////////////////////////////////////////////////////////////////
	// // Writing Json
	// //////////////////////////////////////////////////////////////////////////////////

	public static String writeJSON(ArrayList<NameValuePair> nvp) throws UnsupportedEncodingException {
		LiJSONObject json = new LiJSONObject();
		try {
			// A null list yields an empty string, not an empty JSON object.
			if (nvp == null) {
				LiLogger.logDebug(TAG + "WRITE JSON", "No Values To Build Json");
				return "";
			} else {
				ListIterator<NameValuePair> iter = nvp.listIterator();
				while (iter.hasNext()) {
					NameValuePair item = iter.next();
					json.put(item.getName(), item.getValue());
				}

			}
		} catch (LiJSONException e) {
			LiLogger.logDebug(TAG + "WRITE JSON", "Exception in Building Json");
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * remove all XMl brackets from response
	 * 
	 * @param result
	 *            server response
	 * @return string containing Json
	 * @throws LiErrorHandler
	 */
	public static String removeXMLfromResult(String result) throws LiErrorHandler {
		StringBuilder responseDataString = new StringBuilder();
		// Takes the text between the first '>' and the first "</", then drops anything up to a
		// further '>'. For <a><b>{"id":1}</b></a> the first step gives <b>{"id":1}, the second
		// gives {"id":1}, and the result is [{"id":1}].
		try {
			// extract the data of the inner element
			result = result.substring(result.indexOf(">") + 1, result.indexOf("</"));
			result = result.substring(result.indexOf(">") + 1, result.length());
			// on null response the result will be empty, but it returns panding
			// json
			responseDataString.append("[").append(result).append("]");

			return responseDataString.toString();
		} catch (IndexOutOfBoundsException e) {
			LiLogger.logDebug(TAG + "removeXMLfromResult", "Exception in Building Json");
			// A response without "</" makes substring fail and ends here.
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.ERROR_IN_PARSING_SERVER_RESPONSE_DATA, "Error parsing Server response " + result);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////Json Parsing /////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * get Data from Json String
	 * 
	 * @param responseDataJson
	 *            server response
	 * @return Map containing the data
	 * @throws LiErrorHandler
	 */
	public static Map<String, String> getResponseData(String responseDataJson) throws LiErrorHandler {
		// A bare value is wrapped in brackets, so {"a":"1"} becomes [{"a":"1"}]. Input that
		// already starts with '[' and ends with ']' is parsed as it is.
		if (!isWrappedInBrackets(responseDataJson)) {
			responseDataJson = "[" + responseDataJson + "]";
		}

		try {
			return getResponseData(new LiJSONArray(responseDataJson));
		} catch (LiJSONException e) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Invalid String representation of Json Array" + responseDataJson);
		}
	}

	private static boolean isWrappedInBrackets(String responseDataJson) {
		return (responseDataJson.endsWith("]") && responseDataJson.startsWith("["));
	}

	/**
	 * get Data from JSONArray;
	 * 
	 * @param responseDataJson
	 *            server response
	 * @return Map containing the data
	 * @throws LiErrorHandler
	 */
	public static Map<String, String> getResponseData(LiJSONArray responseDataJson) throws LiErrorHandler {
		Map<String, String> responseData = new HashMap<String, String>();
		try {

			// An empty array gives an empty map. Otherwise only the first element is read, and
			// later elements are ignored.
			if (responseDataJson.length() == 0) {
				LiLogger.logDebug(TAG + "getResponseData", "Response Data Null");
			} else {
				LiJSONObject jsonObjectData = responseDataJson.getJSONObject(0);
				Iterator<?> keys = jsonObjectData.keys();
				String key;
				while (keys.hasNext()) {
					key = (String) keys.next();
					// Every value is read as a string.
					responseData.put(key, jsonObjectData.getString(key));
				}
			}

		} catch (LiJSONException e) {
			// A first element that is not an object ends here.
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ACCESS_NO_DATA);
		}
		return responseData;
	}

	/**
	 * get Data from Json String
	 * 
	 * @param responseDataJson
	 *            server response
	 * @return List of Maps containing the data
	 * @throws LiErrorHandler
	 */
	public static List<Map<String, String>> getGetArrayResponseData(String responseDataJson) throws LiErrorHandler {
		if (!isWrappedInBrackets(responseDataJson)) {
			responseDataJson = "[" + responseDataJson + "]";
		}
		try {
			return getGetArrayResponseData(new LiJSONArray(responseDataJson));
		} catch (LiJSONException e) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Invalid String representation of Json Array" + responseDataJson);
		}

	}

	/**
	 * get Data from Json Array
	 * 
	 * @param responseDataJson
	 *            server response
	 * @return List of Maps containing the data
	 * @throws LiErrorHandler
	 */
	public static List<Map<String, String>> getGetArrayResponseData(LiJSONArray responseDataJson) throws LiErrorHandler {
		List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
		try {
			// One map is built per element, in array order. Any element that is not an object
			// fails the whole call.
			for (int i = 0; i < responseDataJson.length(); i++) {
				LiJSONObject jsonObjectData = responseDataJson.getJSONObject(i);
				Iterator<?> keys = jsonObjectData.keys();
				Map<String, String> map = new HashMap<String, String>();
				String key;
				while (keys.hasNext()) {
					key = (String) keys.next();
					map.put(key, jsonObjectData.getString(key));
				}
				mapList.add(map);
			}
		} catch (LiJSONException e) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.ERROR_IN_PARSING_SERVER_RESPONSE_DATA);

		}
		return mapList;
	}

}
