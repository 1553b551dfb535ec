/*
 * Reads the device's ANDROID_ID from secure settings when GetDeviceId is called, keeps it in a
 * field, and hands it back through the GotDeviceId event rather than as a return value. The
 * constructor captures the form's activity, whose content resolver is needed for the settings
 * lookup.
 */
package io.miredex.kaywictest_31355.androidid;

import android.app.Activity;
import android.provider.Settings;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

/**
 * Extension component with external functions
 *
 */
@DesignerComponent(
		version = 2,
		category = ComponentCategory.EXTENSION,
		nonVisible = true,
		description = "AndroidID Retreiver.  Created by Rolf, contribution by Tamsin.  Every Android device has a random ID created on installation.  This extesion obtains this ID.  This is perfect when you want to have a unique identifier about the device, but do not want to ask for permissions.  The AndroidID is reset on a factory reset.",
		iconName = "http://ecuadorvisas.com/wp-content/uploads/2018/02/Passport-Icon.png")
@SimpleObject(external = true)
public final class  androidid extends AndroidNonvisibleComponent {
	/**
	 * Holds the value from the latest GetDeviceId call and is overwritten on each call.
	 */
	private String androidId;
	private ComponentContainer container;
	/**
	 * Taken from container.$context() once, at construction, and later used only for
	 * getContentResolver.
	 */
	private Activity activity;
	
	public androidid(ComponentContainer container) {
		super(container.$form());
		this.container = container;
		this.activity = container.$context();
	}
	
	@SimpleFunction(description = "Function to obtain the device specific unique AndroidID without permissions.")
	public void GetDeviceId() {
		// No permission is requested before this lookup; the string comes straight from
		// Settings.Secure.
		androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Raises the event on the same thread, before GetDeviceId returns, passing the freshly
		// read value.
		GotDeviceId(androidId);
	}
	@SimpleEvent(description = "The Unique AndroidID.")
	public void GotDeviceId(String deviceid) {
		// The event name string must match this method's name for the block handler to be found.
		EventDispatcher.dispatchEvent(this, "GotDeviceId", deviceid);
	}
}
