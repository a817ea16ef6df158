package org.prirerel.smartmapsoffline.util;

import java.util.Random;

public class RandomStringGenerator {
    /**
     * Filled once with '0'-'9' followed by 'a'-'z', for 36 symbols.
     */
    private static final char[] ALPHABET = new char[36];

    static {
        for (int i = 0; i < 10; ++i) {
            ALPHABET[i] = (char) ('0' + i);
        }
        for (int i = 10; i < 36; ++i) {
            ALPHABET[i] = (char) ('a' + i - 10);
        }
    }

    /**
     * This buffer is reused on every call, so one instance must not be shared between threads.
     * Each call returns a new String.
     */
    private final char[] buf;

    private final Random random = new Random();

    /**
     * Constructs a random string generator of the specified length.
     *
     * @param length must be >= 1
     * @throws IllegalArgumentException if length < 1
     */
    public RandomStringGenerator(int length) {
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }
        buf = new char[length];
    }

    /**
     * Generate a pseudo-random {@link String} of the length requested when the
     * generator was created.
     *
     * @return a psuedo-random String
     */
    public String nextString() {
        // Every symbol is drawn independently. With length 8 there are 36^8 possible strings.
        for (int i = 0; i < buf.length; ++i) {
            buf[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        }
        return new String(buf);
    }
}
