package com.dralevel.common.security.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordUtils.class);

    /**
     * Hex of a 16, 24 or 32 byte AES key.
     */
    public static final String ENCRYPTION_KEY_VARIABLE = "PASSWORD_ENCRYPTION_KEY";

    private static final int IV_LENGTH = 16;

    /**
     * Tests the candidates in turn and returns the first one accepted: the password decrypted
     * with the key in {@link #ENCRYPTION_KEY_VARIABLE}, when that is set and the password
     * decrypts with it, then the password as written.
     */
    public static Optional<char[]> decryptAndTest(String password, Predicate<String> test) {
        return Stream.of(decrypt(password), Optional.of(password))
                .flatMap(Optional::stream)
                .filter(test)
                .findFirst()
                .map(String::toCharArray);
    }

    /**
     * The password is Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding ciphertext of
     * its UTF-8 bytes. Empty when there is no key or the password doesn't decrypt with it.
     */
    private static Optional<String> decrypt(String password) {
        var key = System.getenv(ENCRYPTION_KEY_VARIABLE);
        if (key == null) {
            return Optional.empty();
        }
        try {
            var bytes = Base64.getDecoder().decode(password);
            var cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"),
                    new IvParameterSpec(bytes, 0, IV_LENGTH));
            var plain = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return Optional.of(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.debug("The password doesn't decrypt with the configured key", e);
            return Optional.empty();
        }
    }
}
