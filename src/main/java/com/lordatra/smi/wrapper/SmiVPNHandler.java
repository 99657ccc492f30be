/*
 * An IntentService that starts or stops an OpenVPN tunnel according to the action on each intent
 * it receives. It also has static helpers that build those intents and start the service in the
 * right way for the API level. A connect intent hands the profile from ConfigHolder to
 * OpenVPNService once ConnectionService reports ready. A disconnect intent binds to
 * OpenVPNService, whose ServiceConnection calls stopVPN and unbinds, while the worker thread polls
 * the shared connected flag. Most strings are built at run time by decodeString, which slices the
 * static encodedData table.
 */
package com.lordatra.smi.wrapper;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.blinkt.openvpn.core.OpenVPNService;

import app.sync.EventSender;
import app.sync.ConnectionService;
import app.telemetry.ConnectLevel;
import app.telemetry.VpnMonitor;
import app.telemetry.VpnLifecycleCallbacks;
import app.report.upload.VpnManager;
import app.telemetry.tunnel.config.ConfigHolder;

import app.security.cipher.CharScrambler;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.VpnStatus;

import tv.ip.conectaai.R;

public class SmiVPNHandler extends IntentService {

    /**
     * Created once in the constructor and passed to both bindService and unbindService, so each
     * unbind refers to the same binding that was made.
     */
    public ServiceConnection serviceConnection;
    /**
     * True from just before binding until the callback has stopped the VPN or the service
     * disconnects. The wait loop in onHandleIntent spins on it, and the main-thread callback
     * writes it, so use the synchronized accessors.
     */
    public boolean connected = false;

    public final synchronized boolean isConnected() {
        return connected;
    }

    public final synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    public SmiVPNHandler() {
        // The worker thread name given to IntentService is the first 13 chars of encodedData.
        super(decodeString(13, 0, '\0').intern());
        serviceConnection = new ServiceConnection() {
            // The first four chars of the scrambled data act as a rotating mask for the rest.
            public String decode(String encoded) {
                // The four leading chars of the scrambled array are the mask, and the returned
                // string skips them, so it is four chars shorter than the scrambled array.
                char[] chars = CharScrambler.scramble(-4085168963211081915L, encoded.toCharArray());
                for (int i = 4; i < chars.length; i++) {
                    // For i = 5, the char is XORed with mask char 1 and with the low 16 bits of
                    // the key times 1, because the char cast keeps only those bits.
                    chars[i] = (char) (chars[i] ^ chars[i % 4] ^ (i - 4) * -4085168963211081915L);
                }
                return new String(chars, 4, chars.length - 4);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                decode("\0\0\0\0").intern();
                decode("\0\0\0\0").intern();
                // asInterface gives null for a null binder; then nothing is stopped and the flag
                // stays true, so the worker waits out its full loop.
                IOpenVPNServiceInternal contextHolder = IOpenVPNServiceInternal.Stub.asInterface(service);
                if (contextHolder != null) {
                    setConnected(true);
                    try {
                        decode("\0\0\0\0").intern();
                        // Once stopVPN returns, the binding is dropped and the flag cleared, which
                        // releases the wait loop in onHandleIntent.
                        contextHolder.stopVPN(false);
                        Log.i(VpnMonitor.TAG, decode("\0\0\0\0").intern());
                        decode("\0\0\0\0").intern();
                        decode("\0\0\0\0").intern();
                        unbindService(serviceConnection);
                        setConnected(false);
                    } catch (RemoteException e) {
                        // A RemoteException skips the unbind and leaves connected true, so the
                        // wait loop runs to its limit and onDestroy then does the unbind.
                        VpnStatus.logException(e);
                    } catch (Exception e) {
                        // other failures are ignored
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                decode("\0\0\0\0").intern();
                decode("\0\0\0\0").intern();
                // Clearing the flag here also ends the wait loop if the bound service's process
                // dies.
                setConnected(false);
            }
        };
    }


    @Override
    public void onCreate() {
        Log.i(decodeString(18, 13, '\u74cc').intern(), decodeString(8, 31, '\ue927').intern());
        super.onCreate();
        // On O and later a service started with startForegroundService, as startServiceCompat
        // does, has to call startForeground soon after, so the channels and notification are set
        // up here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(decodeString(12, 353, '\0').intern());

                String name = getString(R.string.channel_name_background);
                NotificationChannel notificationChannel =
                        new NotificationChannel(decodeString(10, 39, '\u8779').intern(), name, NotificationManager.IMPORTANCE_MIN);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.DKGRAY);
                notificationManager.createNotificationChannel(notificationChannel);
                name = getString(R.string.channel_name_status);
                notificationChannel =
                        new NotificationChannel(decodeString(15, 365, '\u3678').intern(), name, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                // Channel setup failures are swallowed, but the notification below is still built
                // on the first channel's id.
                decodeString(19, 380, '\ub2cb').intern();
            }

            Notification notification = new Notification.Builder(this, decodeString(10, 39, '\u8779').intern())
                .setContentTitle(decodeString(9, 49, '\0').intern())
                .setContentText(decodeString(15, 58, '\u767e').intern())
                .build();
            // 98781 is the notification id; the notification uses the minimum-importance channel
            // created first.
            startForeground(98781, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        decodeString(18, 13, '\u74cc').intern();
        decodeString(23, 330, '\u1e21').intern();
        isConnected();
        // Only a binding still marked connected is released, so one already unbound by the
        // callback is not unbound again.
        if (isConnected() && serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                // unbinding failures are ignored
            }
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.i(VpnMonitor.TAG, decodeString(14, 73, '\u96dd').intern());
        // A null intent or a null action ends handling without starting or stopping anything.
        if (intent == null) {
            decodeString(14, 87, '\u74d7').intern();
        } else {
            String action = intent.getAction();
            if (action == null) {
                decodeString(14, 101, '\ub9e9').intern();
            } else if (action.equals(decodeString(11, 115, '\0').intern())) {
                VpnManager.getInstance();
                // The tunnel starts only when ConnectionService reports ready; otherwise
                // VpnManager.startLogging runs instead.
                if (ConnectionService.isReady()) {
                    Log.i(VpnMonitor.TAG, decodeString(12, 132, '\0').intern());
                    VpnProfile configurationHolder = ConfigHolder.instance.get();
                    Intent contextHolder = new Intent(this, OpenVPNService.class);
                    // The profile from ConfigHolder travels to OpenVPNService as an extra under an
                    // empty key.
                    contextHolder.putExtra("", configurationHolder);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(contextHolder);
                    } else {
                        startService(contextHolder);
                    }

                } else {
                    Log.i(decodeString(18, 13, '\u74cc').intern(), decodeString(6, 126, '\uf8e2').intern());
                    VpnManager.startLogging();
                }
            } else if (action.equals(decodeString(10, 144, '\u80a1').intern())) {
                Log.i(VpnMonitor.TAG, decodeString(12, 154, '\u60bf').intern());
                // With an active tunnel the handler binds and waits; otherwise it only checks
                // state and may report status to the current activity.
                if (VpnStatus.isVPNActive()) {

                    Log.i(VpnMonitor.TAG, decodeString(18, 166, '\0').intern());
                    Intent intent2 = new Intent(this, OpenVPNService.class);
                    intent2.setAction(decodeString(31, 184, '\0').intern());
                    // set before binding: the connection callback on the main thread may clear it first
                    setConnected(true);
                    // When bindService returns false no callback will arrive, so the flag is
                    // cleared at once and the wait loop below ends immediately.
                    if (!bindService(intent2, serviceConnection, Context.BIND_AUTO_CREATE)) {
                        setConnected(false);
                    }
                    decodeString(18, 13, '\u74cc').intern();
                    decodeString(10, 215, '\uf681').intern();
                    isConnected();
                    // wait until the service connection has stopped the VPN, at most about 20 seconds
                    for (int i = 1; isConnected() && i < 1000; i++) {
                        try {
                            decodeString(9, 225, '\udee6').intern();
                            Thread.sleep(20);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    decodeString(18, 13, '\u74cc').intern();
                    decodeString(33, 234, '\u02ea').intern();
                    // With no active tunnel and a LEVEL_NOTCONNECTED state, a true result from
                    // checkConnection returns early. An exception there is printed and handled
                    // like false.
                    if (VpnLifecycleCallbacks.connectionState == ConnectionStatus.LEVEL_NOTCONNECTED) {
                        try {
                            if(ConnectionService.checkConnection()) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A STATUS event goes out only when the pending state is PlatformInfo and
                        // an activity is current.
                        if (VpnManager.getInstance().getPendingState() == ConnectLevel.PlatformInfo) {
                            VpnLifecycleCallbacks.decode('\0', 0, 19).intern();
                            Activity currentActivity = VpnLifecycleCallbacks.currentActivity;
                            if (currentActivity != null) {
                                EventSender.send(currentActivity, EventSender.Kind.STATUS, ConnectLevel.StatusInfo.describe());
                            }

                        }

                    }
                }
            }
        }
    }

    /**
     * Explicit intent for this service carrying the disconnect action that onHandleIntent matches.
     */
    public static Intent createDisconnectIntent(Context context) {
        decodeString(18, 13, '\u74cc').intern();
        decodeString(20, 288, '\0').intern();
        Intent intent = new Intent(context, SmiVPNHandler.class);
        intent.setAction(decodeString(10, 144, '\u80a1').intern());
        return intent;
    }

    /**
     * On O and later the service is started in the foreground, which matches the startForeground
     * call in onCreate.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        decodeString(18, 13, '\u74cc').intern();
        decodeString(22, 308, '\0').intern();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }


    /**
     * Explicit intent for this service carrying the connect action that onHandleIntent matches.
     */
    public static Intent createConnectIntent(Context context) {
        decodeString(18, 13, '\u74cc').intern();
        decodeString(21, 267, '\0').intern();
        Intent intent = new Intent(context, SmiVPNHandler.class);
        intent.setAction(decodeString(11, 115, '\0').intern());
        return intent;
    }



    /**
     * Every decodeString call slices this table by start index and size. The last slices, 365 plus
     * 15 and 380 plus 19, end exactly at 399.
     */
    public static char[] encodedData = new char[399];

public static int counter;
public static int nextIndex = 1;
/**
 * Multiplied by a char's index, its low 16 bits form the mask for that position.
 */
private static final long encodingKey = -5203473949805657901L;

// Decodes size chars of encodedData from startIndex, masked by the char index and encodeKey.
public static String decodeString(int size, int startIndex, char encodeKey) {
    counter = (nextIndex + 101) % 128;
    // The result has exactly size chars, and a size of zero returns an empty string without
    // reading the table.
    char[] decodedData = new char[size];
    for (int index = 0 ; index < size;) {
        int step = nextIndex + 105;
        counter = step % 128;
        // With nextIndex at its initial 1, step is 106, which is even, so every char takes the XOR
        // branch and index advances by one. At index 0 the key product is zero, so that char is
        // the table char XORed only with encodeKey.
        if ((step % 2) != 0) {
            decodedData[index] = (char) (((SmiVPNHandler.encodedData[startIndex % index] - (encodingKey * index)) % encodeKey));
            index += 7;
        } else {
            // xor each char with its index times encodingKey and with encodeKey
            decodedData[index] = (char) (SmiVPNHandler.encodedData[startIndex + index] ^ (encodingKey * index) ^ encodeKey);

            index++;
        }


    }
    counter = (nextIndex + 125) % 128;
    // return the decrypted string
    return new String(decodedData);
}}
