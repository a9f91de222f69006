/*
 * Empty subclass that inherits all its receiving behaviour from CapptainMessageReceiver.
 */
package com.evriza.capptain.unity.sdk;

import com.evriza.capptain.android.sdk.CapptainMessageReceiver;

public class CapptainUnityMessageReceiver extends CapptainMessageReceiver {
}
