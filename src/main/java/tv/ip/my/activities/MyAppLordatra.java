package tv.ip.my.activities;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import de.blinkt.openvpn.core.OpenVPNStatusService;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.sync.SessionSecret;
import app.sync.Preferences;
import app.telemetry.ConnectLevel;
import app.telemetry.ConnectionInfo;
import app.telemetry.StatsReporter;
import app.telemetry.StatusListener;
import app.telemetry.VpnMonitor;
import app.report.upload.ConnectionConfig;
import app.report.upload.ConnectionState;
import app.report.upload.VpnManager;
import app.telemetry.NetworkUtil;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import app.security.cipher.Secrets;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import app.telemetry.DelayedStateTask;
import app.controller.MyIPTVController;
import app.controller.RemoteConfig;
import app.controller.AppController;
import app.data.ChatDatabase;
import app.data.Session;
import app.util.Logger;
import app.telemetry.NetworkType;
import app.base.core.common.NotificationHelper;

import tv.ip.conectaai.R;
import tv.ip.my.util.AppImageView;

/**
 * Application class for two processes: the main one and the one whose name ends in "openvpn".
 * Image, chat and controller setup runs only in the main process. VPN manager setup, service
 * binding and notification channels run in both.
 */
public class MyAppLordatra extends MultiDexApplication implements StatusListener, RemoteConfig {

    public boolean enabled = false;

    public String processName = "";
    public int pid = 0;

    /**
     * Arms a single 15 s timeout. A call while the timer is armed does nothing, so the start time
     * stays at the first call. The timer is cleared by a state change within 15 s or by
     * timeoutRunnable.
     */
    public void startTimeout() {
        if (timerRunning) {
            return;
        }
        timerRunning = true;
        timerStartMillis = System.currentTimeMillis();
        // mainHandler and timeoutRunnable are assigned at the end of onCreate, so this must not
        // run before onCreate has finished.
        mainHandler.postDelayed(timeoutRunnable, 15000L);
    }

    @Override
    public void onStateChanged(ConnectionInfo cinfo) {
        // Ignored while enabled is true or when no info is passed. Every accepted state change
        // clears sponsorActive, so the next startSponsor call runs the connection check again.
        if (!enabled && cinfo != null) {
            sponsorActive = false;
            String currentUuid = "";
            try {
                // The session secret is read only for the PlatformInfo level when it is not
                // CONNECTED. Any failure leaves the id empty.
                if (cinfo.getLevel() == ConnectLevel.PlatformInfo && ConnectLevel.CONNECTED != cinfo.level) {
                    currentUuid = SessionSecret.get();
                }
            } catch (Exception ex) {
            }
            final String receivedUuid = currentUuid;
            ConnectLevel lordatraLevel = cinfo.getLevel();
            // The level is handed on one second later through a fresh main-looper handler,
            // separately from the reporting below.
            new Handler(getMainLooper()).postDelayed(new DelayedStateTask(this, lordatraLevel, receivedUuid), 1000L);
            try {
                NetworkType networkType = NetworkUtil.getNetworkType(this);
                boolean consistent;
                // Ordinal 0 counts as consistent only on Wi-Fi and ordinal 1 only on mobile. Every
                // other level is reported as inconsistent, and reordering the ConnectLevel
                // constants changes this mapping.
                switch (lordatraLevel.ordinal()) {
                    case 0:
                        consistent = networkType.equals(NetworkType.WIFI);
                        break;
                    case 1:
                        consistent = networkType.equals(NetworkType.MOBILE);
                        break;
                    default:
                        consistent = false;
                }
                NotificationHelper notificationHelper = AppController.instance.getNotificationHelper();
                String lordatraState = lordatraLevel.name();
                String networkState = networkType.label;
                boolean vpnAccepted = isVpnAccepted();
                // Throws when the controller has no helper. The catch below then skips both the
                // event and the timer report.
                Objects.requireNonNull(notificationHelper);
                Bundle bundle = new Bundle();
                bundle.putString("lordatra_state", lordatraState);
                bundle.putString("network_state", networkState);
                bundle.putBoolean("consistent", consistent);
                bundle.putBoolean("accepted_vpn", vpnAccepted);
                notificationHelper.post(NotificationHelper.EventType.ON_LORDATRA_CHANGE, bundle);


                if (timerRunning) {
                    long timerMilis = System.currentTimeMillis() - timerStartMillis;
                    // A change after 15 s leaves the timer armed; the pending timeout runnable
                    // then reports TIMEOUT and clears it. Example: started at 1000 ms and changed
                    // at 9000 ms reports 8000 ms.
                    if (timerMilis <= 15000L) {
                        AppController.instance.getNotificationHelper().reportLordatra(lordatraLevel.name(), networkType.label, consistent, timerMilis, initialRequest);
                        timerRunning = false;
                        // Cancelling the pending timeout means one armed timer yields exactly one
                        // report.
                        mainHandler.removeCallbacks(timeoutRunnable);
                        initialRequest = false;
                        timerStartMillis = 0;
                        timerRunning = false;
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns the tunnel state name, or "SD_UNKNOWN" when reading it throws.
     */
    public String getLordatraState() {
        String state = "SD_UNKNOWN";
        try {
            state = VpnManager.getInstance().getTunnelState().name();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return state;
    }

    /**
     * False until onCreate has set the manager context. VpnService.prepare returns null only when
     * this app already holds VPN consent.
     */
    public boolean isVpnAccepted() {
        Context context = VpnManager.getInstance().context;
        if (context == null) {
            return false;
        }
        return (VpnService.prepare(context) == null);
    }

    public boolean isMainProcess = true;

    @Override
    public void onCreate() {
        // Installed before super.onCreate so classes in secondary dex files can load during the
        // rest of startup.
        MultiDex.install(this);

        super.onCreate();




        // Finds this process's name by matching its pid. On failure processName stays "" and the
        // process is treated as the main one.
        try {
            pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The VPN process skips the image, chat and controller singletons below.
        if(processName.endsWith("openvpn")){
            isMainProcess = false;
        }




        if(isMainProcess) {
            // Shared HTTP client with disk cache, then the Picasso singleton on top of it
            LruCache previousCache = AppImageView.memoryCache;
            Logger.log("AppImageView", "initialize");
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.SECONDS;
            builder.connectTimeout(30L, unit);
            builder.readTimeout(30L, unit);
            builder.writeTimeout(30L, unit);
            // Image responses get a 100 MB disk cache (104857600 = 100 × 1024 × 1024 bytes) under
            // the app cache dir, also published as AppImageView.diskCache.
            builder.cache(AppImageView.diskCache = new Cache(new File(getCacheDir(), "AppImageView-Cache"), 104857600L));
            AppImageView.httpClient = builder.build();
            Context applicationContext = getApplicationContext();
            LruCache memoryCache = new LruCache(this);
            AppImageView.memoryCache = memoryCache;
            OkHttp3Downloader downloader = new OkHttp3Downloader(AppImageView.httpClient);
            Picasso picasso = new Picasso.Builder(applicationContext).downloader(downloader).memoryCache(memoryCache).build();
            // Only one Picasso singleton is allowed per process. If one already exists, startup
            // throws instead of replacing it.
            Picasso.setSingletonInstance(picasso);
            if (Session.instance == null) Session.instance = new Session(this);

            ChatDatabase.init(this);

            Log.d("DESTROYLOG", "MyIPTVController createInstance pid: " + android.os.Process.myPid());

            // The controller is created once per process, but initialize() runs on every onCreate.
            if (AppController.instance == null) {
                Log.d("DESTROYLOG", "MyIPTVController createInstance pid: " + android.os.Process.myPid() + " instance == null ");
                AppController.instance = new MyIPTVController(this, this);
            }
            AppController.instance.initialize();
        }
        
        sponsorStarted = false;
        sponsorActive = false;
        
        
        ConnectionState mode = ConnectionState.DEFAULT;
        VpnManager vpnManager = VpnManager.getInstance();
        // The shared VpnManager fields are set before the status service is bound and the
        // lifecycle callbacks are registered.
        vpnManager.retryCount = 10;
        vpnManager.context = getApplicationContext();
        StatsReporter stats = StatsReporter.getInstance();
        stats.attachContext(vpnManager.context);
        VpnManager.decodeString(32, 212, '\u7b1e').intern();
        Preferences.putBoolean(VpnManager.decodeString(25, 244, '\ua6ff').intern(), false);
        byte[] encodedBytes = Secrets.BYTES;
        de.blinkt.openvpn.core.StatusListener statusListener = new de.blinkt.openvpn.core.StatusListener();
        Intent statusIntent = new Intent(this, OpenVPNStatusService.class);
        statusIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        statusListener.cacheDir = getCacheDir();
        // BIND_AUTO_CREATE starts OpenVPNStatusService if it is not already running.
        bindService(statusIntent, statusListener.connection, Context.BIND_AUTO_CREATE);

        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists keeps the user's settings for it, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String name = getString(R.string.channel_name_background);
            NotificationChannel mChannel = new NotificationChannel("openvpn_bg", name, NotificationManager.IMPORTANCE_NONE);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.DKGRAY);
            mNotificationManager.createNotificationChannel(mChannel);

            name = getString(R.string.channel_name_status);
            mChannel = new NotificationChannel("openvpn_newstat", name, NotificationManager.IMPORTANCE_NONE);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mNotificationManager.createNotificationChannel(mChannel);

            name = getString(R.string.channel_name_userreq);
            mChannel = new NotificationChannel("openvpn_userreq", name, NotificationManager.IMPORTANCE_NONE);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        vpnManager.busy = true;
        vpnManager.profileName = "YOUR_API_KEY";
        vpnManager.settings = ConnectionConfig.DEFAULT;
        vpnManager.connectionState = mode;
        if (mode != ConnectionState.DEFAULT) {
            VpnManager.decodeString(7, 72, '\0').intern();
            VpnManager.decodeString(6, 79, '\0').intern();
            VpnManager.readPidFileLine();

            StatsReporter.getInstance().markPaused();
        }
        if (vpnManager.context instanceof Application) {
            if (!VpnManager.readPidFileLine().contains("openvpn")) {
                ((Application) vpnManager.context).registerActivityLifecycleCallbacks(vpnManager.lifecycleCallbacks);
            }
        }
        // Created on the thread running onCreate, which is the main thread. startTimeout and the
        // timeout runnable both post through it.
        mainHandler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs 15 s after startTimeout unless a state change cancelled it. It reports
                // TIMEOUT as inconsistent, then clears the timer fields even if reporting threw.
                mainHandler.removeCallbacks(timeoutRunnable);
                try {
                    long timerMilis = System.currentTimeMillis() - timerStartMillis;
                    NetworkType networkType = NetworkUtil.getNetworkType(MyAppLordatra.this);
                    AppController.instance.getNotificationHelper().reportLordatra("TIMEOUT", networkType.label, false, timerMilis, initialRequest);
                } catch (Exception ignore) {
                }


                initialRequest = false;
                timerStartMillis = 0;
                timerRunning = false;
            }
        };
    }


    /**
     * firstStart limits arming the timeout to the first startSponsor call. sponsorStarted and
     * sponsorActive gate repeated connection checks.
     */
    public boolean firstStart = true, sponsorStarted = false, sponsorActive = false;

    /**
     * Clears enabled so state changes are processed again. Returns early while sponsorActive is
     * set, or when VPN consent is missing and a start was already attempted.
     */
    public void startSponsor() {
        enabled = false;
        if (sponsorActive)
            return;

        if (!isVpnAccepted()) {
            if (sponsorStarted)
                return;
        }

        try {
            // The flags are set only when the check does not throw, so after a failure the next
            // call tries again.
            VpnMonitor.checkConnection();
            sponsorStarted = true;
            sponsorActive = true;
        } catch (Exception ex) {
            Log.e("DATAMILOG", "startSponsor: " + ex.getMessage());
        }

        // The timeout is armed even if the check failed. initialRequest marks the first report.
        if (firstStart) {
            firstStart = false;
            initialRequest = true;
            startTimeout();
        }
    }

    public Handler mainHandler;
    public Runnable timeoutRunnable;
    public boolean initialRequest = false;
    public boolean timerRunning = false;
    public long timerStartMillis = 0;

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
