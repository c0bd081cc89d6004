/**
 * Shared linear congruential generator seeded at 7, plus an integer interpolation helper; for
 * example lerpStep(0, 100, 4, 1) returns 25.
 */
public final class LcgRandom {
    public static int seed = 7;

    public static final int nextRandom(int bound) {
        int value;
        // Takes the state bits above 16 and folds a negative remainder to positive.
        if ((value = ((seed = seed * 1103515245 + 12345) >> 16) % bound) < 0) {
            value = -value;
        }

        return value;
    }

    public static final int lerpStep(int from, int to, int steps, int step) {
        return step >= steps || from == to ? to : (step == 0 ? from : (to - from) * step / steps + from);
    }
}
