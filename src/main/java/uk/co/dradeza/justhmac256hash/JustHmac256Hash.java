/*
 * Computes an HMAC-SHA256 over a message and returns it as lowercase hex through a static block
 * function. Both key and message are turned into UTF-8 bytes, and any failure is rethrown
 * unchecked.
 */
package uk.co.dradeza.justhmac256hash;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

@DesignerComponent(
		version = 1,
		category = ComponentCategory.EXTENSION,
		nonVisible = true,
		description = "Returns hash: the HMAC-SHA256 of a message with a UTF-8 key, as 64 lowercase hex characters.")
@SimpleObject(external = true)
public class JustHmac256Hash extends AndroidNonvisibleComponent {

	public JustHmac256Hash(ComponentContainer container) {
		super(container.$form());
	}

	@SimpleFunction(description = "Returns hash.")
	public static String Encode(String key, String message) {
		try {
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			// A null key throws NullPointerException here, which the catch below also wraps.
			SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
			sha256_HMAC.init(secret_key);

			// doFinal yields a 32-byte digest, and encodeHex writes two lowercase characters per
			// byte, so the result is always 64 characters.
			return new String(Hex.encodeHex(sha256_HMAC.doFinal(message.getBytes("UTF-8"))));
		} catch (Exception e) {
			// Wraps every caught exception, checked or not, in a RuntimeException keeping the
			// cause.
			throw new RuntimeException(e);
		}
	}

}
