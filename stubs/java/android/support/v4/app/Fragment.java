/*
 * Stand-in for the Android support library's android.support.v4.app.Fragment, with only
 * getActivity(), the one member the SDK calls. There is no fragment manager here, so a Fragment is
 * attached to no Activity: a host (or test) whose fragment has one overrides getActivity().
 */
package android.support.v4.app;

import android.app.Activity;

public class Fragment {

	public Activity getActivity() {
		// The support library's Fragment returns its host Activity once attached.
		return null;
	}
}
