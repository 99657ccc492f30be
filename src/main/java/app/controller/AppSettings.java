/*
 * Holds app-wide configuration, built from the Application and then filled from ChatDatabase. The
 * constructor sets the version string, tint filters and server selection options, then calls
 * loadSettings. loadSettings resets endpoints to defaults formatted from appNameId and overrides
 * them with stored values, choosing the source by server_type_key. Setters update a field and
 * write the same ChatDatabase key that loadSettings reads, so values survive a restart.
 * setIrmServerList stores a randomly picked host and port, which getSipServer, getSipPort and the
 * next loadSettings read back. Other methods derive answers from the fields: role and
 * limited-account checks, avatar URLs on AppController's banner base, and auto-download decisions
 * by network and media class.
 */
package app.controller;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import app.data.ChatDatabase;
import app.data.Session;
import app.chat.ChatMessage;
import app.util.Logger;
import app.util.ServerEvent;
import app.util.Tab;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyClassesListActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.VideoActivity2;
import tv.ip.permission.Permission;

/**
 * Fields are public and read or written directly by other code. Most of them are overwritten on
 * every loadSettings call, so a value set directly and not persisted is lost on the next reload.
 */
public class AppSettings
{
  public static final long HOUR_MILLIS = TimeUnit.MINUTES.toMillis(60);
  public static final long WEEK_MILLIS = TimeUnit.DAYS.toMillis(7);
  public static final long TEN_SECONDS_MILLIS = TimeUnit.SECONDS.toMillis(10);
  public static final long TEN_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(10);
  public static final long TWO_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(2);
  public static int DEFAULT_CHANNEL_LIMIT = 5;
  private static final long THIRTY_SECONDS_MILLIS = TimeUnit.SECONDS.toMillis(30);
  private static final long TWENTY_SECONDS_MILLIS = TimeUnit.SECONDS.toMillis(20);
  private static final long FIVE_SECONDS_MILLIS = TimeUnit.SECONDS.toMillis(5);

  public static int BASE_LEVEL = 1;
  public static int MAX_CONNECT_ATTEMPTS = 3;
  public static int MAX_RETRY_COUNT = 15;
  /**
   * Fallback port when ChatDatabase holds no stored port and when a server list entry has no
   * ":port" part.
   */
  public static int DEFAULT_SIP_PORT = 15000;
  /** Group messages are sent with no_confirm: members do not send delivery confirmations. */
  public static final boolean GROUPS_NO_CONFIRM = true;
  public String acsNick;
  public String staticUrl;
  public String masUrl;
  public String quizUrl;
  /**
   * roleName keeps the text given to setUserRole while role holds the matching enum; setUserRole
   * keeps the two in step.
   */
  public String roleName = "user";
  public Role role = Role.USER;
  public int priority = -1000;
  public boolean isTvTuner = false;
  public boolean boxEchoFix = false;
  public boolean hideCameraPreview = false;
  public boolean startOnBoot = false;
  /**
   * Both gains are replaced in loadSettings by the stored value, or by 80 when none is stored.
   */
  public int outGain = 80;
  public int micGain = 80;
  public boolean hasGlassPrivileges = false;
  public boolean optimizeForSat = false;
  public boolean hwDecoderAvc = false;
  public boolean hwDecoderHevc = false;
  public boolean hwEncoder = false;
  public boolean forceEncoder = false;
  public boolean camera2 = false;
  public boolean webchatEnabled = false;
  /**
   * Each auto-download array has four entries indexed by the media class that canAutoDownload
   * derives (0 to 3). loadSettings writes into these same arrays rather than replacing them, so
   * references handed out by getAutoDownloadFlags stay current.
   */
  public boolean[] autoDownloadChatWifi = {false, false, false, false};
  public boolean[] autoDownloadChatMobile = {false, false, false, false};
  public boolean[] autoDownloadChannelWifi = {false, false, false, false};
  public boolean[] autoDownloadChannelMobile = {false, false, false, false};
  public AudioInputType audioInputType = AudioInputType.OPENSL;

  public String cssServer;

  public String ppcsServer;

  public String roomServer;
  /**
   * Taken from Session when the object is built. A null profile makes isTvTuner false and
   * isDefaultAvatar true.
   */
  @Nullable
  public UserProfile session;
  public VideoCodec videoCodec = VideoCodec.H264;
  public String appNameId;
  public String appVersion;
  public String defaultServerHost;
  public String sipServer;
  public int sipPort;
  public long serverTimeDiff = 0;
  /**
   * Stays 0 when max_pkt_size_key is not stored.
   */
  public int maxPacketSize = 0;
  public boolean showNickLabels = false;
  public boolean livesCount2 = false;
  public int livesCount = 0;
  public double latitude = 0;
  public double longitude = 0;
  public long locationTime = 0;
  public String pushToken = "";
  public String snsPushToken = "";
  public Tab lastTab = Tab.CHANNELS;
  public @Nullable
  String lastCategory = null;

  public boolean disableChatAttachments = false;
  public boolean disableLeaveGroup = false;
  public boolean disableEditProfile = false;

  /**
   * A HashSet, so a repeated topic is kept once. loadSettings adds stored topics into it, while
   * setSnsTopics clears it first.
   */
  public Set<String> snsTopics = new HashSet<>();
  public @Nullable
  String webToken = null;
  public @Nullable
  String authToken = null;

  /**
   * Base URL for buildRoomUrl; when it is null that method returns null.
   */
  public @Nullable
  String tmsUrl = null;

  public String playlistService;
  public @Nullable
  String webViewUrl = null;
  /**
   * Null means not loaded yet. getWhiteListDomains then fills it from app resources, and
   * setWhiteListDomains replaces it or sets it back to null.
   */
  public List<String> whiteListDomains = null;

  public int chatBufferSize = 256;
  public int maxRecentMessages = 200;
  /**
   * Keeps -1 unless message_per_day_db_key is stored.
   */
  public int messagesPerDay = -1;
  public int maxMembers = 50;
  /**
   * The last index of this list is the option that, together with server_type_key 2, makes
   * getSipServer and getSipPort use AppController's custom host and port.
   */
  public ArrayList<String> selectionOptions = new ArrayList<>();

  // chat bubble tint filters for light and dark themes
  public PorterDuffColorFilter noticeLightFilter;
  public PorterDuffColorFilter receivedLightFilter;
  public PorterDuffColorFilter sentLightFilter;

  public PorterDuffColorFilter noticeDarkFilter;
  public PorterDuffColorFilter receivedDarkFilter;
  public PorterDuffColorFilter sentDarkFilter;
  /**
   * A synchronized list. setIrmServerList also holds its lock around the clear-and-refill and
   * around the random pick, so code locking the list never sees it half rebuilt.
   */
  public final List<String> irmServerList = Collections.synchronizedList(new ArrayList<>());
  /**
   * Both are written only by setIrmServerList: the index of the last random pick and how many
   * picks have been made.
   */
  public int lastServerIndex = 0;
  public int serverPickCount = 0;

  /**
   * appNameId must be assigned before loadSettings runs, because loadSettings formats it into
   * every default URL. An exception in the try block leaves later fields unset, for example the
   * tint filters stay null, but loadSettings still runs.
   */
  public AppSettings(Application application) {
    try {
      PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
      // With versionName "1.2" and versionCode 34 this gives "1.2+34-irmmobile".
      appVersion = pInfo.versionName + "+" + pInfo.versionCode + "-irmmobile";
      session = Session.instance.getProfile();

      appNameId = application.getString(R.string.app_name_id);
      playlistService = "playlistsrv";
      cssServer = "css";
      ppcsServer = "ppcs";
      roomServer = "room";

      String.format("iptv-mobile(%s/%s)-android/%s", appNameId, appVersion, android.os.Build.MODEL + "/" + Build.VERSION.RELEASE);
      maxRecentMessages = 200;
      messagesPerDay = -1;

      selectionOptions.add("Autom\u00e1tico");
      selectionOptions.add("Escolher manualmente");

      showNickLabels = false;

      // Each filter multiplies a bubble drawable by a theme color. getNoticeFilter,
      // getReceivedFilter and getSentFilter choose the light or dark set per call.
      noticeLightFilter = new PorterDuffColorFilter(AppController.getColor(application, R.color.chat_notice_bg_light_filter), PorterDuff.Mode.MULTIPLY);
      receivedLightFilter = new PorterDuffColorFilter(AppController.getColor(application, R.color.chat_received_bg_light_filter), PorterDuff.Mode.MULTIPLY);
      sentLightFilter = new PorterDuffColorFilter(AppController.getColor(application, R.color.chat_sent_bg_light_filter), PorterDuff.Mode.MULTIPLY);

      noticeDarkFilter = new PorterDuffColorFilter(AppController.getColor(application, R.color.chat_notice_bg_dark_filter), PorterDuff.Mode.MULTIPLY);
      receivedDarkFilter = new PorterDuffColorFilter(AppController.getColor(application, R.color.chat_received_bg_dark_filter), PorterDuff.Mode.MULTIPLY);
      sentDarkFilter = new PorterDuffColorFilter(AppController.getColor(application, R.color.chat_sent_bg_dark_filter), PorterDuff.Mode.MULTIPLY);

    } catch (Exception e) {
      e.printStackTrace();
    }

    loadSettings();
  }

  /**
   * The custom port wins only for the last selection index with server type 2. Otherwise the port
   * stored by setIrmServerList is used, then DEFAULT_SIP_PORT. Example: with two options, index 1
   * and type 2 give the custom port, while index 0 gives the stored port or 15000.
   */
  public int getSipPort(int index) {

    Long serverType = ChatDatabase.instance.getLong("server_type_key");
    if (index == selectionOptions.size() - 1 && serverType != null && serverType.intValue() == 2) {
      return AppController.instance.getCustomServerPort();
    }
    // The key text, "+" included, must match the key setIrmServerList writes and loadSettings
    // reads.
    Integer port = ChatDatabase.instance.getInt("sip_production_server+_port_key");
    if (port != null) {
      return port;
    }
    return DEFAULT_SIP_PORT;
  }

  /**
   * Same choice order as getSipPort. An empty stored host counts as missing, so when
   * setIrmServerList stored "" from an empty list, this returns defaultServerHost.
   */
  public String getSipServer(int index) {

    Long serverType = ChatDatabase.instance.getLong("server_type_key");
    if (index == selectionOptions.size() - 1 && serverType != null && serverType.intValue() == 2) {
      return AppController.instance.getCustomServerHost();
    }

    String server = ChatDatabase.instance.getString("sip_production_server_key");
    if (server != null && !server.isEmpty()) {
      return server;
    }

    return defaultServerHost;
  }

  public String getWebViewUrl() {
    if (webViewUrl != null) {
      return webViewUrl;
    }
    return "https://sites.portal.example/";
  }

  /**
   * The resource list is cached in the field and returned live. On failure a new empty list is
   * returned without caching it, so the next call tries the resources again.
   */
  public List<String> getWhiteListDomains() {
    if (whiteListDomains != null) {
      Logger.debug("WHITELISTLOG", "getWhiteListDomains whiteListDomains: " + whiteListDomains.toString());
      return whiteListDomains;
    }
    try {
      String[] whiteList = AppController.instance.application.getResources().getStringArray(R.array.webview_whitelist_hosts);
      whiteListDomains = Collections.synchronizedList(new ArrayList<>(Arrays.asList(whiteList)));
      Logger.info("WHITELISTLOG", "getWhiteListDomains appList: " + whiteListDomains.toString());
      return whiteListDomains;
    } catch (Exception e) {
      e.printStackTrace();
      Logger.info("WHITELISTLOG", "getWhiteListDomains empty list");
      return new ArrayList<>();
    }
  }

  /**
   * Starts by resetting endpoints and several fields to defaults, then overrides each from
   * ChatDatabase when a usable value is stored, so it can be called again to reload. The hardware
   * decoder, encoder and forceEncoder flags are not reset and keep their current value when
   * nothing is stored.
   */
  public final void loadSettings() {
    try {
      masUrl = String.format("https://%s-api.platform.example", appNameId);
      quizUrl = String.format("https://%s-api.platform.example", appNameId);
      defaultServerHost = String.format("%s-server.platform.example", appNameId);
      staticUrl = String.format("https://%s-static.platform.example", appNameId);
      acsNick = "acs";
      sipServer = defaultServerHost;
      sipPort = DEFAULT_SIP_PORT;
      livesCount2 = false;

      livesCount = 0;
      latitude = 0;
      longitude = 0;
      locationTime = 0;
      pushToken = "";
      snsPushToken = "";
      lastTab = Tab.CHANNELS;
      lastCategory = null;
      playlistService = "playlistsrv";
      cssServer = "css";
      ppcsServer = "ppcs";
      roomServer = "room";

      // This runs before the sip_production keys are read because setIrmServerList rewrites them
      // with a fresh random pick, which the reads below then see. A parse failure is ignored and
      // leaves the list as it was.
      String listBASE64String = ChatDatabase.getInstance().getString("GLOBAL_DB_IRM_SERVER_LIST_KEY");
      if (listBASE64String != null) {
        try {
          JSONArray jsonArray = new JSONArray(listBASE64String);
          setIrmServerList(jsonArray, false);
        } catch (Exception e) {
        }
      }

      String sipServerDB = ChatDatabase.getInstance().getString("sip_server");
      Integer irmServerPort = ChatDatabase.getInstance().getInt("irm_server_port_key");
      String masServerDB = ChatDatabase.getInstance().getString("mas_server");
      String quizServerDB = ChatDatabase.getInstance().getString("quiz_server");
      String contentServerDB = ChatDatabase.getInstance().getString("content_server_key");
      String cssServerDB = ChatDatabase.getInstance().getString("css_nick_key");
      String ppcsServerDB = ChatDatabase.getInstance().getString("ppcs_nick_key");
      String roomServerDB = ChatDatabase.getInstance().getString("GLOBAL_DB_ROOM_NICK_KEY_KEY");
      String acsServerDB = ChatDatabase.getInstance().getString("GLOBAL_DB_ACS_NICK_KEY");
      Long serverType = ChatDatabase.getInstance().getLong("server_type_key");
      String sipProductionServer = ChatDatabase.getInstance().getString("sip_production_server_key");
      Integer sipProductionPort = ChatDatabase.getInstance().getInt("sip_production_server+_port_key");

      // With server type null or 0, the host from the server list is preferred over sip_server and
      // the port from the list over irm_server_port_key. Any other type uses only sip_server and
      // irm_server_port_key. Example: type 1 with sip_server "h" gives sipServer "h" even when a
      // production host is stored.
      if (serverType == null || serverType.intValue() == 0) {
        if (sipProductionServer != null && !sipProductionServer.isEmpty()) {
          sipServer = sipProductionServer;
        } else if (sipServerDB != null && !sipServerDB.isEmpty()) {
          sipServer = sipServerDB;
        }
        if (sipProductionPort != null) {
          sipPort = sipProductionPort;
        } else if (irmServerPort != null) {
          sipPort = irmServerPort;
        }
      } else {
        if (sipServerDB != null && !sipServerDB.isEmpty()) {
          sipServer = sipServerDB;
        }
        if (irmServerPort != null) {
          sipPort = irmServerPort;
        }
      }

      // The stored mas server replaces masUrl only when the server type is set and non-zero, while
      // the quiz server below applies in every case. Spaces are removed, so " a b " becomes "ab".
      if (serverType != null && serverType.intValue() != 0) {
        if(masServerDB != null && !masServerDB.isEmpty()) {
          masUrl = masServerDB.replace(" ", "");
        }
      }

      if (quizServerDB != null && !quizServerDB.isEmpty()) {
        quizUrl = quizServerDB.replace(" ", "");
      }

      // Type null or 0 reads the production base URL key, other types read content_server_key. An
      // empty value keeps the default staticUrl.
      if (serverType == null || serverType.intValue() == 0) {
        String contentBaseUrl = ChatDatabase.getInstance().getString("content_production_base_url_key");
        if (contentBaseUrl != null && !contentBaseUrl.isEmpty()) {
          staticUrl = contentBaseUrl;
        }
      } else if (contentServerDB != null && !contentServerDB.isEmpty()) {
        staticUrl = contentServerDB;
      }

      if (cssServerDB != null && !cssServerDB.isEmpty()) {
        cssServer = cssServerDB;
      }
      if (ppcsServerDB != null && !ppcsServerDB.isEmpty()) {
        ppcsServer = ppcsServerDB;
      }
      if (roomServerDB != null && !roomServerDB.isEmpty()) {
        roomServer = roomServerDB;
      }
      if (acsServerDB != null && !acsServerDB.isEmpty()) {
        acsNick = acsServerDB;
      }

      // Each of these flags becomes false when its key is not stored.
      Boolean optimizeForSatDB = ChatDatabase.getInstance().getBoolean("optimize_for_sat_key");
      optimizeForSat = optimizeForSatDB != null ? optimizeForSatDB : false;

      Boolean boxEchoFixDB = ChatDatabase.getInstance().getBoolean("box_echo_fix");
      boxEchoFix = boxEchoFixDB != null ? boxEchoFixDB : false;

      Boolean hideCameraPreviewDB = ChatDatabase.getInstance().getBoolean("hide_camera_preview_key");
      hideCameraPreview = hideCameraPreviewDB != null ? hideCameraPreviewDB : false;

      Integer micGainVal = ChatDatabase.getInstance().getInt("default_mic_gain_key");
      micGain = micGainVal != null ? micGainVal : 80;

      Integer outGainVal = ChatDatabase.getInstance().getInt("default_out_gain_key");
      outGain = outGainVal != null ? outGainVal : 80;

      Boolean hasGlassPrivilegesDB = ChatDatabase.getInstance().getBoolean("has_glass_privileges_key");
      hasGlassPrivileges = hasGlassPrivilegesDB != null ? hasGlassPrivilegesDB : false;

      Boolean startOnBootDB = ChatDatabase.getInstance().getBoolean("start_on_boot_key");
      startOnBoot = startOnBootDB != null ? startOnBootDB  : false;

      // Only a stored value changes these flags, so after a reload they keep whatever value they
      // held before.
      Boolean hwDecoderAvcDB = ChatDatabase.getInstance().getBoolean("hw_decoder_avc_v3_key");
      if (hwDecoderAvcDB != null) {
        hwDecoderAvc = hwDecoderAvcDB;
      }
      Boolean hwDecoderHevcDB = ChatDatabase.getInstance().getBoolean("hw_decoder_hevc_v3_key");
      if (hwDecoderHevcDB != null) {
        hwDecoderHevc = hwDecoderHevcDB;
      }

      Boolean hwEncoderDB = ChatDatabase.getInstance().getBoolean("hw_encoder_v4_key");
      if (hwEncoderDB != null) {
        hwEncoder = hwEncoderDB;
      }

      Boolean forceEncoderDB = ChatDatabase.getInstance().getBoolean("force_encoder_key");
      if (forceEncoderDB != null) {
        forceEncoder = forceEncoderDB;
      }

      Boolean camera2DB = ChatDatabase.getInstance().getBoolean("camera_2_key");
      camera2 = camera2DB != null ? camera2DB : false;


      Long serverTsDiffDB = ChatDatabase.getInstance().getLong("server_ts_diff_key");
      serverTimeDiff = serverTsDiffDB != null ? serverTsDiffDB : 0;

      //maxPacketSize
      Integer maxPktSizeDB = ChatDatabase.getInstance().getInt("max_pkt_size_key");
      maxPacketSize = maxPktSizeDB != null ? maxPktSizeDB : 0;

      // A stored ordinal below the constant count picks that AudioInputType. Otherwise the choice
      // depends on useJavaAudioInput, which returns false, so it falls to OPENSL.
      Integer audioInputTypeDb = ChatDatabase.getInstance().getInt("audio_input_type_key");
      if (audioInputTypeDb != null && audioInputTypeDb < AudioInputType.values().length) {
        audioInputType = AudioInputType.values()[audioInputTypeDb];
      } else {
        if (useJavaAudioInput()) {
          audioInputType = AudioInputType.JAVA_AUDIO_INPUT;
        } else {
          audioInputType = AudioInputType.OPENSL;
        }
      }

      // The stored value is the ordinal written by setVideoCodec. Example: 1 gives H265, and 2 is
      // out of range and gives H264.
      Integer videoCodecDB = ChatDatabase.getInstance().getInt("hw_encoder_type_v2_key");
      if (videoCodecDB != null && videoCodecDB < VideoCodec.values().length) {
        videoCodec = VideoCodec.values()[videoCodecDB];
      } else {
        videoCodec = VideoCodec.H264;
      }

      Boolean webchatDB = ChatDatabase.getInstance().getBoolean("webchat_enabled_v2_key");
      webchatEnabled = webchatDB != null ? webchatDB : false;

      //auto_download_channel_wifi
      String autoDownloadChannelWifiDB = ChatDatabase.getInstance().getString("auto_download_channel_wifi_v3_key");
      if (autoDownloadChannelWifiDB != null) {
        String[] slitted = autoDownloadChannelWifiDB.split(" ");
        for (int i = 0; i < slitted.length; i++) {
          boolean value = false;
          try {
            value = Boolean.parseBoolean(slitted[i]);
          } catch (Exception e) {
          }
          autoDownloadChannelWifi[i] = value;
        }
      } else {
        autoDownloadChannelWifi[0] = true;
        autoDownloadChannelWifi[1] = true;
        autoDownloadChannelWifi[2] = false;
        autoDownloadChannelWifi[3] = false;
      }

      //auto_download_channel_mobile
      String autoDownloadChannelMobileDB = ChatDatabase.getInstance().getString("auto_download_channel_mobile_v2_key");
      if (autoDownloadChannelMobileDB != null) {
        String[] slitted = autoDownloadChannelMobileDB.split(" ");
        for (int i = 0; i < slitted.length; i++) {
          boolean value = false;
          try {
            value = Boolean.parseBoolean(slitted[i]);
          } catch (Exception e) {
          }
          autoDownloadChannelMobile[i] = value;
        }
      } else {
        autoDownloadChannelMobile[0] = false;
        autoDownloadChannelMobile[1] = false;
        autoDownloadChannelMobile[2] = false;
        autoDownloadChannelMobile[3] = false;
      }

      // When absent, only entry 1 is true, and the chat mobile flags below use the same default.
      String autoDownloadChatWifiDB = ChatDatabase.getInstance().getString("auto_download_chat_wifi_key");
      if (autoDownloadChatWifiDB != null) {
        String[] slitted = autoDownloadChatWifiDB.split(" ");
        for (int i = 0; i < slitted.length; i++) {
          boolean value = false;
          try {
            value = Boolean.parseBoolean(slitted[i]);
          } catch (Exception e) {
          }
          autoDownloadChatWifi[i] = value;

        }
      } else {
        autoDownloadChatWifi[0] = false;
        autoDownloadChatWifi[1] = true;
        autoDownloadChatWifi[2] = false;
        autoDownloadChatWifi[3] = false;
      }


      String autoDownloadChatMobileDB = ChatDatabase.getInstance().getString("auto_download_chat_mobile_key");
      if (autoDownloadChatMobileDB != null) {
        String[] slitted = autoDownloadChatMobileDB.split(" ");
        for (int i = 0; i < slitted.length; i++) {
          boolean value = false;
          try {
            value = Boolean.parseBoolean(slitted[i]);
          } catch (Exception e) {
          }
          autoDownloadChatMobile[i] = value;
        }
      } else {
        autoDownloadChatMobile[0] = false;
        autoDownloadChatMobile[1] = true;
        autoDownloadChatMobile[2] = false;
        autoDownloadChatMobile[3] = false;
      }

      //send_secure_message_only_key
      Boolean sendSecure = ChatDatabase.getInstance().getBoolean("send_secure_message_only_key");
      if (sendSecure != null) {
      }

      // Stays 0 when lives_key is not stored.
      Integer livesCountDB = ChatDatabase.getInstance().getInt("lives_key");
      if (livesCountDB != null) {
        Log.d("LIVESLOG", "GLOBAL_DB_LIVES_KEY: " + livesCountDB);
        livesCount = livesCountDB;
      }

      // setLastLocation writes these three keys. Each field keeps its reset value of 0 when its
      // key is absent.
      Long locationTimeDb = ChatDatabase.getInstance().getLong("last_location_time_key");
      if (locationTimeDb != null) {
        locationTime = locationTimeDb;
      }
      Double latitudeDb = ChatDatabase.getInstance().getDouble("last_location_latitude_key");
      if (latitudeDb != null) {
        latitude = latitudeDb;
      }
      Double longitudeDb = ChatDatabase.getInstance().getDouble("last_location_longitude_key");
      if (longitudeDb != null) {
        longitude = longitudeDb;
      }
      // Empty strings remain when no token is stored.
      String pushTokenDb = ChatDatabase.getInstance().getString("push_token_key");
      if (pushTokenDb != null) {
        pushToken = pushTokenDb;
      }
      String snsPushTokenDb = ChatDatabase.getInstance().getString("sns_push_token_key");
      if (snsPushTokenDb != null) {
        snsPushToken = snsPushTokenDb;
      }
      // Converts the stored value with Tab.fromValue and falls back to CHANNELS when nothing is
      // stored.
      Integer lastTabOrdinal = ChatDatabase.getInstance().getInt("last_tab_key");
      if (lastTabOrdinal != null) {
        lastTab = Tab.fromValue(lastTabOrdinal);
      } else {
        lastTab = Tab.CHANNELS;
      }
      lastCategory = ChatDatabase.getInstance().getString("last_category_key");

      // These three restrictions default to true when not stored. disableEditProfile being true
      // makes isLimited true.
      Boolean disableChatAttachmentsDb = ChatDatabase.getInstance().getBoolean("GLOBAL_DB_DISABLE_SEND_CHAT_ATTACHMENTS_KEY");
      disableChatAttachments = disableChatAttachmentsDb != null ? disableChatAttachmentsDb : true;

      Boolean disableLeaveGroupDb = ChatDatabase.getInstance().getBoolean("GLOBAL_DB_DISABLE_LEAVE_GROUP_KEY");
      disableLeaveGroup = disableLeaveGroupDb != null ? disableLeaveGroupDb : true;

      Boolean disableEditProfileDB = ChatDatabase.getInstance().getBoolean("GLOBAL_DB_DISABLE_EDIT_PROFILE_KEY");
      disableEditProfile = disableEditProfileDB != null ? disableEditProfileDB : true;

      // Each of these may stay null. buildRoomUrl returns null without tmsUrl, and getWebViewUrl
      // falls back to its built-in URL.
      webToken = ChatDatabase.getInstance().getString("web_token_key");
      authToken = ChatDatabase.getInstance().getString("auth_token_key");
      tmsUrl = ChatDatabase.getInstance().getString("tms_url_key");
      webViewUrl = ChatDatabase.getInstance().getString("web_view_url_db_key");

      // persist is false because the JSON came from this same key. A parse error is logged and
      // leaves whiteListDomains unchanged.
      String whiteListEncoded = ChatDatabase.getInstance().getString("GLOBAL_DB_WHITE_LIST_DOMAINS_key");
      if (whiteListEncoded != null) {
        try {
          JSONArray jsonArray = new JSONArray(whiteListEncoded);
          setWhiteListDomains(jsonArray, false);
        } catch (Exception e) {
          Logger.error("WHITELISTLOG", "getWhitelitFromDb ", e);
        }
      }

      // messagesPerDay keeps its previous value when nothing is stored, while maxMembers falls
      // back to 50.
      Integer messagesPerDayDb = ChatDatabase.getInstance().getInt("message_per_day_db_key");
      if (messagesPerDayDb != null) {
        messagesPerDay = messagesPerDayDb;
      }
      Integer maxMembersDb = ChatDatabase.getInstance().getInt("max_group_members_key");
      maxMembers = maxMembersDb != null ? maxMembersDb : 50;

      String topics = ChatDatabase.getInstance().getString("sns_topics_key");
      if (topics != null) {
        try {
          JSONArray jsonArray = new JSONArray(topics);
          for (int i = 0; i < jsonArray.length(); i++) {
            snsTopics.add(jsonArray.getString(i));
          }
        } catch (Exception e) {
        }
      }

      // Written only when the key is absent, so the first load sets it to TRUE and later loads
      // keep any value stored since.
      if (ChatDatabase.getInstance().getBoolean("contacts_permission_denied_key") == null) {
        ChatDatabase.getInstance().setBoolean("contacts_permission_denied_key", Boolean.TRUE);
      }
      // Needs the session profile. Without one, the account is never treated as a tuner.
      isTvTuner = session != null && session.getDomain().equalsIgnoreCase("@tvtuner");

      // persist is false because the value came from the database. A missing role becomes "user".
      setUserRole(ChatDatabase.getInstance().getString("user_role"), false);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * An account is limited by the edit-profile restriction or the tuner domain. While limited, the
   * user avatar URL methods return "" and profiles cannot be opened.
   */
  public boolean isLimited() {
    return disableEditProfile || isTvTuner;
  }

  /** Avatars are shown as name initials when the account gets no avatar images. */
  public boolean useNameInitials() {
    return isLimited();
  }

  /** Profiles of other users can be opened unless the account is limited. */
  public boolean canOpenProfile() {
    return !isLimited();
  }

  /** The local user has no picture of their own. */
  public boolean isDefaultAvatar() {
    return session == null || session.picture == null || session.picture.isEmpty();
  }

  /**
   * A missing key means the sound is on; only a stored false turns it off.
   */
  public boolean isNotificationSoundEnabled() {
    Boolean enabled = ChatDatabase.instance.getBoolean("notification_sound_enabled_key");
    return enabled == null || enabled;
  }

  /** The notification sound chosen in the settings, else the system default. */
  public String getNotificationSoundUri(@Nullable String chat) {
    String uri = ChatDatabase.instance.getString("notification_sound_uri_key");
    return uri != null ? uri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
  }

  /**
   * Returns false, so loadSettings falls back to OPENSL when no audio input type is stored.
   */
  public boolean useJavaAudioInput() {
    return false;
  }

  public boolean isForceEncoder() {
    return forceEncoder;
  }

  public boolean isHwEncoder() {
    return hwEncoder;
  }

  /**
   * ADMIN, SUPPORT and ROOT count as staff, and USER does not.
   */
  public boolean isStaff() {
    switch (role) {
      case SUPPORT:
      case ROOT:
      case ADMIN:
        return true;
    }
    return false;
  }

  /**
   * Narrower than isStaff: ADMIN is left out.
   */
  public boolean isSupport() {
    switch (role) {
      case SUPPORT:
      case ROOT:
        return true;
    }
    return false;
  }

  public boolean isSnsTopic(String topic) {
    return snsTopics.contains(topic);
  }

  /**
   * True when the user chose the setting or when the account is a tuner.
   */
  public boolean shouldOptimizeForSat() {
    return optimizeForSat || isTvTuner;
  }

  /**
   * Any codec other than H264 sets the HEVC flag. The keys match the ones loadSettings reads back.
   */
  public void setHwDecoder(VideoCodec codec, boolean enabled) {
    if (codec == VideoCodec.H264) {
      hwDecoderAvc = enabled;
      ChatDatabase.instance.setBoolean("hw_decoder_avc_v3_key", enabled);
    } else {
      hwDecoderHevc = enabled;
      ChatDatabase.instance.setBoolean("hw_decoder_hevc_v3_key", enabled);
    }
  }

  /**
   * Turning the encoder off also turns camera2 off and stores false. Turning it on leaves camera2
   * as it was.
   */
  public void setHwEncoder(boolean enabled) {
    hwEncoder = enabled;
    ChatDatabase.instance.setBoolean("hw_encoder_v4_key", enabled);
    if (!enabled) {
      camera2 = false;
      ChatDatabase.instance.setBoolean("camera_2_key", Boolean.FALSE);
    }
  }

  public VideoCodec getVideoCodec() {
    return videoCodec;
  }

  /**
   * The ordinal is stored, so reordering VideoCodec constants would change what loadSettings
   * restores.
   */
  public void setVideoCodec(VideoCodec videoCodec) {
    this.videoCodec = videoCodec;
    ChatDatabase.instance.setInt("hw_encoder_type_v2_key", videoCodec.ordinal());
  }

  /**
   * Keeps trimmed, non-empty entries, stores the raw JSON only when persist is true, then picks
   * one entry at random. The picked host and port are always written to the sip_production keys,
   * but the sipServer and sipPort fields are not changed. Example: ["a:5060", " ", "b"] keeps
   * [a:5060, b]. Picking b stores host "b" and port 15000, and picking a:5060 stores "a" and 5060.
   */
  public void setIrmServerList(JSONArray serverList, boolean persist) {
    synchronized (irmServerList) {
      Log.d("IRMSERVERLISTLOG", "setIrmServerList: " + persist + " - " + serverList.toString());
      irmServerList.clear();
      for (int i = 0; i < serverList.length(); i++) {
        String server = serverList.optString(i, "");
        server = server.trim();
        if (!server.isEmpty()) {
          irmServerList.add(server);
        }
      }
    }
    if (persist) {
      ChatDatabase.instance.setString("GLOBAL_DB_IRM_SERVER_LIST_KEY", serverList.toString());
    }
    String randomServer = "";
    synchronized (irmServerList) {
      // With an empty list randomServer stays "", so host "" and DEFAULT_SIP_PORT are written, and
      // getSipServer then falls back to defaultServerHost.
      if (!irmServerList.isEmpty()) {
        int index = new Random().nextInt(irmServerList.size());
        lastServerIndex = index;
        serverPickCount++;
        randomServer = irmServerList.get(index);
      }
    }

    // A non-numeric port makes parseInt throw after the list has been replaced but before the keys
    // are written.
    String[] sipAddress = randomServer.split(":");
    String sipHost = sipAddress[0];
    int sipPort = AppSettings.DEFAULT_SIP_PORT;
    if (sipAddress.length > 1) {
      sipPort = Integer.parseInt(sipAddress[1]);
    }

    ChatDatabase.instance.setString("sip_production_server_key", sipHost);
    ChatDatabase.instance.setInt("sip_production_server+_port_key", sipPort);

    Log.d("IRMSERVERLISTLOG", "setIrmServerList: rnd: " + sipHost + ":" + sipPort);
  }

  /**
   * The time is taken when this is called, and all three values are persisted for loadSettings.
   */
  public void setLastLocation(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.locationTime = System.currentTimeMillis();

    ChatDatabase.instance.setLong("last_location_time_key", locationTime);
    ChatDatabase.instance.setDouble("last_location_longitude_key", this.longitude);
    ChatDatabase.instance.setDouble("last_location_latitude_key", this.latitude);
  }

  /**
   * Ignored unless a user is logged in; the field and the stored key change together.
   */
  public void setPushToken(@Nullable String token) {
    if(Session.instance.isLoggedIn()) {
      this.pushToken = token;
      ChatDatabase.instance.setString("push_token_key", token);
    }
  }

  public void setSnsPushToken(@Nullable String token) {
    if(Session.instance.isLoggedIn()) {
      this.snsPushToken = token;
      ChatDatabase.instance.setString("sns_push_token_key", token);
    }
  }

  /**
   * Replaces all topics and persists the given array as is.
   */
  public void setSnsTopics(JSONArray topics) {
    this.snsTopics.clear();
    for (int i = 0; i < topics.length(); ++i) {
      String topic = topics.optString(i);
      this.snsTopics.add(topic);
      Logger.debug("FIREBASELOG", "Topic: " + topic);
    }
    ChatDatabase.instance.setString("sns_topics_key", topics.toString());
  }

  /**
   * The match ignores case, but roleName keeps the original text. Example: "Admin" gives role
   * ADMIN with roleName "Admin", and "teacher" gives USER with roleName "teacher". getUserAgent
   * uses roleName.
   */
  public void setUserRole(String roleName, boolean persist) {
    Logger.debug("ROLELOG", "setUserRole: " + roleName + ", persist: " + persist);
    this.roleName = (roleName == null || roleName.isEmpty()) ? "user" : roleName;
    switch (this.roleName.toLowerCase()) {
      case "admin":
        role = Role.ADMIN;
        break;
      case "support":
        role = Role.SUPPORT;
        break;
      case "root":
        role = Role.ROOT;
        break;
      default:
        role = Role.USER;
        break;
    }
    if (persist) {
      Logger.debug("ROLELOG", "setUserRole saving in DB: " + this.roleName);
      ChatDatabase.instance.setString("user_role", this.roleName);
    }
  }

  /**
   * A non-null list builds a new synchronized list, skipping entries that getString rejects; a
   * list object handed out earlier is left as it was. Null clears the old list and sets the field
   * to null, so getWhiteListDomains reloads from resources. With persist, null also removes the
   * stored key.
   */
  public void setWhiteListDomains(JSONArray domainList, boolean persist) {
    if (domainList != null) {
      Logger.debug("WHITELISTLOG", "setWhiteListDomains: persist: " + persist + ", list: " + domainList.toString());
      if (persist) {
        ChatDatabase.instance.setString("GLOBAL_DB_WHITE_LIST_DOMAINS_key", domainList.toString());
      }
      whiteListDomains = Collections.synchronizedList(new ArrayList<>());
      for (int i = 0; i < domainList.length(); i++) {
        try {
          whiteListDomains.add(domainList.getString(i));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } else {
      Logger.info("WHITELISTLOG", "setWhiteListDomains: persist: " + persist + ", list: null");
      if (persist) {
        ChatDatabase.instance.removeKey("GLOBAL_DB_WHITE_LIST_DOMAINS_key");
      }
      if (whiteListDomains != null) {
        whiteListDomains.clear();
      }
      whiteListDomains = null;
    }
  }

  /**
   * Rewrites the whole set as a JSON array. The set has no fixed order, so stored order may differ
   * from insertion order.
   */
  public void addSnsTopic(String topic) {
    this.snsTopics.add(topic);
    JSONArray topics = new JSONArray();
    for (String string : this.snsTopics) {
      topics.put(string);
    }
    ChatDatabase.instance.setString("sns_topics_key", topics.toString());
  }

  /**
   * The dark filter is chosen when the application's current configuration is in night mode,
   * checked on every call.
   */
  public PorterDuffColorFilter getNoticeFilter() {
    if (isDarkMode(AppController.instance.application)) {
      return noticeDarkFilter;
    }
    return noticeLightFilter;
  }

  public PorterDuffColorFilter getReceivedFilter() {
    if (isDarkMode(AppController.instance.application)) {
      return receivedDarkFilter;
    }
    return receivedLightFilter;
  }

  public PorterDuffColorFilter getSentFilter() {
    if (isDarkMode(AppController.instance.application)) {
      return sentDarkFilter;
    }
    return sentLightFilter;
  }

  /**
   * Checks run in order: storage permission, then a channel message that asks for auto-download,
   * then the file category, then the network type. The category ordinal maps to a flag index: 13
   * always downloads, 1, 2, 3 and 5 map to indexes 0 to 3, and any other ordinal never downloads.
   * Example: a chat message with ordinal 2 on mobile data and default flags reads
   * autoDownloadChatMobile[1], which is true.
   */
  public boolean canAutoDownload(Context context, ChatMessage message) {
    boolean permStorage = Permission.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (!permStorage) {
      return false;
    }
    // check if download is enabled
    // AutoDownloadKind {CHAT_WIFI, CHAT_MOBILE, CHANNEL_WIFI, CHANNEL_MOBILE }
    boolean isChannel = message.isChannel;
    if (isChannel && message.shouldAutoDownload()) {
      return true;
    }

    // map the file category to the index of the auto download flags
    int mediaClass = -1;
    ServerEvent.FileCategory category = ServerEvent.FileCategory.fromValue(message.type);
    switch (category.ordinal()) {
      case 13:
        return true;

      case 1:
        mediaClass = 0;
        break;

      case 2:
        mediaClass = 1;
        break;
      case 3:
        mediaClass = 2;
        break;
      case 5:
        mediaClass = 3;
        break;
    }

    if (mediaClass < 0) { // discard other types
      return false;
    }

    // Wi-Fi and ethernet both count as Wi-Fi. If anything fails here, such as no active network,
    // isWifi stays false and the mobile flags apply.
    boolean isWifi = false;
    try {
      ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
      boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
      isWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
      boolean isEthernet = activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET;
      if (!isWifi && !isEthernet) {
        isWifi = false;
      } else {
        isWifi = true;
      }
    } catch (Exception e) {
    }

    try {
      if (!isWifi && isChannel) {
        return autoDownloadChannelMobile[mediaClass];
      } else if (!isWifi && !isChannel) {
        return autoDownloadChatMobile[mediaClass];
      } else if (isWifi && isChannel) {
        return autoDownloadChannelWifi[mediaClass];
      } else if (isWifi && !isChannel) {
        return autoDownloadChatWifi[mediaClass];
      } else {
        return false;
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Compares the current activity's canonical name with the two activity classes. If there is no
   * current activity, the exception is caught and the result is false.
   */
  public boolean isOnClassesOrVideo() {
    try {
      if (AppController.instance.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyClassesListActivity.class.getCanonicalName())) {
        return true;
      } else if (AppController.instance.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(VideoActivity2.class.getCanonicalName())) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Returns the live arrays, so writing into them changes the in-memory settings without
   * persisting them.
   */
  public boolean[] getAutoDownloadFlags(AutoDownloadKind flag) {
    switch (flag) {
      case CHAT_WIFI:
        return autoDownloadChatWifi;
      case CHAT_MOBILE:
        return autoDownloadChatMobile;
      case CHANNEL_WIFI:
        return autoDownloadChannelWifi;
      case CHANNEL_MOBILE:
        return autoDownloadChannelMobile;
    }
    return new boolean[]{false, false, false, false};
  }

  /**
   * Returns "" while the account is limited. Unlike the user avatar methods, the name is not
   * lowercased or stripped.
   */
  public String getAvatarUrl(String name) {
    if (isLimited()) {
      return "";
    }
    return String.format("%s/avatar/%s/full.jpeg", AppController.instance.resolveBannerUrl(true, false), name);
  }

  /**
   * The name is lowercased. A null name stays null and String.format writes it as "null".
   */
  public String getChannelAvatarUrl(String name) {
    name = (name != null ? name.toLowerCase() : name);
    return String.format("%s/avatars/channel/%s/full.jpeg", AppController.instance.resolveBannerUrl(true, false), name);
  }

  public String getChannelThumbUrl(String name) {
    name = (name != null ? name.toLowerCase() : name);
    return String.format("%s/avatars/channel/%s/thumb.jpeg", AppController.instance.resolveBannerUrl(true, false), name);
  }

  /**
   * getIdentifier returns 0 when the package has no such drawable.
   */
  public int getOffIconId(Context context) {
    return context.getResources().getIdentifier(context.getPackageName() + ":drawable/ic_turmas_off", null, null);
  }

  /**
   * Starts from R.string.classes, then uses a "classes" string found by name in the running
   * package when one exists. Any failure returns what has been found so far, possibly "".
   */
  public String getClassesLabel(Context context) {
    String txt = "";
    try {
      txt = context.getString(R.string.classes);
      int identifier = context.getResources().getIdentifier(context.getPackageName() + ":string/classes", null, null);
      if (identifier > 0) {
        txt = context.getString(identifier);
      }
    } catch (Exception e) {
    }
    return txt;
  }

  public int getCloudIconId(Context context) {
    return context.getResources().getIdentifier(context.getPackageName() + ":drawable/ic_cloud_24", null, null);
  }

  public String getFeaturedChannelUrl(String name) {
    name = (name != null ? name.toLowerCase() : name);
    return String.format("%s/featured/channel/%s/full.jpeg", AppController.instance.resolveBannerUrl(true, false), name);
  }

  public String getGroupAvatarUrl(String name) {
    return String.format("%s/avatars/group/%s/full.jpeg", AppController.instance.resolveBannerUrl(true, false), name);
  }

  public String getGroupThumbUrl(String name) {
    return String.format("%s/avatars/group/%s/thumb.jpeg", AppController.instance.resolveBannerUrl(true, false), name);
  }

  public int getLivesCount() {
    Log.d("LIVESLOG", "getLivesCount: " + livesCount);
    return livesCount;
  }

  /**
   * With appNameId "x", keyShort "abc" gives "room.x.abc" when isRoom reports true, else
   * "channel.x.abc". Null or empty input gives null.
   */
  public String buildChatKey(String keyShort) {
    String prefix;

    if ((keyShort == null) || keyShort.isEmpty()) {
      return null;
    }

    boolean isRoom = AppController.instance.isRoom(keyShort);
    prefix = isRoom ? "room" : "channel";

    return prefix
            .concat(".")
            .concat(appNameId)
            .concat(".")
            .concat(keyShort);
  }

  /**
   * Needs both tmsUrl and roomId, and adds auth_token only when one is present. Example: base
   * "base", token "t" and room "9" give "base?auth_token=t&room=9".
   */
  @Nullable
  public String buildRoomUrl(@Nullable String roomId) {
    String url = tmsUrl;
    if (url != null && authToken != null) {
      url = Uri.parse(url)
              .buildUpon()
              .appendQueryParameter("auth_token", authToken)
              .toString();
    }
    if (url != null && roomId != null) {
      url = Uri.parse(url)
              .buildUpon()
              .appendQueryParameter("room", roomId)
              .toString();
      return url;
    }
    return null;
  }

  /**
   * The whole string is lowercased. Characters other than letters, digits and dots in the OS
   * release become dots. The model first loses its spaces and then gets the same replacement.
   * Example: model "Pixel 7 (x)" becomes "pixel7.x.".
   */
  public String getUserAgent() {
    return String.format(
            Locale.ENGLISH,
            "iptv-android.%s.%d %s %s android.%s %s",
            "0.19.44", 635,
            appNameId,
            roleName,
            Build.VERSION.RELEASE.replaceAll("[^a-zA-Z0-9.]", "."),
            Build.MODEL != null ? Build.MODEL.replaceAll(" ", "").replaceAll("[^a-zA-Z0-9.]", ".") : ""
    ).toLowerCase();
  }

  /**
   * Lowercases before stripping, so "abc-Web" becomes "abc-web" and then "abc". Returns "" while
   * the account is limited.
   */
  public String getUserAvatarUrl(String name) {
    if (isLimited()) {
      return "";
    }
    name = (name != null ? AppSettings.stripClientSuffix(name.toLowerCase()) : name);
    return String.format("%s/avatars/user/%s/full.jpeg", AppController.instance.resolveBannerUrl(true, false), name);
  }

  public String getUserThumbUrl(String name) {
    if (isLimited()) {
      return "";
    }
    name = (name != null ? AppSettings.stripClientSuffix(name.toLowerCase()) : name);
    return String.format("%s/avatars/user/%s/thumb.jpeg", AppController.instance.resolveBannerUrl(true, false), name);
  }

  /**
   * Any failure reading the configuration counts as light mode.
   */
  public static boolean isDarkMode(@NonNull Context context) {
    try {
      int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
        return true;
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Strips the client suffix first. If the result ends with the third-party suffix from resources,
   * replace removes every occurrence of that text. A null name makes endsWith throw, the exception
   * is caught, and null is returned.
   */
  public static String stripNickSuffix(Context ctx, String name) {
    String stripName = AppSettings.stripClientSuffix(name);
    try {
      String thirdPartyId = ctx.getString(R.string.nick_third_part_suffix);
      if (stripName.endsWith(thirdPartyId)) {
        stripName = stripName.replace(thirdPartyId, "");
      }
    } catch (Exception e) {
    }
    return stripName;
  }

  /**
   * Removes at most one suffix, checking "-web" first. Example: "x-s" gives "x", and "x-web-s"
   * gives "x-web". Null and empty names come back unchanged.
   */
  public static String stripClientSuffix(@Nullable String clientName) {
    if (clientName != null && !clientName.isEmpty()) {
      if (clientName.endsWith("-web")) {
        return clientName.substring(0, clientName.length() - 4);
      }
      if (clientName.endsWith("-s") || clientName.endsWith("-b")) {
        return clientName.substring(0, clientName.length() - 2);
      }
    }
    return clientName;
  }

  /**
   * Matches a fixed set of ChatDatabase keys, most of which loadSettings reads. Any other key
   * gives false.
   */
  public static boolean isSettingKey(String key) {
    switch (key) {
      case "irm_server_port_key":
      case "server_type_key":
      case "sip_production_server_key":
      case "sip_production_server+_port_key":
      case "quiz_server":
      case "mas_server":
      case "css_nick_key":
      case "ppcs_nick_key":
      case "GLOBAL_DB_ACS_NICK_KEY":
      case "sip_server":
      case "content_server_key":
      case "optimize_for_sat_key":
      case "hw_decoder_avc_v3_key":
      case "hw_decoder_hevc_v3_key":
      case "hw_encoder_v4_key":
      case "content_production_base_url_key":
      case "camera_2_key":
      case "audio_input_type_key":
      case "max_pkt_size_key":
      case "force_debug_key":
      case "GLOBAL_DB_IRM_SERVER_LIST_KEY":
      case "hw_encoder_type_v2_key":
      case "start_on_boot_key":
        return true;
      default:
        return false;
    }
  }

  /**
   * Falls back to the class literal if looking the class up by name fails.
   */
  public static Class<?> getMainClass() {
    Class<?> mainClass = MyMainActivity.class;
    try {
      mainClass = Class.forName("tv.ip.my.activities.MyMainActivity");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    Log.d("AppSettings", "getMainClass: " + mainClass.getName());
    return mainClass;
  }

  /**
   * Each constant names one of the four auto-download arrays returned by getAutoDownloadFlags.
   */
  public enum AutoDownloadKind {
    CHAT_WIFI, CHAT_MOBILE, CHANNEL_WIFI, CHANNEL_MOBILE
  }

  public enum Role {
    USER, ADMIN, SUPPORT, ROOT
  }

  /**
   * Stored by ordinal under audio_input_type_key, so the constant order must stay fixed.
   */
  public enum AudioInputType {
    OPENSL,
    JAVA_AUDIO_INPUT
  }

  /**
   * Stored by ordinal under hw_encoder_type_v2_key. setHwDecoder treats any value other than H264
   * as HEVC.
   */
  public enum VideoCodec {
    H264,
    H265
  }
}
