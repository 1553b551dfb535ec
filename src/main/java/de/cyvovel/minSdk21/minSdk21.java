/*
 * Exposes the running device's platform API level to App Inventor blocks as a read-only property.
 */
package de.cyvovel.minSdk21;

import android.os.Build;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;

@DesignerComponent(
		version = 1,
		category = ComponentCategory.EXTENSION,
		nonVisible = true,
		description = "Returns the platform API level of the running device, read from Build.VERSION.SDK_INT.")
@SimpleObject(external = true)
public class minSdk21 extends AndroidNonvisibleComponent 
{
    public minSdk21(ComponentContainer container) 
	{
        // The component is tied to the form.
        super(container.$form());
    }
	
	/**
	 * Only a getter is declared, so the property reads in blocks but cannot be set.
	 */
	@SimpleProperty(description = "Returns the platform API level of the running device, read from Build.VERSION.SDK_INT.")
	public int SdkVersion()
    {
     // Reports the level of the device the app is running on, which can differ from whatever level
     // the app was built against.
     return Build.VERSION.SDK_INT;
	}
}
