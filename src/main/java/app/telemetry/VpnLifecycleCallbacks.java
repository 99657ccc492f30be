/*
 * Tracks which activity is in the foreground and drives VPN connects, reconnects and user notices
 * from that and from VPN state changes. onActivityResumed records the activity and registers the
 * state and log listeners. It may then open the permission screen or start a connect thread, and
 * it cancels the tasks scheduled by the last pause. onActivityPaused undoes this and schedules a
 * 200 ms post-resume task and a 2000 ms refresh task. The state listener compares each incoming
 * level with the static connectionState to detect connect and disconnect edges. Most state is
 * static and shared with the runnables in this package, while the handlers and retryAttempts
 * belong to the instance.
 */
package app.telemetry;

import static de.blinkt.openvpn.core.ConnectionStatus.LEVEL_CONNECTED;
import static de.blinkt.openvpn.core.ConnectionStatus.LEVEL_NOTCONNECTED;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.report.upload.ConnectionState;
import app.report.upload.VpnManager;
import app.sync.SdkContext;
import app.sync.ConnectionService;
import app.sync.EventSender;
import app.sync.Logger;
import app.sync.SdkInfo;
import app.telemetry.tunnel.config.ConfigHolder;
import app.usage.UsageReporter;

import com.lordatra.smi.ui.VpnPermissionActivity;
import com.lordatra.smi.wrapper.SmiVPNHandler;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONObject;

/**
 * VPN lifecycle and connection manager.
 * Monitors app state (foreground/background) and manages VPN connectivity.
 */
public final class VpnLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    // Key and table used by decode()
    public static long stringKey = 5253805908072954513L;
    /**
     * Read by decode at a given offset and length, so every decode call must stay within these 325
     * entries.
     */
    public static char[] encodedChars = new char[325];

    public static Activity currentActivity;
    /**
     * Initialised by calling decode while the class is set up. Java runs static initialisers in
     * source order, so stringKey and encodedChars must be declared above this line.
     */
    public static String logTag = decode('\u0f1a', 302, 23).intern();

    public static boolean pendingVpnPermission = false;
    public static boolean vpnStarted = false;
    /**
     * Cleared by ConnectRunnable after it stops the VPN service.
     */
    public static boolean reconnectPending = false;
    public static boolean connectInProgress = false;
    /**
     * Works with lastRetryTime: recordRetry stamps the time when the count reaches 3, and
     * onActivityResumed clears both once more than 600000 ms have passed. A rising edge to
     * CONNECTED also clears both.
     */
    public static int retryCount = 0;
    public static long lastRetryTime = 0;
    /**
     * Incremented by every scheduleReconnect call and set back to 0 by resetPauseFlag or when the
     * resume threshold of 8 is reached.
     */
    public static int pauseCount = 0;
    /**
     * Last settled level seen by the state listener. It is compared with each incoming level to
     * spot transitions and is updated only for CONNECTED or NOTCONNECTED.
     */
    public static ConnectionStatus connectionState = LEVEL_NOTCONNECTED;

    public DelayedRefreshTask refreshTask;
    public PostResumeTask pendingTask;
    /**
     * Both handlers use the no-argument constructor, so they bind to the Looper of the thread that
     * builds this object. uiHandler carries refreshTask and pauseHandler carries pendingTask.
     */
    public Handler uiHandler = new Handler();
    public Handler pauseHandler = new Handler();
    /**
     * Counts connect intents sent by tryStartVpn. It is capped by VpnManager.getRetryCount and
     * reset on a rising edge to CONNECTED.
     */
    public int retryAttempts = 0;
    public VpnStatus.LogListener logListener = new VpnLogListener();
    public VpnStatus.StateListener vpnStateCallback = new VpnStatus.StateListener() {
        private final char[] stateChars = new char[202];

        // Uses the same scheme as decode but reads stateChars. After the cast to char, only the
        // low 16 bits of each XOR term matter.
        private String decodeMessage(int offset, char key, int length) {
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (stateChars[offset + i] ^ i * -9062805865714649523L ^ key);
            }
            return new String(chars);
        }

        @Override
        public final void updateState(final String serverAddress, final String serverPort,
                                      final int laststatus, final ConnectionStatus level) {
            getLogTag();
            decodeMessage(0, '\uef16', 22).intern();
            getConnectionState();
            Log.i(getLogTag(), decodeMessage(22, '\0', 19).intern() + level + decodeMessage(41, '\0', 9).intern()
                    + serverAddress + decodeMessage(50, '\0', 14).intern() + serverPort);
            final VpnManager mgr = VpnManager.getInstance();

            // Rising edge: the stored level was not CONNECTED and the new level is.
            if (getConnectionState() != LEVEL_CONNECTED && level == LEVEL_CONNECTED) {
                mgr.resetPendingState();
                ConnectLevel connectedLevel = ConnectLevel.CONNECTED;
                mgr.setTunnelState(connectedLevel); // update vpn level
                // Notify VPN state listeners
                synchronized (mgr) {
                    String message = VpnManager.decodeString(12, 129, '\0').intern();
                    if (ConnectionService.hasValidCache()) {
                        Logger.log(Logger.getEvent(Logger.Event.VPN_CONNECTED),
                                Logger.getLevel(Logger.Level.INFO), message, -1);
                    }
                    EventSender.updateSession(mgr.session);
                    Context context = mgr.context;
                    if (context instanceof SessionListener) {
                        ((SessionListener) context).onSessionChanged(mgr.session);
                    }
                }
                // Reset retry state
                retryCount = 0;
                lastRetryTime = 0L;
                retryAttempts = 0;
                // Emit event if the app is in the foreground
                if (mgr.getPendingState() == connectedLevel) {
                    getLogTag();
                    decodeMessage(64, '\ud4e8', 35).intern();
                    if (getCurrentActivity() != null) {
                        EventSender.show(
                                getCurrentActivity(),
                                EventSender.Target.DIALOG,
                                connectedLevel.getCode()
                        );
                    }
                } else if (mgr.getConnectionState() == ConnectionState.NOTIFICATION) {
                    if (getCurrentActivity() != null) {
                        EventSender.show(
                                getCurrentActivity(),
                                EventSender.Target.NOTIFICATION,
                                connectedLevel.getCode()
                        );
                    }
                } else if (mgr.getConnectionState() == ConnectionState.TOAST) {
                    if (getCurrentActivity() != null) {
                        EventSender.show(
                                getCurrentActivity(),
                                EventSender.Target.TOAST,
                                connectedLevel.getCode()
                        );
                    }
                } else if (mgr.getConnectionState() == ConnectionState.DIALOG) {
                    if (getCurrentActivity() != null) {
                        EventSender.show(
                                getCurrentActivity(),
                                EventSender.Target.DIALOG,
                                connectedLevel.getCode()
                        );
                    }
                }
            } else if (getConnectionState() == LEVEL_NOTCONNECTED
                    || level != LEVEL_NOTCONNECTED) {
                if (getConnectionState() == LEVEL_NOTCONNECTED && level == LEVEL_NOTCONNECTED) {
                    mgr.resetPendingState();
                    boolean isPending = mgr.getPendingState() == ConnectLevel.CONNECTED;
                    if (isPending) {
                        if (getCurrentActivity() != null) {
                            // When tryStartVpn sends a connect intent, the listener returns at
                            // once. This skips the disconnect notice and the connectionState
                            // update at the end of the method.
                            if (checkAndStartVpn(VpnLifecycleCallbacks.this)) {
                                return;
                            }
                            if (!ConnectionService.isVpnDisabled()) {
                                getLogTag();
                                decodeMessage(166, '\uc584', 17).intern();
                                ConnectLevel disconnectedLevel = ConnectLevel.DISCONNECTED;
                                mgr.setTunnelState(disconnectedLevel);
                                EventSender.show(
                                        getCurrentActivity(),
                                        EventSender.Target.NOTIFICATION,
                                        disconnectedLevel.getCode()
                                );
                                try {
                                    // With a valid cache, a disconnect is reported only when
                                    // checkConnection is false. Without a cache it is always
                                    // reported as VPN_DISCONNECTED.
                                    if (ConnectionService.hasValidCache()) {
                                        if (!ConnectionService.checkConnection()) {
                                            mgr.reportDisconnected(ErrorCode.VPN_DISCONNECTED_CACHED);
                                        }
                                    } else {
                                        mgr.reportDisconnected(ErrorCode.VPN_DISCONNECTED);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Nothing is pending, so the tunnel is just marked disconnected and no
                        // notice is shown.
                        mgr.setTunnelState(ConnectLevel.DISCONNECTED);
                    }
                }
            } else {
                // Falling edge from a level other than NOTCONNECTED to NOTCONNECTED. Nothing
                // happens here when checkConnection is true, and when reconnectFlag is set only a
                // message string is built.
                try {
                    if (!ConnectionService.checkConnection()) {
                        if (!mgr.reconnectFlag) {
                            if (checkAndStartVpn(VpnLifecycleCallbacks.this)) {
                                return;
                            }
                            getLogTag();
                            decodeMessage(133, '\0', 17).intern();
                            getLogTag();
                            decodeMessage(150, '\0', 16).intern();
                            mgr.resetPendingState();

                            // Mark connection state
                            ConnectLevel disconnectedLevel = ConnectLevel.DISCONNECTED;
                            mgr.setTunnelState(disconnectedLevel);

                            // Emit event if the app is in the foreground
                            if (mgr.getConnectionState() == ConnectionState.NOTIFICATION) {
                                if (getCurrentActivity() != null) {
                                    EventSender.show(
                                            getCurrentActivity(),
                                            EventSender.Target.NOTIFICATION,
                                            disconnectedLevel.getCode()
                                    );
                                }
                            } else if (mgr.getConnectionState() == ConnectionState.TOAST) {
                                if (getCurrentActivity() != null) {
                                    EventSender.show(
                                            getCurrentActivity(),
                                            EventSender.Target.TOAST,
                                            disconnectedLevel.getCode()
                                    );
                                }
                            } else if (mgr.getConnectionState() == ConnectionState.DIALOG) {
                                if (getCurrentActivity() != null) {
                                    EventSender.show(
                                            getCurrentActivity(),
                                            EventSender.Target.DIALOG,
                                            disconnectedLevel.getCode()
                                    );
                                }
                            }
                        } else {
                            getLogTag();
                            decodeMessage(99, '\0', 34).intern();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The tunnel check sees any DISCONNECTED set by the falling-edge branch above. So a
            // CONNECTED-to-NOTCONNECTED drop restarts the connect thread only when that branch
            // left the tunnel CONNECTED, for example because reconnectFlag was set or
            // checkConnection was true.
            if (getConnectionState() == LEVEL_CONNECTED
                    && level == LEVEL_NOTCONNECTED
                    && mgr.getTunnelState() == ConnectLevel.CONNECTED) {
                getLogTag();
                decodeMessage(183, '\0', 7).intern();
                if (!ConnectionService.isVpnDisabled()) {
                    mgr.startConnectThread(false);
                }
            }

            // Intermediate levels leave connectionState unchanged, so the next edge is measured
            // from the last settled level. UsageReporter gets true when the stored level was not
            // CONNECTED before this update.
            if (level == LEVEL_CONNECTED || level == LEVEL_NOTCONNECTED) {
                if (LEVEL_CONNECTED != getConnectionState()) {
                    UsageReporter.getInstance().updateState(true);
                } else {
                    UsageReporter.getInstance().updateState(false);
                }

                if (LEVEL_CONNECTED == level) {
                    StatsReporter.getInstance().setState(ConnectLevel.CONNECTED);
                }

                connectionState = level;
                mgr.isPending = false;
                Log.i(VpnMonitor.TAG, decodeMessage(190, '\u902b', 12).intern() + level);
            }
        }

        @Override
        public final void setConnectedVPN(final String msg) {
        }
    };
    public Handler handler;
    public final Runnable delayedStopRunnable;

    /**
     * Posted 200 ms after a pause and cancelled by the next resume, so it runs only when no
     * activity resumes within that window. It then reports the app start with networkReady set to
     * false.
     */
    public final class PostResumeTask implements Runnable {
        public Activity activity;

        public PostResumeTask(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            StatsReporter.getInstance().networkReady = false;
            StatsReporter.getInstance().onAppStart(this.activity);
        }
    }

    /**
     * Posted 2000 ms after a pause and cancelled by a resume. When it runs, it disables
     * StatsReporter and counts a pause through scheduleReconnect(false), which reposts the delayed
     * check.
     */
    public final class DelayedRefreshTask implements Runnable {
        public VpnLifecycleCallbacks parent = VpnLifecycleCallbacks.this;

        @Override
        public final void run() {
            StatsReporter.getInstance().setEnabled(false);
            parent.scheduleReconnect(false);
        }
    }

    public VpnLifecycleCallbacks() {
        handler = new Handler();
        // A DelayedCheckRunnable that clears pauseCount when it runs; scheduleReconnect posts it
        // 8000 ms ahead.
        this.delayedStopRunnable = new DelayedCheckRunnable();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Delegates to that instance's tryStartVpn; true means a connect intent was sent.
     */
    public static boolean checkAndStartVpn(VpnLifecycleCallbacks callbacks) {
        return callbacks.tryStartVpn();
    }

    public static String getLogTag() {
        return logTag;
    }

    public static boolean setVpnStarted(boolean turn) {
        vpnStarted = turn;
        return turn;
    }

    public static int resetPauseFlag() {
        pauseCount = 0;
        return 0;
    }

    public static Activity getForegroundActivity() {
        return currentActivity;
    }

    public static boolean setConnectInProgress(boolean turn) {
        connectInProgress = turn;
        return turn;
    }

    // Decodes an entry of encodedChars
    public static String decode(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }

    public static boolean setReconnectPending(boolean turn) {
        reconnectPending = turn;
        return turn;
    }

    /**
     * Only the third increment records a time, and later increments keep it. So the ten-minute
     * reset in onActivityResumed counts from the third retry.
     */
    public static void recordRetry() {
        if (++retryCount == 3) {
            lastRetryTime = System.currentTimeMillis();
        }
    }

    public static ConnectionStatus getConnectionState() {
        return connectionState;
    }

    /**
     * Each call counts one pause. With reconnect true and at least 8 counted, the counter is
     * cleared, a one-time report is produced, and the method returns without touching the handler.
     * Otherwise the delayed check is reposted 8000 ms ahead, replacing any earlier post, so
     * pauseCount goes back to 0 only after 8 s with no further call.
     */
    public final void scheduleReconnect(boolean reconnect) {
        pauseCount++;
        decode('\u9f02', 252, 17).intern();
        decode('\u0958', 269, 21).intern();
        StatsReporter.getInstance();
        if (reconnect && pauseCount >= 8) {
            pauseCount = 0;
            StatsReporter reporter = StatsReporter.getInstance();
            // Once reportShown is set, later threshold hits only clear the counter.
            if (!reporter.reportShown) {
                reporter.reportShown = true;
                EventSender.createToast(StatsReporter.decodeText(40, 648, '\u3c40').intern() + SdkInfo.version
                        + StatsReporter.decodeText(1, 688, '\0').intern()).show();
                JSONObject report = StatsReporter.buildReport();
                try {
                    Logger.logJson(Logger.getEvent(Logger.Event.REPORT), report);
                } catch (Exception e) {
                    decode('\0', 290, 12).intern();
                }
            }
            return;
        }

        if (handler != null) {
            handler.removeCallbacks(delayedStopRunnable);
            handler.postDelayed(delayedStopRunnable, 8000);
        }
    }

    /**
     * Sends a connect intent only when no attempt is pending, fewer than getRetryCount attempts
     * have been made, a config is held and checkConnection is false. Each send increments
     * retryAttempts. Any failed condition or caught exception gives false.
     */
    private boolean tryStartVpn() {

        VpnManager vpnManager = VpnManager.getInstance();
        VpnManager.decodeString(16, 0, '\u6f2a').intern();
        // Only start when no connection attempt is pending
        if (!vpnManager.isPending) {
            if (retryAttempts < vpnManager.getRetryCount()) {
                if (ConfigHolder.instance.get() != null) {
                    try {
                        if (ConnectionService.checkConnection()) {
                            decode('\0', 220, 32).intern();
                        } else {
                            retryAttempts++;
                            decode('\0', 203, 17).intern();
                            Intent i = SmiVPNHandler.createConnectIntent(currentActivity);
                            SmiVPNHandler.startServiceCompat(currentActivity, i);
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        currentActivity = null;
        VpnStatus.removeStateListener(this.vpnStateCallback);
        VpnStatus.removeLogListener(this.logListener);
        // Any earlier task is removed before a new one is posted, so at most one post-resume task
        // and one refresh task are queued at a time.
        if (null != this.pendingTask) {
            this.pauseHandler.removeCallbacks(this.pendingTask);
        }
        this.pendingTask = new PostResumeTask(activity);
        this.pauseHandler.postDelayed(this.pendingTask, 200);

        if (null != this.refreshTask) {
            this.uiHandler.removeCallbacks(this.refreshTask);
        }
        this.refreshTask = new DelayedRefreshTask();
        this.uiHandler.postDelayed(this.refreshTask, 2000);

        // When isBackgroundVpnEnabled returns true, the VPN service is stopped on every pause.
        // isRunning is cleared either way.
        if (ConnectionService.isBackgroundVpnEnabled()) {
            VpnManager.getInstance().stopVpnService(true);
        }
        VpnManager.isRunning = false;
    }

    @Override
    public final void onActivityResumed(final Activity activity)
    {
        currentActivity = activity;
        VpnStatus.addStateListener(this.vpnStateCallback);
        VpnStatus.addLogListener(this.logListener);

        // A pending permission request takes priority. It is consumed once and opens
        // VpnPermissionActivity in a new task, and the connect logic below is skipped.
        if (pendingVpnPermission) {
            pendingVpnPermission = false;
            Intent intent = new Intent(activity, VpnPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else if (!StatsReporter.getInstance().isEnabled()) {

            // Example: a stamp taken 700000 ms ago gives an elapsed time of 700000, which is more
            // than 600000, so both retry counters start over.
            if (lastRetryTime > 0) {
                long elapsed = System.currentTimeMillis() - lastRetryTime;
                if (elapsed > 600000) {
                    retryCount = 0;
                    lastRetryTime = 0;
                }
            }

            // The labeled block lets a live connection skip the rest with break. An exception from
            // checkConnection falls through to the VPN checks.
            checkVpn:
            if (!VpnManager.isRunning) {
                decode('\0', 19, 14).intern();
                try {
                    if (ConnectionService.checkConnection()) {
                        decode('\0', 33, 23).intern();
                        break checkVpn;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (VpnStatus.isVPNActive()) {
                    decode('\0', 173, 30).intern();
                } else {
                    VpnManager vpnManager = VpnManager.getInstance();
                    // A busy manager or a disabled VPN only logs; otherwise a connect thread is
                    // started.
                    if (!vpnManager.isBusy()) {
                        Log.i(logTag, decode('\ua0bc', 56, 44).intern());
                        if (ConnectionService.isVpnDisabled()) {
                            Log.i(logTag, decode('\0', 100, 33).intern());
                        } else {
                            vpnManager.startConnectThread(false);
                        }
                    } else {
                        Log.i(logTag, decode('\0', 133, 40).intern());
                    }
                }
            }
        }

        // Runs on every resume, whichever branch ran above.
        StatsReporter.getInstance().networkReady = true;
        StatsReporter.getInstance().onAppStart(activity);

        // Cancel delayed refresh if pending
        if (null != this.refreshTask) {
            this.uiHandler.removeCallbacks(this.refreshTask);
        }

        // Cancel pending post-resume task if scheduled
        if (null != pendingTask) {
            this.pauseHandler.removeCallbacks(this.pendingTask);
        }

        SdkContext.setContext(activity);

        // The first resume after StatsReporter was disabled enables it again and counts a pause
        // with reconnect true. This triggers the report once eight pauses are counted.
        if (!StatsReporter.getInstance().isEnabled()) {
            StatsReporter.getInstance().setEnabled(true);
            scheduleReconnect(true);
        }
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity,
                                                  final Bundle outState) {
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
    }
}
