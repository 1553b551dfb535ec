/*
 * Builds a Robolectric Form and checks that the component's SdkVersion returns the API level
 * Robolectric reports for this setup, expected here as 35.
 */
package de.cyvovel.minSdk21;

import static org.junit.Assert.assertEquals;

import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class minSdk21Test {
  @Test
  public void sdkVersionIsTheDevicesApiLevel() {
    Form form = Robolectric.buildActivity(Form.class).setup().get();
    assertEquals(35, new minSdk21(form).SdkVersion());
  }
}
