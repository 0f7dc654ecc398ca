package ru.pelraro.mrgservice;

import java.security.SecureRandom;

public final class MRGS {

    private static final SecureRandom RANDOM = new SecureRandom();

    private MRGS() {
    }

    /**
     * A random number from min to max, both included. The range is counted in long, so
     * random(0, Integer.MAX_VALUE) does not overflow.
     */
    public static int random(int min, int max) {
        return (int) (min + Math.floorMod(RANDOM.nextLong(), (long) max - min + 1));
    }

    /**
     * The current time in unix seconds.
     */
    public static long timeUnix() {
        return System.currentTimeMillis() / 1000;
    }
}
