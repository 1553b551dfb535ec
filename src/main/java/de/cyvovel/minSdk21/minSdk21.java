package de.cyvovel.minSdk21;

import android.os.Build;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;

public class minSdk21 extends AndroidNonvisibleComponent 
{
    public minSdk21(ComponentContainer container) 
	{
        // The component is tied to the form. The two $context() calls below discard their results.
        super(container.$form());
        container.$context();
        container.$context();
    }
	
	/**
	 * Returns the platform API level of the running device, read from Build.VERSION.SDK_INT.
	 */
	public int SdkVersion()
    {
     return Build.VERSION.SDK_INT;
	}
}
