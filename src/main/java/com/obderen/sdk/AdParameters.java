package com.obderen.sdk;

import android.net.Uri;

import com.obderen.clientapi.ObderenHttpApiParameters;

import java.util.HashMap;
import java.util.Map;

public class AdParameters {

    protected HashMap<String, String> obderenParameters = new HashMap<String, String>();
    protected HashMap<String, String> userParameters = new HashMap<String, String>();

    /**
     * Gets the reserved Obderen parameters
     *
     * @return a Hashmap of key-value pairs
     */
    public HashMap<String, String> getObderenParameters() {
        return obderenParameters;
    }

    /**
     * Gets all the user parameters in String format.
     * @return String in the form of "key1=value1&key2=value2"
     */
    public String getUserParametersString() {
        // Uri.Builder percent-encodes each key and value, e.g. {"a":"1 2"} gives "a=1%202". Pair
        // order follows HashMap iteration and is not fixed.
        Uri.Builder uriBuilder = new Uri.Builder();

        for (Map.Entry<String, String> entry : userParameters.entrySet())
        {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        Uri uri = uriBuilder.build();

        // Get just the query section of the url - "key1=value1&key2=value2"
        return uri.getEncodedQuery();
    }

    /**
     * Gets the Obderen parameters in String format.
     * @return always an empty String
     */
    public String getObderenParametersString() {
        return "";
    }

    /**
     * Gets the optional, user specified parameters
     *
     * @return a Hashmap of key-value pairs
     */
    public HashMap<String, String> getUserParameters() {
        return userParameters;
    }

    /**
     * Sets the reserved Obderen parameters
     *
     * @param obderenParameters a Hashmap of key-value pairs
     */
    public void setObderenParameters(HashMap<String, String> obderenParameters) {
        setParameters(AdParametersType.OBDEREN, obderenParameters);
    }

    /**
     * Sets the optional, user specified parameters
     *
     * @param userParameters a Hashmap of key-value pairs
     */
    public void setUserParameters(HashMap<String, String> userParameters) {
        setParameters(AdParametersType.USER, userParameters);
    }


    /**
     * Replaces one map's contents: clear, then copy every entry. This instance keeps its own maps,
     * so later changes to the argument map do not reach it.
     */
    private void setParameters(AdParametersType paramType, HashMap<String, String> parameters) {
        // Copied before clearing, so this instance's own map can be passed back in.
        parameters = new HashMap<String, String>(parameters);
        switch (paramType) {
            case OBDEREN:
                obderenParameters.clear();
                obderenParameters.putAll(parameters);
                break;
            case USER:
                userParameters.clear();
                userParameters.putAll(parameters);
                break;
        }
    }

    /**
     * User parameters are sent as a single "optionalParams" pair holding the encoded query string.
     * Obderen parameters are sent as one pair per entry. An empty map adds nothing.
     */
    public void copyTo(ObderenHttpApiParameters destination) {
        if (userParameters != null && userParameters.size() > 0) {
            destination.addNameValuePair("optionalParams", getUserParametersString());
        }

        if (obderenParameters != null && obderenParameters.size() > 0) {
            for (Map.Entry<String, String> entry : obderenParameters.entrySet())
            {
                destination.addNameValuePair(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Empties both maps in place; the map objects themselves are kept.
     */
    public void clear() {
        obderenParameters.clear();
        userParameters.clear();
    }

    public enum AdParametersType {
        OBDEREN,
        USER,
    }
}
