/*
 * Runs one connect attempt off the main thread: it asks the stats reporter for a session, and when
 * the result is at PlatformInfo level with complete profile data it uploads the profile, then
 * either requests VPN permission through a permission activity or starts the VPN service. Any
 * other result, or incomplete profile data, is stored in VpnManager as the current session, sent
 * through EventSender and passed to the context when that context is a StatusListener.
 * ActivityLauncher carries the permission intent onto the UI thread. State moves through
 * VpnManager singleton fields and static flags rather than through return values.
 */
package app.report.upload;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.lordatra.smi.ui.VpnPermissionActivity;
import com.lordatra.smi.wrapper.SmiVPNHandler;

import app.core.text.codec.CharTables;
import app.sync.ConnectionService;
import app.sync.EventSender;
import app.sync.Preferences;
import app.telemetry.ConnectLevel;
import app.telemetry.ConnectionInfo;
import app.telemetry.ErrorCode;
import app.telemetry.StatsReporter;
import app.telemetry.StatusListener;
import app.telemetry.VpnLifecycleCallbacks;
import app.telemetry.tunnel.config.ConfigHolder;

import java.util.List;
import java.util.Objects;

/**
 * One instance handles one attempt; run() reads accountId, context and extras, and keeps the
 * session it obtained in result, which later steps read back through this field.
 */
public final class VpnConnectThread extends Thread {

    public Context context;
    public String accountId;
    public List<String> extras;
    /**
     * counter and phase are static, so every instance and every decodeString call on any thread
     * updates the same pair.
     */
    public static int counter;
    public static int phase;
    public ConnectionInfo result;
    /**
     * Filled once at class load with 533 chars; decodeString reads slices of it by offset, so
     * offset plus length must stay within 533 or indexing throws.
     */
    public static char decodeTable[];

    static {
        phase = 1;
        char[] data = new char[533];
        CharTables.decodeInto("", "ISO-8859-1", data, 0, 533);
        decodeTable = data;
    }

    /**
     * The tags argument is not stored; extras is set to null, so checkSession always receives null
     * for that parameter.
     */
    public VpnConnectThread(String id, Context c, List<String> tags) {
        decodeString(5, 0, (char) 47221).intern();
        context = c;
        accountId = id;
        extras = null;
    }

    /**
     * Builds each output char by XORing the table char at offset+index with the low 16 bits of
     * index times a fixed constant and with key; for index 0 the product is zero, so the first
     * char is table[offset] ^ key. A length of 0 returns an empty string without reading the
     * table.
     */
    public static String decodeString(int length, int offset, char key) {
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            int current = counter;
            phase = (current + 113) % 128;
            chars[index] = (char) (decodeTable[offset + index] ^ index * 4877637803857380886L ^ key);
            index++;
            phase = (current + 123) % 128;
        }
        return new String(chars);
    }

    @Override
    public final void run() {
        // No Runnable is passed to the Thread constructor, so Thread.run does nothing here.
        super.run();
        try {
            // checkSession runs synchronously on this thread and its result decides every branch
            // below; if it returns null, the getLevel call throws and the catch block swallows it.
            result = StatsReporter.getInstance().checkSession(accountId, context, extras);
            VpnManager manager = VpnManager.getInstance();
            // A busy manager is logged and its busy flag is cleared before the attempt continues.
            if (manager.isBusy()) {
                VpnManager.logInfo(decodeString(16, 5, (char) 9711).intern());
                // Shared step counters; a step of the wrong parity aborts the run.
                int step = VpnManager.stepCounter + 73;
                int last = VpnManager.lastStep = step % 128;
                manager.busy = false;
                int next = last + 121;
                VpnManager.stepCounter = next % 128;
                if (next % 2 == 0) {
                    throw null;
                }
            }
            // PlatformInfo is the only level that leads to the upload and the permission or
            // service path; every other level goes to the reporting block after this branch.
            if (result.getLevel() == ConnectLevel.PlatformInfo) {
                decodeString(16, 21, (char) 24500).intern();
                ConnectionInfo connectionInfo = this.result;
                Objects.requireNonNull(connectionInfo);
                int tick = ConnectionInfo.tick + 43;
                ConnectionInfo.lastTick = tick % 128;
                String packageName = connectionInfo.packageName;
                if (tick % 2 == 0) {
                    int trap = 94 / 0;
                }
                ConnectionInfo connectionInfo2 = this.result;
                Objects.requireNonNull(connectionInfo2);
                int baseTick = ConnectionInfo.tick;
                tick = baseTick + 117;
                ConnectionInfo.lastTick = tick % 128;
                if (tick % 2 == 0) {
                    throw null;
                }
                String profileId = connectionInfo2.profileId;
                ConnectionInfo.lastTick = (baseTick + 35) % 128;
                ConnectionInfo connectionInfo3 = this.result;
                Objects.requireNonNull(connectionInfo3);
                baseTick = ConnectionInfo.tick;
                tick = baseTick + 35;
                ConnectionInfo.lastTick = tick % 128;
                if (tick % 2 == 0) {
                    throw null;
                }
                String profileName = connectionInfo3.profileName;
                ConnectionInfo.lastTick = (baseTick + 113) % 128;
                ConnectionInfo connectionInfo4 = this.result;
                Objects.requireNonNull(connectionInfo4);
                tick = ConnectionInfo.lastTick + 67;
                ConnectionInfo.tick = tick % 128;
                int code = connectionInfo4.errorCode;
                if (tick % 2 != 0) {
                    int trap = 19 / 0;
                }
                String errorCode = String.valueOf(code);
                // errorCode comes from String.valueOf on an int, so it is never null or empty;
                // only the package name, profile id and profile name can send the attempt to the
                // failure branch.
                if (packageName != null && !packageName.isEmpty() && profileId != null && !profileId.isEmpty()
                        && profileName != null && !profileName.isEmpty() && errorCode != null && !errorCode.isEmpty()) {
                    // Status is set to NONE before storing, so the session VpnManager holds during
                    // upload and permission handling reads as not failed.
                    this.result.setStatus(ErrorCode.NONE);
                    VpnManager.getInstance().setSession(this.result);
                    int uploadState = ProfileThread.stateCounter;
                    Context uploadContext = this.context;
                    VpnManager currentManager = VpnManager.getInstance();
                    Objects.requireNonNull(currentManager);
                    int step = VpnManager.stepCounter;
                    int next = step + 101;
                    VpnManager.lastStep = next % 128;
                    if (next % 2 != 0) {
                        throw null;
                    }
                    ConnectionConfig settings = currentManager.settings;
                    step += 47;
                    VpnManager.lastStep = step % 128;
                    if (step % 2 != 0) {
                        int trap = 87 / 0;
                    }
                    // The uploader receives the current manager settings; calling run rather than
                    // start executes the upload on this thread, so it finishes before permission
                    // is checked.
                    ProfileThread uploader = new ProfileThread(uploadContext, packageName, profileId, profileName, errorCode, settings);
                    decodeString(34, 37, (char) 21437).intern();
                    uploader.run();
                    decodeString(34, 71, (char) 0).intern();
                    decodeString(18, 105, (char) 62232).intern();
                    // VpnService.prepare returns an intent when the user has not yet approved this
                    // app as a VPN, and null when approval already exists.
                    Intent connectIntent = VpnService.prepare(this.context);
                    decodeString(23, 123, (char) 19527).intern();
                    if (connectIntent != null) {
                        decodeString(33, 146, (char) 60190).intern();
                        Intent permissionIntent = new Intent(this.context, VpnPermissionActivity.class);
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // When the stored preference is set and VpnManager has no pending flag,
                        // the attempt stops without showing the permission screen.
                        boolean skipPermission = Preferences.getBoolean(decodeString(25, 179, (char) 0).intern(), false);
                        decodeString(27, 204, (char) 12986).intern();
                        decodeString(20, 231, (char) 20712).intern();
                        boolean pending = VpnManager.isPending;
                        // For example, skipPermission true with pending false returns here, while
                        // skipPermission true with pending true falls through to showing the
                        // activity.
                        if (skipPermission && !pending) {
                            decodeString(43, 251, (char) 44972).intern();
                            return;
                        }
                        VpnManager.getInstance().getLifecycleCallbacks();
                        // Launching needs a foreground activity that is not finishing;
                        // startActivity then runs through runOnUiThread on that activity.
                        if (VpnLifecycleCallbacks.getForegroundActivity() != null) {
                            VpnManager.getInstance().getLifecycleCallbacks();
                            if (!VpnLifecycleCallbacks.getForegroundActivity().isFinishing()) {
                                VpnManager.getInstance().getLifecycleCallbacks();
                                VpnLifecycleCallbacks.getForegroundActivity().runOnUiThread(new ActivityLauncher(permissionIntent));
                                return;
                            }
                        }
                        // With no usable foreground activity, nothing is launched and only the
                        // pendingVpnPermission flag is set.
                        VpnLifecycleCallbacks.pendingVpnPermission = true;
                        return;
                    }
                    decodeString(33, 294, (char) 64640).intern();
                    // Without a stored tunnel configuration the attempt ends here, with the
                    // session already stored as NONE.
                    if (ConfigHolder.instance.get() == null) {
                        return;
                    }
                    decodeString(11, 327, (char) 0).intern();
                    Intent serviceIntent = SmiVPNHandler.createConnectIntent(this.context);
                    decodeString(30, 338, (char) 48720).intern();
                    // When checkConnection returns true, the attempt ends without starting the
                    // service again.
                    if (ConnectionService.checkConnection()) {
                        decodeString(32, 368, (char) 0).intern();
                        return;
                    }
                    // When ConnectionService.isForegroundOnly() is true and the stats reporter is
                    // disabled, the service is not started.
                    if (ConnectionService.isForegroundOnly() && !StatsReporter.getInstance().isEnabled()) {
                        decodeString(28, 400, (char) 65045).intern();
                        return;
                    }
                    SmiVPNHandler.startServiceCompat(this.context, serviceIntent);
                    decodeString(38, 428, (char) 12365).intern();
                    return;
                } else {
                    // The failure path builds a fresh ConnectionInfo instead of reusing result, so
                    // VpnManager and the listener see DISCONNECTED with FAILED status whatever
                    // checkSession returned.
                    ConnectionInfo failedInfo = new ConnectionInfo();
                    ConnectLevel disconnected = ConnectLevel.DISCONNECTED;
                    failedInfo.setLevel(disconnected);
                    failedInfo.setStatus(ErrorCode.FAILED);
                    VpnManager.getInstance();
                    VpnManager.logWarning(decodeString(38, 466, (char) 0).intern());
                    EventSender.send(failedInfo);
                    VpnManager.getInstance().setSession(failedInfo);
                    VpnManager.getInstance().resetPendingState();
                    VpnManager.getInstance().setTunnelState(failedInfo.getLevel());
                    StatsReporter.getInstance().setState(disconnected);
                    // stopVpnService gets true here and false on the non-PlatformInfo path below.
                    VpnManager.getInstance().stopVpnService(true);
                    if (this.context instanceof StatusListener) {
                        ((StatusListener) this.context).onStateChanged(failedInfo);
                    }
                    return;
                }
            }
            // Any level other than CONNECTED marks the reporter disconnected and logs the result's
            // status after a fixed prefix.
            if (this.result.getLevel() != ConnectLevel.CONNECTED) {
                StatsReporter.getInstance().setState(ConnectLevel.DISCONNECTED);
                VpnManager.getInstance();
                VpnManager.logWarning(decodeString(9, 524, (char) 0).intern() + this.result.getStatus());
            } else {
                int step = phase + 57;
                counter = step % 128;
                String message;
                if (step % 2 != 0) {
                    StatsReporter.getInstance().setState(ConnectLevel.CONNECTED);
                    VpnManager.getInstance();
                    message = decodeString(111, 26497, (char) 0).intern();
                } else {
                    StatsReporter.getInstance().setState(ConnectLevel.CONNECTED);
                    VpnManager.getInstance();
                    message = decodeString(20, 504, (char) 0).intern();
                }
                VpnManager.logInfo(message);
                phase = (counter + 7) % 128;
            }
            // The steps run in the same order as on the failure path: the event is sent, the
            // session stored, the pending state cleared, the tunnel state set and the service
            // stopped, all before the listener is told.
            EventSender.send(this.result);
            VpnManager.getInstance().setSession(this.result);
            VpnManager.getInstance().resetPendingState();
            VpnManager.getInstance().setTunnelState(this.result.getLevel());
            VpnManager.getInstance().stopVpnService(false);
            // Only a context that implements StatusListener is notified; any other context is
            // skipped without notice.
            Context listener = this.context;
            if (!(listener instanceof StatusListener)) {
                return;
            }
            int notifyStep = counter + 123;
            phase = notifyStep % 128;
            if (notifyStep % 2 != 0) {
                ((StatusListener) listener).onStateChanged(this.result);
                return;
            }
            ((StatusListener) listener).onStateChanged(this.result);
            int trap = 40 / 0;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
