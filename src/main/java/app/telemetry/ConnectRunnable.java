/*
 * Stops the VPN when it runs: it logs an error string built by unscramble, stops the service
 * through the VpnManager singleton, clears the shared reconnect-pending flag and counts one retry
 * in VpnLifecycleCallbacks.
 */
package app.telemetry;

import app.report.upload.VpnManager;
import app.security.cipher.CharScrambler;

public final class ConnectRunnable implements Runnable {

    // Reverses the character scrambling of input
    public static String unscramble(String input, int shift, String keyText, char seed, String stateText) {
        char[] state = stateText.toCharArray();
        char[] key = keyText.toCharArray();
        char[] data = input.toCharArray();
        char[] keyCopy = key.clone();
        char[] stateCopy = state.clone();
        keyCopy[0] = (char) (seed ^ keyCopy[0]);
        // The seed is folded into key slot 0 and the shift into state slot 2 of private copies.
        // Each round then advances the key through CharScrambler before the key slot (i + 3) % 4
        // is XORed into the output.
        stateCopy[2] += (char) shift;
        int length = data.length;
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            CharScrambler.nextRound(keyCopy, stateCopy, i);
            out[i] = (char) (data[i] ^ keyCopy[(i + 3) % 4] ^ 11860);
        }
        return new String(out);
    }

    @Override
        public final void run() {
            VpnManager.getInstance().logError(unscramble("",
                    0, "\0", '\uee68', "\0\0\0").intern());
            VpnManager.getInstance().stopVpnService(true);
            VpnLifecycleCallbacks.setReconnectPending(false);
            VpnLifecycleCallbacks.recordRetry();
        }
    }
