package app.report.upload;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lordatra.smi.wrapper.SmiVPNHandler;

import app.core.text.codec.CharTables;
import app.sync.ConnectionService;
import app.sync.Logger;
import app.sync.ReconnectMonitor;
import app.telemetry.ConnectLevel;
import app.telemetry.ConnectionInfo;
import app.telemetry.ErrorCode;
import app.telemetry.StatsReporter;
import app.telemetry.StatusListener;
import app.telemetry.VpnLifecycleCallbacks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class VpnManager {
	public static final String	TAG;

	// Service state
	public static boolean isRunning;
	public static boolean isPending;
	public static boolean isPaused;
	public boolean reconnectFlag = false;
	public boolean vpnStarting = false;

	// Counters that drive the branch checks in every method
	public static int		stepCounter 	= 1;
	public static int		lastStep;
	public static char[]	decodeTable;
	public static long 	decodeKey 		= -4806309291403133052L;

	// Profile data
	public final VpnLifecycleCallbacks lifecycleCallbacks = new VpnLifecycleCallbacks();
	public Context context;
	public ConnectionConfig settings;
	public ConnectLevel tunnelState = ConnectLevel.DISCONNECTED;
	public ConnectionInfo session = null;
	public ConnectionState connectionState = ConnectionState.IDLE;
	public ConnectLevel pendingState = ConnectLevel.DISCONNECTED;
	public String profileName;
	public boolean busy = false;
	public int retryCount = 0;

	// Singleton
	public static VpnManager instance=null;

	static {
		char[] table = new char[739];
		CharTables.decodeInto("", "ISO-8859-1", table, 0, 739);
		decodeTable = table;
		TAG = decodeString(5, 734, '\0').intern() + VpnManager.class.getCanonicalName();
		lastStep = (stepCounter + 11) % 128;
	}

	/**
	 * Reports a decoded event to the StatsReporter.
	 */
	public static void startLogging() {
		int step = lastStep + 109;
		stepCounter = step % 128;
		StatsReporter.getInstance();
		StatsReporter.logEvent(decodeString(3, step % 2 != 0 ? 635 : 2324, '\0').intern());
		stepCounter = (lastStep + 87) % 128;
	}

	/**
	 * Logs an error message using the standard Logger.
	 * @param message The message to log as an error
	 */
	public static void logError(String message) {
		int step = lastStep + 89;
		stepCounter = step % 128;
		if (step % 2 != 0)
			Logger.log(Logger.tagFor(Logger.LogCategory.MAIN), Logger.levelFor(Logger.LogLevel.ERROR), message, -1);
		else {
			Logger.log(Logger.tagFor(Logger.LogCategory.MAIN), Logger.levelFor(Logger.LogLevel.ERROR), message, -1);
			throw null;
		}
	}

	/**
	 * Logs an info message using the standard Logger.
	 *
	 * @param message The message to log as info
	 */
	public static void logInfo(String message) {
		int step = lastStep + 117;
		stepCounter = step % 128;
		if (step % 2 == 0) {
			Logger.log(Logger.tagFor(Logger.LogCategory.MAIN), Logger.levelFor(Logger.LogLevel.INFO), message, -1);
			int trap = 74 / 0;
		} else
			Logger.log(Logger.tagFor(Logger.LogCategory.MAIN), Logger.levelFor(Logger.LogLevel.INFO), message, -1);
	}

	/**
	 * Logs a message at error level under the service tag, only while
	 * ConnectionService reports a valid cache.
	 *
	 * @param message The message to log
	 */
	public static void logWarning(String message) {
		lastStep = (stepCounter + 119) % 128;
		if (ConnectionService.hasValidCache()) {
			stepCounter = (lastStep + 91) % 128;
			Logger.log(Logger.tagFor(Logger.LogCategory.SERVICE), Logger.levelFor(Logger.LogLevel.ERROR), message, -1);
		}
	}

	/**
	 * Returns the singleton instance of VpnManager.
	 */
	public static synchronized VpnManager getInstance() {
		int step = lastStep + 31;
		stepCounter = step % 128;
		if (step % 2 != 0) {
			if (instance == null) {
				instance = new VpnManager();
			}
			VpnManager current = instance;
			stepCounter = (lastStep + 21) % 128;
			return current;
		}
		throw null;
	}

	/**
	 * Resets the pending and tunnel state and reports the given status to the
	 * context if it listens for state changes.
	 *
	 * @param status status to report
	 */
	public final synchronized void reportDisconnected(ErrorCode status) {
		stepCounter = (lastStep + 25) % 128;

		resetPendingState();

		setTunnelState(ConnectLevel.DISCONNECTED);

		if (context instanceof StatusListener) {
			ConnectionInfo session = new ConnectionInfo();
			session.setLevel(ConnectLevel.DISCONNECTED);
			session.setStatus(status);
			((StatusListener) context).onStateChanged(session);
		}
		int step = stepCounter + 21;
		lastStep = step % 128;
		if (step % 2 != 0) {
			throw null;
		}
	}

	public final void setSession(ConnectionInfo session) {
		int step = lastStep;
		stepCounter = (step + 21) % 128;
		this.session = session;
		stepCounter = (step + 51) % 128;
	}

	/**
	 * Returns the pending state.
	 */
	public final ConnectLevel getPendingState() {
		int step = lastStep + 117;
		stepCounter = step % 128;
		if (step % 2 != 0) {
			return this.pendingState;
		}
		throw null;
	}

	/**
	 * Returns whether the manager is busy.
	 */
	public final boolean isBusy() {
		int step = stepCounter + 3;
		lastStep = step % 128;
		if (step % 2 == 0) {
			return this.busy;
		}
		throw null;
	}

	/**
	 * Resets the pending state to the current tunnel state.
	 */
	public final synchronized void resetPendingState() {
		int step = stepCounter + 43;
		lastStep = step % 128;
		pendingState = tunnelState;
		int next = lastStep + 63;
		stepCounter = next % 128;
		if (next % 2 == 0) {
			throw null;
		}
	}

	/**
	 * Sets the tunnel state.
	 */
	public final synchronized void setTunnelState(ConnectLevel state) {
		int step = lastStep + 81;
		stepCounter = step % 128;
		if (step % 2 != 0) {
			this.tunnelState = state;
			int next = stepCounter + 45;
			lastStep = next % 128;
			if (next % 2 == 0) {
				return;
			}
			throw null;
		}
		this.tunnelState = state;
		throw null;
	}

	/**
	 * Starts the connection thread for the current profile unless an OpenVPN
	 * process is running.
	 *
	 * @param reconnectNeed true: if it's reconnecting, otherwise false
	 */
	public final synchronized void startConnectThread(boolean reconnectNeed) {
		int step = lastStep + 39;
		stepCounter = step % 128;
		if (step % 2 != 0) {
			if (!readPidFileLine().contains("openvpn")) {
				String profileName = this.profileName;
				if (profileName != null) {
					int check = stepCounter + 65;
					lastStep = check % 128;
					if (check % 2 != 0) {
						profileName.isEmpty();
						throw null;
					}
					if (!profileName.isEmpty() && context != null) {
						String message = decodeString(11, 201, '\0').intern();
						Logger.log(Logger.tagFor(Logger.LogCategory.MAIN), Logger.levelFor(Logger.LogLevel.INFO),
								message, -1);
						ReconnectMonitor.getInstance();
						new VpnConnectThread(this.profileName, context, null).start();
						reconnectFlag = reconnectNeed;
					}
				}
			}
			return;
		}
		throw null;
	}

	/**
	 * Stops the VPN through SmiVPNHandler's disconnect intent unless an OpenVPN process is running.
	 */
	public final synchronized void stopVpnService(boolean reconnect) {
		lastStep = (stepCounter + 41) % 128;

		if (!readPidFileLine().contains("openvpn")) {
			decodeString(9, 141, '\uce6c').intern();
			vpnStarting = true;

			Intent intent = SmiVPNHandler.createDisconnectIntent(context);
			SmiVPNHandler.startServiceCompat(context, intent);
			reconnectFlag = reconnect;
			stepCounter = (lastStep + 101) % 128;
		}
	}

	/**
	 * Returns the current tunnel state, or CONNECTED while ConnectionService
	 * reports a connection.
	 */
	public final ConnectLevel getTunnelState() {
		int step = lastStep + 65;
		stepCounter = step % 128;
		try {
			if (step % 2 != 0) {
				if (ConnectionService.checkConnection()) {
					return ConnectLevel.CONNECTED;
				}
			} else {
				ConnectionService.checkConnection();
				throw null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ConnectLevel state = this.tunnelState;
		stepCounter = (lastStep + 65) % 128;
		return state;
	}

	/**
	 * Returns the connection state.
	 */
	public final ConnectionState getConnectionState() {
		int step = lastStep;
		int next = step + 125;
		stepCounter = next % 128;
		if (next % 2 != 0) {
			ConnectionState state = this.connectionState;
			stepCounter = (step + 45) % 128;
			return state;
		}
		throw null;
	}

	public final VpnLifecycleCallbacks getLifecycleCallbacks() {
		int step = stepCounter;
		lastStep = (step + 63) % 128;
		VpnLifecycleCallbacks store = this.lifecycleCallbacks;
		int next = step + 111;
		lastStep = next % 128;
		if (next % 2 == 0) {
			return store;
		}
		throw null;
	}

	public final int getRetryCount() {
		int step = (lastStep + 85) % 128;
		stepCounter = step;
		int count = this.retryCount;
		lastStep = (step + 41) % 128;
		return count;
	}

	/**
	 * Decodes a string of the given length from the decode table.
	 */
	public static String decodeString(int length, int offset, char mask) {
		lastStep = (stepCounter + 111) % 128;
		char[] array = new char[length];
		int i = 0;

		while (i < length) {
			int step = lastStep + 11;
			stepCounter = step % 128;
			if (step % 2 != 0) {
				array[i] = (char) (mask ^ (decodeKey * i ^ decodeTable[offset + i]));
				i++;
			} else {
				array[i] = (char) (decodeTable[offset >>> i] & (i ^ decodeKey) | mask);
				i += 70;
			}
		}
		return new String(array);
	}

	/**
	 * Reads the first line of a file whose path is built from the current process ID.
	 * 
	 * @return the first line of that file, trimmed.
	 */
	public static String readPidFileLine() {
		int pid = android.os.Process.myPid();
		File pidFile = new File(decodeString(6, 85, '\u98db').intern() + pid + decodeString(8, 91, '\u2783').intern());

		try {
			BufferedReader reader = new BufferedReader(new FileReader(pidFile));
			String line;
			try {
				line = reader.readLine().trim();
				reader.close();
			} catch (Throwable failure) {
				try {
					reader.close();
					lastStep = (stepCounter + 123) % 128;
				} catch (Throwable closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw failure;
			}
			reader.close();
			return line;
		} catch (IOException e) {
			// the file's path is hidden text; without it the framework gives the process name
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				return Application.getProcessName();
			}
			throw new RuntimeException(e);
		}
	}
}
