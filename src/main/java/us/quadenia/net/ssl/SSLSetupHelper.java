package us.quadenia.net.ssl;

import java.security.SecureRandom;

public class SSLSetupHelper {

    /**
     * A random password (letters and digits, from SecureRandom) for a key
     * store that the program writes itself.
     */
    public static char[] generateRandomPassword() {
        char[] password = new char[PASSWORD_LENGTH];
        for (int i = 0; i < password.length; i++) {
            // The set has 62 characters and 24 are drawn: 24 × log2 62 ≈ 24 × 5.95 ≈ 143 bits.
            password[i] = CHARACTERS.charAt(_random.nextInt(CHARACTERS.length()));
        }
        return password;
    }

    private static final String CHARACTERS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int PASSWORD_LENGTH = 24;
    private static SecureRandom _random = new SecureRandom();
}
