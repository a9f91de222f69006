package renbedor.LiCore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * 
 * This class's singleton handles the location updates from the system location
 * providers. Clients of LiCore use the getSingleLocation() to get the last updated LiLocation
 * Automatic location updates are sent through the callback of the LiGeoManager.
 * 
 * 
 */
public final class LiGeoManager extends LiCoreManager implements LocationListener {
	
	/**
	 * log tag
	 */
	private static final String TAG = "LiGeoManager";
	
	/**
	 * singleton object
	 */
	static LiGeoManager instance = null;

	// / A flag indicating whether we should be registered with the network
	// location provider.
	private boolean mIsNetworkEnabled = true;
	// / A flag indicating whether we should be registered with the GPS location
	// provider.
	private boolean mIsGpsEnabled = true;

	/**
	 * flags that indicate whether we should send automatic update on location
	 * change
	 */
	private boolean mIsRunning;

	/**
	 * boolean indicating a request for automatic singel location request
	 */
	private boolean mIsSingleUpdate = false;

	/**
	 * Flag indicating whether this class is currently registered for update
	 * single / automatic location updates from the system
	 */
	private boolean mRegisteredForAutomaticUpdates = false;

	// /pointer to the system location manager
	private LocationManager mLocationManager;

	// / Flag that is YES as long as there is a location provider present that we
	// could potentially get updates from
	private boolean mIsNetworkProviderAvailable;

	// / Flag that is YES as long as there is a location provider present that we
	// could potentially get updates from
	private boolean mIsGpsProviderAvailable;

	// / minimum time between updates
	private long mMinTimeUpdate = 0;

	/**
	 * min distance between location updates
	 */
	private float mMinDistance = 0;

	/**
	 * Interface that clients use to recieve updated locations
	 */
	private static LiLocationCallback callback = null;

	private Criteria criteria = null;

	String providers;

	/**
	 * constructor initializes Location manager and listeners
	 * 
	 * @param listener
	 *            - interface that clients use to recieve updated locations
	 * @throws LiErrorHandler
	 */
	protected LiGeoManager(LiLocationCallback listener) throws LiErrorHandler {
		// Both fine and coarse location permissions must be granted; otherwise the constructor
		// throws before any field or the singleton is set.
		if ((mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				|| (mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			LiLogger.logWarning(TAG, "Missing Permission Location ");
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION);
		}
		// A later construction does not replace the singleton. It only supplies the shared static
		// callback if none is set yet, and this object gets no location manager.
		if (instance != null) {
			if (callback == null) {
				callback = listener;
			}
		} else {
			callback = listener;

			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			mIsNetworkProviderAvailable = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			mIsGpsProviderAvailable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (mLocationManager == null) {
				LiLogger.logInfo(TAG, "Could not get location manager.");

			} else if (mIsNetworkProviderAvailable || mIsGpsProviderAvailable) {
				LiLogger.logInfo(TAG, "mLocationManager " + mLocationManager.toString());
				LiLogger.logInfo(TAG, "mIsNetworkProviderAvailable " + String.valueOf(mIsNetworkProviderAvailable));
				LiLogger.logInfo(TAG, "mIsGpsEnabled " + String.valueOf(mIsGpsEnabled));
				// The singleton is published only when network or GPS is enabled at construction
				// time; otherwise getInstance keeps returning null.
				instance = this;
				LiLogger.logInfo(TAG, "Created singeltone");
			} else {
				LiLogger.logInfo(TAG, "Could not get location manager.");
			}
		}

	}

	/**
	 * constructor initializes Location manager and listeners, and sets the
	 * minimum time and distance between updates
	 * 
	 * @param listener
	 *            - interface that clients use to recieve updated locations
	 * @throws LiErrorHandler
	 */
	protected LiGeoManager(LiLocationCallback listener, long minTimeUpdate, float minDistance) throws LiErrorHandler {
		// The chained constructor runs first, so these values are stored afterwards and take
		// effect on the next registration. Construction itself never registers.
		this(listener);
		setmMinDistance(minDistance);
		setmMinTimeUpdate(minTimeUpdate);
	}

	/**
	 * 
	 * @return the current singleton instance of the LiGeoManager
	 */
	protected static LiGeoManager getInstance() {
		// Returns null until a constructor has published an instance, so callers must check the
		// result.
		if (instance == null) {
			LiLogger.logDebug(TAG, "No LiGeoManager Instance.\n" + "You Need to Initialize Location services.\n"
					+ "Use LiGeoManager(ILocationFinder listener) ");
			return null;
		} else {
			return instance;
		}
	}

	/**
	 * registers for location updates and starts to send automatic updates to
	 * the client
	 */
	protected void startAutomaticUpdates() {
		// Guarded by mIsRunning so repeated calls register only once; stopAutomaticUpdates is
		// guarded the same way.
		if (!mIsRunning) {
			this.setmRegisteredForAutomaticUpdates(true);
			registerForLocationUpdates();
			mIsRunning = true;
			LiLogger.logInfo(TAG, "Location service Started");
		}
	}

	/**
	 * stops running location service and updates
	 */
	protected void stopAutomaticUpdates() {

		if (mIsRunning) {
			this.setmRegisteredForAutomaticUpdates(false);
			unregisterFromLocationUpdates();
			mIsRunning = false;
			LiLogger.logInfo(TAG, "Location service Started");
		}
	}

	private void setmRegisteredForAutomaticUpdates(boolean mRegisteredForAutomaticUpdates) {
		this.mRegisteredForAutomaticUpdates = mRegisteredForAutomaticUpdates;
	}

	/**
	 * 
	 * enables the use of gps location provider
	 */
	protected void setEnableGps() { 
		// A provider that is not currently available cannot be enabled. While running, all
		// registrations are dropped and redone so the new provider set takes effect.
		if (!mIsGpsEnabled && mIsGpsProviderAvailable) {
			mIsGpsEnabled = true;
			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
		}

	}

	/**
	 * 
	 * enables the use of network location provider
	 */
	protected void setEnableNetwork() {

		if (!mIsNetworkEnabled && mIsNetworkProviderAvailable) {
			mIsNetworkEnabled = true;
			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
		}
	}

	/**
	 * 
	 * disables the use of gps location provider
	 * 
	 * @return - true of false: indicates success of disabling gps
	 */
	protected boolean setDisableGps() {
		// Returns false when GPS is already disabled or not available, and registrations stay as
		// they are.
		if (mIsGpsEnabled && mIsGpsProviderAvailable) {
			mIsGpsEnabled = false;
			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 
	 * disables the use of network location provider
	 * 
	 * @return - true of false: indicates success of disabling network
	 */
	protected boolean setDisableNetwork() {
		// Same rule as setDisableGps, for the network provider.
		if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
			mIsNetworkEnabled = false;
			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
			return true;
		} else {
			return false;
		}
	}

	protected long getmMinTimeUpdate() {
		return mMinTimeUpdate;
	}

	protected void setmMinTimeUpdate(long mMinTimeUpdate) {
		this.mMinTimeUpdate = mMinTimeUpdate;
	}

	protected float getmMinDistance() {
		return mMinDistance;
	}

	protected void setmMinDistance(float mMinDistance) {
		this.mMinDistance = mMinDistance;
	}

	protected void setListener(LiLocationCallback listener) {
		callback = listener;
	}

	protected void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	/**
	 * This registers this object with the system location location service, in
	 * order to receive update events from it.
	 **/
	private void registerForLocationUpdates() {
        try {
            // When a criteria is set it overrides the per-provider flags: one request is made and
            // the system picks the provider.
            if (criteria != null) {
                LiLogger.logInfo(TAG, "Registered Network adapter");
                mLocationManager.requestLocationUpdates(mMinTimeUpdate, mMinDistance, criteria, this, null);
            } else {

                // Without a criteria, network and GPS may both be registered on this listener, so
                // onLocationChanged can receive fixes from either.
                if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
                    LiLogger.logInfo(TAG, "Registered Network adapter");
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mMinTimeUpdate, mMinDistance, this);
                }

                if (mIsGpsEnabled && mIsGpsProviderAvailable) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mMinTimeUpdate, mMinDistance, this);
                }
            }
        } catch (SecurityException e) {
            // A SecurityException is only logged; the caller still marks the service as running.
            LiLogger.logInfo(TAG, "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
        }
	}

	/** This unregisters this object with the system location location service. **/
	void unregisterFromLocationUpdates() {
        // removeUpdates drops every request made with this listener, automatic and single alike.
        mLocationManager.removeUpdates(this);
	}


    /**
     *
     * @param errorMsg msg to send to listener
     */
    private void maybeReportError(String errorMsg) {
        // The failure is reported only while running, once both providers are flagged unavailable,
        // and only if a callback is set.
        if (mIsRunning && !mIsNetworkProviderAvailable && !mIsGpsProviderAvailable && callback != null) {
            callback.onFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.LOCATION_FAILS, errorMsg, null));
        }
    }

    /**
     * requests a single location update, delivered to the client through the
     * callback
     */
    protected void updateSingleLocation() {
        // GPS is preferred over network when both are usable. mIsSingleUpdate lets
        // onLocationChanged deliver the fix even when automatic updates are not running.
        try {
            mIsSingleUpdate = true;
            mRegisteredForAutomaticUpdates = true;
            if (criteria != null) {
                mLocationManager.requestSingleUpdate(criteria, this, null);
            } else if (mIsGpsEnabled && mIsGpsProviderAvailable) {
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            } else if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            }
        } catch (SecurityException e) {
            LiLogger.logInfo(TAG, "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
        }
	}

	/**
	 * 
	 * Called when the location has changed.
	 * 
	 * <p>
	 * There are no restrictions on the use of the supplied Location object.
	 * 
	 * @param location
	 *            The new location, as a Location object.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive when neither automatic updates nor a single request is pending are
		// ignored.
		if (mIsRunning || mIsSingleUpdate) {
			LiLogger.logInfo(TAG, "Do automatic Update " + Boolean.toString(mRegisteredForAutomaticUpdates));
			if (mRegisteredForAutomaticUpdates) {
				try {
					// An LiErrorHandler raised while handling the fix goes to the callback's
					// onFailure. It is dropped when no callback is set.
					this.UpdatedUsersLocation(location, callback);
				} catch (LiErrorHandler e) {
					if (callback != null) {
						callback.onFailure(e);
					}
				}
			}
			if (mIsSingleUpdate) {
				mIsSingleUpdate = false;
				mLocationManager.removeUpdates(this);
				// The single request shares this listener with the automatic ones, which are
				// registered again while they run.
				if (mIsRunning) {
					registerForLocationUpdates();
				}
			}
		}
	}

	/**
	 * 
	 * Called when the provider status changes. This method is called when a
	 * provider is unable to fetch a location or if the provider has recently
	 * become available after a period of unavailability.
	 * 
	 * <p>
	 * All providers are in AVAILABLE state by default.
	 * 
	 * @param provider
	 *            the name of the location provider associated with this update.
	 * @param status
	 *            {@link LocationProvider#OUT_OF_SERVICE} if the provider is out
	 *            of service, and this is not expected to change in the near
	 *            future; {@link LocationProvider#TEMPORARILY_UNAVAILABLE} if
	 *            the provider is temporarily unavailable but is expected to be
	 *            available shortly; and {@link LocationProvider#AVAILABLE} if
	 *            the provider is currently available.
	 * @param extras
	 *            an optional Bundle which will contain provider specific status
	 *            variables.
	 * 
	 *            <p>
	 *            A number of common key/value pairs for the extras Bundle are
	 *            listed below. Providers that use any of the keys on this list
	 *            must provide the corresponding value as described below.
	 * 
	 *            <ul>
	 *            <li>satellites - the number of satellites used to derive the
	 *            fix
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status other than AVAILABLE, whether temporary or not, marks the provider
		// unavailable.
		boolean isAvailable = status == LocationProvider.AVAILABLE;

		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			mIsNetworkProviderAvailable = isAvailable;
			LiLogger.logInfo(TAG, "No network provider");
		} else if (LocationManager.GPS_PROVIDER.equals(provider)) {
			mIsGpsProviderAvailable = isAvailable;
			LiLogger.logInfo(TAG, "No GPS Provider");
		}

		// Reports only if both providers are now unavailable; see maybeReportError.
		maybeReportError("The last location provider is no longer available");
	}

	/**
	 * Called when the provider is enabled by the user.
	 * 
	 * @param provider
	 *            the name of the location provider associated with this update.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		// Only the availability flag changes; existing registrations are not redone here.
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			this.mIsNetworkProviderAvailable = true;
			LiLogger.logInfo(TAG, " Network Provider Enabled");
		} else if (LocationManager.GPS_PROVIDER.equals(provider)) {
			this.mIsGpsProviderAvailable = true;
			LiLogger.logInfo(TAG, " GPS Provider Enabled");
		}
	}

	/**
	 * Called when the provider is disabled by the user. If requestLocationUpdates
	 * is called on an already disabled provider, this method is called
	 * immediately.
	 * 
	 * @param provider
	 *            the name of the location provider associated with this update.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			this.mIsNetworkProviderAvailable = false;
			LiLogger.logInfo(TAG, " Network Provider Disabled");
		} else if (LocationManager.GPS_PROVIDER.equals(provider)) {
			this.mIsGpsProviderAvailable = false;
			LiLogger.logInfo(TAG, " GPS Provider Disabled");
		}
		maybeReportError("The last location provider was disabled");
	}

	/**
	 * Uses its own one-shot listener, so mIsSingleUpdate, mIsRunning and the automatic
	 * registrations are left alone. A null argument falls back to the shared callback.
	 */
	protected void getSingleLocation(LiLocationCallback mCallback) {
        try {
            final LiLocationCallback callback = (mCallback == null) ? LiGeoManager.callback : mCallback;
            LocationListener getSingleLocationListener = new LocationListener() {

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onLocationChanged(Location location) {
                    LiLogger.logInfo("Location", "Received Location");
                    if (callback != null) {
                        callback.getLastBestLocation(new LiLocation(location));
                    }
                    // Here "this" is the anonymous listener, so only its own requests are removed.
                    // When both GPS and network were requested, the first fix cancels both, so the
                    // client gets one location.
                    mLocationManager.removeUpdates(this);
                }
            };

            // A criteria overrides the provider choice here as well.
            if (criteria != null) {
                mLocationManager.requestSingleUpdate(criteria, getSingleLocationListener, null);
                LiLogger.logInfo("Location", "Requested with Criteria Location");
            } else {
                if (mIsGpsEnabled && mIsGpsProviderAvailable) {
                    mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, getSingleLocationListener, null);
                    LiLogger.logInfo("Location", "Requested with GPS_PROVIDER Location");
                }

                if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
                    mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, getSingleLocationListener, null);
                }
                LiLogger.logInfo("Location", "Requested with NETWORK_PROVIDER Location");
            }

        } catch (SecurityException e) {
            LiLogger.logInfo(TAG, "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
        }

	}
}
