/*
 * Gathers user properties in a HashMap; setting a name again replaces its value, and
 * getPropertyMap returns that same map, so changes made through it reach this object.
 */
package com.obderen.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * User properties sent to Obderen by {@link Obderen#sendUserData}.
 */
public class UserData {

	private final Map<String, String> propertyMap = new HashMap<String, String>();

	public void setProperty(String name, String value) {
		propertyMap.put(name, value);
	}

	public Map<String, String> getPropertyMap() {
		return propertyMap;
	}
}
