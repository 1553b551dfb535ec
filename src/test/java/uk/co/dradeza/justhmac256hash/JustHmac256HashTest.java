/*
 * Checks that Encode returns the HMAC of a message under a key as 64 lowercase hex digits, and
 * that an empty key makes it throw.
 */
package uk.co.dradeza.justhmac256hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JustHmac256HashTest {
  @Test
  public void encodeGivesTheHmacInHex() {
    JustHmac256Hash hash = new JustHmac256Hash(Robolectric.buildActivity(Form.class).setup().get());
    assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
        hash.Encode("key", "The quick brown fox jumps over the lazy dog"));
    // Only the exception type is asserted here, not its message.
    assertThrows(RuntimeException.class, () -> hash.Encode("", "message"));
  }
}
