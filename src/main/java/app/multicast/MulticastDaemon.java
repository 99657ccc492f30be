/*
 * Tells a peer at a neighbouring or configured address which services the app offers, by sending
 * text commands over a socket. registerMulticast records each service in multicastList. Once
 * appReady or multicastEnabled is set, it also queues an "app" command, once until answered, plus
 * a "multicast host port" command in pendingCommands, then schedules pendingCheck. pendingCheck
 * passes every pending command to startProbe, which chooses the target and runs a
 * SocketCommandTask. Replies remove their commands from the queue, set appOk, or mark matching
 * services acknowledged.
 */
package app.multicast;

import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import app.controller.AppController;
import app.data.ChatDatabase;
import app.util.Logger;
import app.util.NetworkAddress;

public class MulticastDaemon {

    public static String networkCidr;
    /**
     * Set by startProbe to the host it will contact, or to null when no neighbour is derived and
     * no peer is configured.
     */
    public static String targetAddress;

    public enum ServiceType { UNKNOWN, MEDIA, FTP, CONTROL };

    public static class MulticastInfo {
        public String host;
        public int port;
        public ServiceType type;
        public boolean acknowledged;

        public MulticastInfo(String host, int port, ServiceType type) {
            this.host = host;
            this.port = port;
            this.type = type;
            acknowledged = false;
        }

        /**
         * Entries match on host, port and type while acknowledged is ignored, so the contains
         * check in registerMulticast finds an existing entry whether or not it was acknowledged.
         */
        @Override
        public boolean equals(Object obj) {
            boolean same = false;
            if (obj instanceof MulticastInfo)
            same = this.host.equals(((MulticastInfo) obj).host) &&
                    this.port == ((MulticastInfo) obj).port &&
                    this.type.equals(((MulticastInfo) obj).type);
            Logger.debug("MulticastDaemon", "MulticastInfo: same: " + same);
            return same;
        }
    }

    /**
     * When true, startProbe derives a neighbour address for any prefix length, and
     * registerMulticast sends commands without waiting for appReady.
     */
    public static boolean multicastEnabled = false;

    /**
     * appReady is set by ToastResultListener when a reply contains its command text, and together
     * with multicastEnabled it lets registerMulticast send.
     */
    public static boolean appReady = false;
    /**
     * appOk is set once an app command is answered "ok"; appRequested marks an app command that is
     * queued but not yet answered.
     */
    public static boolean appOk = false;
    public static boolean appRequested = false;

    /**
     * Sends a snapshot of pendingCommands; each reply removes its own command, so commands that
     * get no reply stay queued and go out again the next time this runs.
     */
    public static final Runnable pendingCheck = new Runnable() {
        @Override
        public void run() {
            startProbe(new SocketCommandTask.ResultListener() {
                @Override
                public void onResult(String command, String result) {
                    pendingCommands.remove(command);
                    // An "ok" to the app command stops registerMulticast from queuing it again;
                    // any other reply lets the next registration queue it anew.
                    if (command.startsWith("app")) {
                        MulticastDaemon.appRequested = false;
                        if (result.equalsIgnoreCase("ok")) {
                            MulticastDaemon.appOk = true;
                        }
                    } else if (command.startsWith("multicast")) {
                        if (result.equalsIgnoreCase("ok")) {
                            MulticastInfo mInfo = null;
                            String[] commands = command.split(" ");
                            if ((commands.length >= 3) && (commands[0].equalsIgnoreCase("multicast"))) {
                                for (MulticastInfo info : multicastList) {
                                    // A port token that is not a number throws here, and that
                                    // entry is just skipped.
                                    try {
                                        if ((info.host.equalsIgnoreCase(commands[1])) &&
                                                (info.port == Integer.parseInt(commands[2]))) {
                                            mInfo = info;
                                            break;
                                        }
                                    } catch (Exception ex) {
                                        // Ignore
                                    }
                                }
                            }
                            if (mInfo != null)
                                mInfo.acknowledged = true;
                        }
                    }
                    if (AppController.debugLogging)
                        Toast.makeText(AppController.instance.application, command.concat(": ").concat(result), Toast.LENGTH_LONG).show();
                    Logger.debug("MulticastDaemon", command + ": " + result);
                }
            }, MulticastDaemon.pendingCommands.toArray(new String[0]));
        }
    };

    public static final List<MulticastInfo> multicastList = new ArrayList<MulticastInfo>();
    /**
     * A sorted, synchronized set, so a command queued twice before its reply is sent once, and the
     * commands go out in alphabetical order, which puts "app ..." ahead of "multicast ...".
     */
    public static final Set<String> pendingCommands = Collections.synchronizedSet(new TreeSet<String>());
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * pendingCheck runs on that thread.
     */
    public static final Handler handler = new Handler();

    public static void startProbe(SocketCommandTask.ResultListener listener, String ...commands) {
        String address = null;

        NetworkAddress ipInfo = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Takes the first IPv4 address of the first non-loopback interface that has one;
            // addresses containing ':' are IPv6 and are skipped.
            interfaces:
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback())
                    continue;
                List<InterfaceAddress> list = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : list) {
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    InetAddress inetAddress = interfaceAddress.getAddress();
                    short prefix = interfaceAddress.getNetworkPrefixLength();
                    if (inetAddress.getHostAddress().indexOf(':') >= 0)
                        continue;
                    ipInfo = new NetworkAddress(inetAddress.getHostAddress(),
                            (broadcast != null) ? broadcast.getHostAddress() : "", prefix);
                    break interfaces;
                }
            }
        } catch(Exception ex) {
            // Ignore
        }

        if (ipInfo != null) {
            networkCidr = String.format(Locale.ENGLISH,"%s/%d", ipInfo.address, ipInfo.prefixLength);
            if ((ipInfo.prefixLength == 30) || (multicastEnabled)) {
                String[] tokens = ipInfo.address.split("\\.");
                if (tokens.length == 4) {
                    // Target the address just below our own
                    int lastOctect = Short.parseShort(tokens[3]);
                    lastOctect--;
                    address = String.format(Locale.ENGLISH,"%s.%s.%s.%d", tokens[0], tokens[1], tokens[2], lastOctect);
                    targetAddress = address;
                }
            } else {
                targetAddress = address;
            }
        }

        // A peer named in the settings takes the place of the neighbouring address.
        String peerHost = ChatDatabase.getInstance().getString("multicast_peer_host_key");
        // When no port is stored, the task connects to port 9001.
        Integer peerPort = ChatDatabase.getInstance().getInt("multicast_peer_port_key");
        if (peerHost != null) {
            address = peerHost;
            targetAddress = address;
        }

        // Without a target, the listener gets the whole command array as one string, such as "[app
        // x 1, multicast h 5004]", with the result ERROR; that string starts with neither "app"
        // nor "multicast", so pendingCheck removes nothing from the queue.
        if (address == null) {
            if (listener != null)
                listener.onResult(Arrays.toString(commands), "ERROR");
            return;
        }

        SocketCommandTask task = new SocketCommandTask(listener, address, (peerPort != null) ? peerPort : 9001, commands);
        // Runs on the shared thread pool, so several probes can be in flight at once.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Adds the service to multicastList once, but queues its multicast command on every call made
     * while appReady or multicastEnabled is set; otherwise the service is only listed and nothing
     * is sent.
     */
    public static void registerMulticast(String host, int port, ServiceType type) {
        MulticastInfo mInfo = new MulticastInfo(host, port, type);
        if (!multicastList.contains(mInfo))
            multicastList.add(mInfo);
        if ((appReady) || (multicastEnabled)) {
            if ((!appOk) && (!appRequested)) {
                // Queue the app command only once until it is answered
                pendingCommands.add(String.format(Locale.ENGLISH, "app %s 1", AppId.get(true)));
                appRequested = true;
            }
            pendingCommands.add(String.format(Locale.ENGLISH, "multicast %s %d", host, port));
            // Removing before posting restarts the 500 ms delay, so registrations that follow each
            // other within that time lead to one pendingCheck run that sends them all.
            handler.removeCallbacks(pendingCheck);
            handler.postDelayed(pendingCheck, 500);
        }
    }

}
