/*
 * Stores an ANDROID_ID in Robolectric's secure settings, then checks that GetDeviceId reports it
 * through an event rather than a return value. The check expects exactly one GotDeviceId event,
 * carrying the stored text unchanged.
 */
package io.miredex.kaywictest_31355.androidid;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class androididTest {
  @Test
  public void getDeviceIdRaisesTheAndroidId() {
    Form form = Robolectric.buildActivity(Form.class).setup().get();
    Settings.Secure.putString(form.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    List<String> events = new ArrayList<>();
    // The handler is installed before GetDeviceId is called, so the event it raises is recorded.
    form.setEventHandler((component, name, args) -> events.add(name + Arrays.toString(args)));
    new androidid(form).GetDeviceId();
    assertEquals(Arrays.asList("GotDeviceId[9774d56d682e549c]"), events);
  }
}
