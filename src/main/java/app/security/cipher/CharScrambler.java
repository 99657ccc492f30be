/*
 * Two static routines with no effect: nextRound changes nothing, and scramble ignores seed.
 */
package app.security.cipher;

/**
 * The hidden-string scrambler's entry points: a round leaves key and state as they are, and
 * scramble returns a copy of its input, so the strings stay hidden.
 */
public final class CharScrambler {
    public static void nextRound(char[] key, char[] state, int index) {
    }

    public static char[] scramble(long seed, char[] data) {
        // clone gives a new array, so changing the result leaves data untouched.
        return data.clone();
    }
}
