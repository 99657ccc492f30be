/*
 * Clears the shared pause counter in VpnLifecycleCallbacks and builds a descrambled string when
 * run. VpnLifecycleCallbacks posts it 8000 ms after each scheduleReconnect call that does not
 * reach the report threshold, and each such call replaces the earlier post.
 */
package app.telemetry;

import app.security.cipher.CharScrambler;

public final class DelayedCheckRunnable implements Runnable {

    // Reverses the character scrambling of input
    public static String descramble(String input, int shift, String keyText, char seed, String stateText) {
        char[] state = stateText.toCharArray();
        char[] key = keyText.toCharArray();
        char[] data = input.toCharArray();
        char[] keyCopy = key.clone();
        char[] stateCopy = state.clone();
        keyCopy[0] = (char) (seed ^ keyCopy[0]);
        stateCopy[2] += (char) shift;
        int length = data.length;
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            CharScrambler.nextRound(keyCopy, stateCopy, i);
            // The XOR with the long mask widens the expression to long, and the final cast keeps
            // only the low 16 bits, so only those bits of the mask affect the output.
            out[i] = (char) (data[i] ^ keyCopy[(i + 3) % 4] ^ 0x72b881775e20e559L);
        }
        return new String(out);
    }

	@Override
        public final void run() {
            VpnLifecycleCallbacks.resetPauseFlag();
            VpnLifecycleCallbacks.getLogTag();
            descramble("",
                    0, "\0", '\ueb04', "\0\0\0").intern();
        }
    }
