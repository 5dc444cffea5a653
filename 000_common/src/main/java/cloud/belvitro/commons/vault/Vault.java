/*
 * Decrypts one value in four steps. It Base64-decodes the value, checks the 8-byte header, derives
 * 48 bytes from the key and the 8-byte salt with PBKDF2, and uses the first 32 bytes as the AES
 * key and the last 16 as the IV. Bad input, including invalid Base64, raises
 * IllegalArgumentException. Cryptographic failures, such as a wrong key, raise
 * IllegalStateException.
 */
package cloud.belvitro.commons.vault;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values encrypted with AES-256-CBC under a key derived from the vault key by PBKDF2
 * (HMAC-SHA256, 10000 iterations), in the salted Base64 format that
 * {@code openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:<key>} writes.
 */
public class Vault {

    private static final byte[] SALT_HEADER = "Salted__".getBytes(StandardCharsets.US_ASCII);
    private static final int ITERATIONS = 10000;

    private Vault() {
    }

    public static String decrypt(String encryptedValue, String key) {
        if (encryptedValue == null || key == null) {
            throw new IllegalArgumentException("Vault needs an encrypted value and a key");
        }
        // trim drops a surrounding newline; the basic decoder rejects line breaks inside the
        // value, which is why the openssl command writes it on one line.
        byte[] data = Base64.getDecoder().decode(encryptedValue.trim());
        // Layout is bytes 0 to 7 header, 8 to 15 salt, then ciphertext; fewer than 16 bytes can't
        // hold header and salt.
        if (data.length < 16 || !Arrays.equals(SALT_HEADER, Arrays.copyOf(data, SALT_HEADER.length))) {
            throw new IllegalArgumentException("Value is not in the salted format of the vault");
        }
        try {
            byte[] salt = Arrays.copyOfRange(data, 8, 16);
            // 48 * 8 = 384 bits, that is 32 bytes of AES-256 key followed by 16 bytes of IV.
            byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(key.toCharArray(), salt, ITERATIONS, 48 * 8))
                .getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"),
                new IvParameterSpec(keyAndIv, 32, 16));
            // Ciphertext runs from offset 16 to the end; with a wrong key the PKCS5 padding check
            // here normally fails.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to decrypt value with the vault key", e);
        }
    }
}
