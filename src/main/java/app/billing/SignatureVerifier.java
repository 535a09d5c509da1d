/*
 * Verifies a store purchase. The base64 public key is decoded into an RSA key, a SHA1withRSA
 * verifier is fed the UTF-8 bytes of the signed data, and the base64 signature is checked against
 * them; any failure along the way yields false.
 */
package app.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import static midavia.rfnutil.RfnLogger.error;

/**
 * Checks that a purchase's data was signed by the store: an RSA (SHA1withRSA) signature of the
 * purchase JSON, checked with the app's base64 X.509 public key. Without a key, data or signature,
 * or with one that does not decode, nothing verifies.
 */
public class SignatureVerifier {

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Only a null signedData is refused here, so empty data is still checked. A blank key or
        // signature can never verify, so both are turned away before any decoding.
        if (base64PublicKey == null || base64PublicKey.isEmpty() || signedData == null
                || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            // Bad base64, an unusable key spec or a missing algorithm all end here; each is logged
            // and counts as unverified.
            error(SignatureVerifier.class, "verifyPurchase: " + ex);
            return false;
        }
    }
}
