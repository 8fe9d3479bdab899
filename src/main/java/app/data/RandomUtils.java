package app.data;

import java.util.Random;

public class RandomUtils {
    /**
     * The width max - min + 1 is computed as a long; min 5 and max 7 yields 5, 6 or 7.
     */
    public static long randomInRange(int min, int max) {
        Random rand = new Random();

        // Generate a random number in the range [min, max]
        long randomNumber = (int) ((long) ((max - (long) min + 1L) * rand.nextDouble()) + min);

        return randomNumber;
    }

}
