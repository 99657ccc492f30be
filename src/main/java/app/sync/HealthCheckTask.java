/*
 * Runs as a TimerTask that, when FeatureGate.isEnabled() and AppUtils.hasNetwork() both hold,
 * times one HTTP request and sorts the outcome into ConnLevel NONE, SLOW or GOOD. It then hands
 * that level to the shared ReconnectMonitor singleton, whose currentLevel changes only after a
 * streak of differing results counted in pendingChanges. Without network the monitor is reset
 * instead. The static flowCounter and flowSeed are stepped on every call here and in decodeString,
 * and their parity picks which branches run.
 */
package app.sync;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimerTask;

public final class HealthCheckTask extends TimerTask {
	// Flow counters stepped alongside the string decoding; their parity selects the branches taken.
	public static int flowCounter;
	public static int flowSeed = 1;
	public static byte[] table = new byte[89];

	/**
	 * Builds a string of lengthBase + 42 chars: the first char is first + 1932763460, and each
	 * later char comes from the previous char and one byte of table at a moving position, so every
	 * char depends on all before it.
	 */
	public static String decodeString(short key, int lengthBase, byte mask, int offset, int first) {
		StringBuilder sb = new StringBuilder();
		int length = lengthBase + 42;
		int skip = 0;
		int count = 1;
		int fromTable;
		// A lengthBase of -43 gives length -1, which means the real length is stored in table at
		// index offset + 1759518049, e.g. index 0 for offset -1759518049.
		if (length == -1) {
			fromTable = 1;
		} else {
			fromTable = 0;
		}
		if ((fromTable != 0 ? 88 : 44) == 88) {
			int step = flowCounter + 75;
			int seed = flowSeed = step % 128;
			int stepParity = step % 2;
			byte[] data = table;
			int nextStep = seed + 87;
			flowCounter = nextStep % 128;
			int nextParity = nextStep % 2;
			// the length is read from the table
			length = (byte) (data[offset + 1759518049] + 42);
		}
		// A zero or negative length returns an empty string.
		if (length > 0) {
			int start = offset + length - 2 + 1759518049;
			if (fromTable != 0) {
				int step = flowCounter + 35;
				flowSeed = step % 128;
				int stepParity = step % 2;
				skip = 1;
			}
			int position = start + skip;
			char c = (char) (first + 1932763460);
			sb.append(c);
			while (count < length) {
				int step = flowCounter + 99;
				int seed = flowSeed = step % 128;
				int stepParity = step % 2;
				byte[] data = table;
				int branch = seed + 113;
				flowCounter = branch % 128;
				int nextPosition;
				int value;
				// An even branch walks table backward one byte and mixes by add and xor; an odd
				// branch jumps 31 bytes forward and mixes by shift, and and multiply.
				if ((branch % 2 != 0 ? 94 : 44) != 94) {
					nextPosition = position - 1;
					value = c + ((byte) (data[position] + key) ^ mask);
				} else {
					nextPosition = position + 31;
					value = c * ((byte) (data[position] << key) & mask);
				}
				c = (char) value;
				position = nextPosition;
				sb.append(c);
				count++;
				int endStep = flowSeed + 45;
				flowCounter = endStep % 128;
				int endParity = endStep % 2;
			}
		}
		return sb.toString();
	}

	@Override
	public final void run() {
		int step = flowSeed + 27;
		flowCounter = step % 128;
		if ((step % 2 != 0 ? 0 : 1) != 0) {
			decodeString((short) 103, -43, (byte) 0, -1759518049, -1932763388).intern();
			decodeString((short) 10, -43, (byte) 0, -1759518029, -1932763388).intern();
			// Both parity branches return early when the feature gate is off.
			if ((FeatureGate.isEnabled() ? 0 : 1) != 0) {
				return;
			}
		} else {
			decodeString((short) 100, 40, (byte) 1, -1759518049, -1932763388).intern();
			decodeString((short) 117, 66, (byte) 0, -1759518029, -1932763388).intern();
			if (!FeatureGate.isEnabled()) {
				return;
			}
		}
		decodeString((short) 103, -43, (byte) 0, -1759518049, -1932763388).intern();
		decodeString((short) 13, -43, (byte) 0, -1759518002, -1932763351).intern();
		if ((AppUtils.hasNetwork() ? 16 : 6) == 16) {
			int readyStep = flowSeed + 33;
			flowCounter = readyStep % 128;
			int readyParity = readyStep % 2;
			ReconnectMonitor.getInstance();
			ReconnectMonitor.decode(19, 0, '\u36f4').intern();
			ConnLevel level = ConnLevel.NONE;
			HttpURLConnection connection = null;
			try {
				// The returned value is used as seconds, so 5 gives 5000 ms for both the connect
				// and the read timeout.
				int timeoutSeconds = AppUtils.getVersionCode();
				URL url = new URL(ReconnectMonitor.decode(40, 190, '\0').intern());
				ReconnectMonitor.decode(6, 230, '\0').intern();
				long startMillis = System.currentTimeMillis();
				connection = (HttpURLConnection) url.openConnection();
				int timeoutMillis = timeoutSeconds * 1000;
				connection.setReadTimeout(timeoutMillis);
				connection.setConnectTimeout(timeoutMillis);
				connection.setRequestMethod(ReconnectMonitor.decode(3, 236, '\0').intern());
				int responseCode = connection.getResponseCode();
				long endMillis = System.currentTimeMillis();
				ReconnectMonitor.decode(15, 239, '\u2a9d').intern();
				ReconnectMonitor.decode(14, 254, '\0').intern();
				// Any response code other than 200 leaves the level at NONE.
				if (responseCode == 200) {
					// Timing spans from before openConnection to after getResponseCode, so a slow
					// connect also counts toward the 4000 ms limit.
					if (endMillis - startMillis > 4000L) {
						int slowStep = ReconnectMonitor.flowSeed + 21;
						ReconnectMonitor.flowCounter = slowStep % 128;
						int slowParity = slowStep % 2;
						level = ConnLevel.SLOW;
					} else {
						level = ConnLevel.GOOD;
					}
				}
			} catch (Exception e) {
				ReconnectMonitor.decode(12, 279, '\0').intern();
				int failStep = ReconnectMonitor.flowSeed + 79;
				ReconnectMonitor.flowCounter = failStep % 128;
				int failParity = failStep % 2;
			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						ReconnectMonitor.decode(11, 268, '\u7484').intern();
					}
				}
			}
			ReconnectMonitor.decode(21, 291, '\u475a').intern();
			ReconnectMonitor monitor = ReconnectMonitor.getInstance();
			int checkStep = ReconnectMonitor.flowSeed + 11;
			ReconnectMonitor.flowCounter = checkStep % 128;
			int checkParity = checkStep % 2;
			ReconnectMonitor.decode(19, 0, '\u36f4').intern();
			ReconnectMonitor.decode(9, 164, '\udc71').intern();
			level.label();
			ConnLevel current = monitor.currentLevel;
			update: {
				// A result that differs from the current level adds to the streak, even if it
				// differs from the previous result: with current GOOD, SLOW then NONE switches to
				// NONE.
				if ((current != level ? 0 : 1) == 0) {
					int changeStep = ReconnectMonitor.flowSeed + 15;
					ReconnectMonitor.flowCounter = changeStep % 128;
					int changeParity = changeStep % 2;
					// the level switches only after the second differing result in a row
					if (2 == ++monitor.pendingChanges) {
						monitor.currentLevel = level;
						monitor.pendingChanges = 0;
						Log.i(ReconnectMonitor.decode(19, 0, '\u36f4').intern(),
								new StringBuilder().append(ReconnectMonitor.decode(17, 173, '\u5ed3').intern()).append(level.label())
										.toString());
						break update;
					}
				}
				// A matching result clears the streak, so alternating GOOD, SLOW, GOOD, SLOW
				// against GOOD never switches.
				if ((current == level ? 48 : 5) != 5) {
					monitor.pendingChanges = 0;
				}
				int keepStep = ReconnectMonitor.flowCounter + 125;
				ReconnectMonitor.flowSeed = keepStep % 128;
				int keepParity = keepStep % 2;
			}
			int endStep = flowCounter + 9;
			flowSeed = endStep % 128;
			if ((endStep % 2 == 0 ? 18 : 55) != 18) {
				return;
			}
			int guard = 49 / 0;
			return;
		}
		// Reached only when no network is reported.
		ReconnectMonitor.getInstance().reset();
	}
}
