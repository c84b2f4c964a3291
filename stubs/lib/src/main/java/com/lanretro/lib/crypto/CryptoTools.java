// Stand-in for the maker's crypto library (com.lanretro.lib), which is not to be had. The maker's
// scheme is not known, so this decrypts a plain scheme of its own: "<hex IV>:<base64 ciphertext>",
// AES/CBC/PKCS5Padding, with the hex AES key in the system property "cryptotools.key". Such a
// value is made with: echo -n SECRET | openssl enc -aes-128-cbc -K $KEY -iv $IV -base64 -A
package com.lanretro.lib.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoTools {

    private static final String KEY_PROPERTY = "cryptotools.key";

    private CryptoTools() {
    }

    public static String decryptFromString(String value) {
        final String key = System.getProperty(KEY_PROPERTY);
        if (key == null) {
            throw new IllegalStateException("system property " + KEY_PROPERTY + " is not set");
        }
        final int colon = value.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("encrypted value must be <hex IV>:<base64 ciphertext>");
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"),
                    new IvParameterSpec(HexFormat.of().parseHex(value.substring(0, colon))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value.substring(colon + 1))), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot decrypt the value", e);
        }
    }
}
