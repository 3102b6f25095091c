/*
 * Runs a VPN session backed by an external vpnc process. onStartCommand loads the connection
 * settings from the launch extras and shared preferences, extracts the vpnc binary for the
 * device's CPU and registers connectivity receivers. establishTunnel later reads vpnc's
 * configuration over a local socket, builds the Android tunnel and sends its descriptor back to
 * vpnc. Static fields such as vpnActive, serviceStarted, vpncPid, activeId and logBuffer hold
 * state shared with other classes and across service instances, and status changes reach the UI as
 * VPNC_CONNECTIVITY_CHANGE broadcasts told apart by an integer reason. stopVpn, disconnect and
 * onDestroy all end in killVpnc.
 */
package com.gmail.mjm4456.vpncilla;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

public class VpncService extends VpnService {
    static {
        // Loading the library in the static initializer binds every native method below before its
        // first use; if the library is missing, class loading fails.
        System.loadLibrary("vpncillasysutils");
    }

    /**
     * Hello() supplies the key that onStartCommand passes to SettingsCrypto.decrypt for stored
     * passwords, and CpuId() is searched for "86" when choosing the vpnc binary.
     */
    public static native String Hello();
    public static native String CpuId();
    /**
     * establishTunnel uses these in order: OpenSocket yields a descriptor or a negative value,
     * GetIfSocketFd is treated as failed at -1, and SendFd passes the tunnel descriptor back to
     * vpnc.
     */
    private static native int 	OpenSocket(String pathname);
    private static native int   SendFd(int fd);
    private static native int   GetIfSocketFd();
    public static native int    ChmodExecutable(String pathname);
    public static native int    killpid(int pid);
    public static native int    pskill(String pathname, int signal);

    /**
     * Kept static so that a later establishTunnel call can close a tunnel left over from an
     * earlier call before it builds a new one.
     */
    private static ParcelFileDescriptor vtunFd;
    static Context appContext;
    public static boolean sessionConnected = false;
    /**
     * These flags are volatile, so a write made on one thread is seen by reads on other threads
     * without locking.
     */
    public static volatile boolean serviceStarted = false;
    public static volatile boolean vpnActive = false;
    public static long connectedSince = 0;
    public static long activeId = -1; // id of the currently active vpn connection
    public static String sessionName = "";
    /**
     * These fields are filled once per session in onStartCommand, from the extras or the
     * preferences, and are then read by establishTunnel and isNetworkAllowed.
     */
    String xauthPassword, xauthUsername;
    String ipsecSecret;
    String ipsecGateway, ipsecId;
    String vpncFlags;
    String filesDirPath;
    String deadPeerDetection;
    private String forceDefaultRoute;
    boolean forceRekeyReconnect;
    boolean notifyFlag;
    String natMode;
    private String manualRoutes, manualDns;
    private String manualMtu;
    private String wifiBlacklist, wifiWhitelist;
    private boolean debugVpncScript;
    private boolean useLegacyVpnc;
    private boolean alternateNetmaskLen;
    private boolean allowMobile;
    private static String prefName;
    SharedPreferences prefs;
    public static StringBuffer logBuffer = new StringBuffer("");  // log output from VpncService and vpnc
    PowerManager.WakeLock wakeLock;
    boolean disconnectNotified;
    /**
     * 0 means the vpnc pid is not known yet, a positive value is the running vpnc's pid, and -1
     * marks vpnc as already killed. killVpnc uses this value to choose between killpid and a kill
     * by name.
     */
    static int vpncPid = 0;
    static String savedNetworkType="", savedExtraInfo="";
    public static Intent serviceIntent;

    Thread connectThread;

    /**
     * Both receivers are built with this service; they are registered in onStartCommand or
     * setSessionTimeout and unregistered in onCreate, onDestroy and the null-intent path.
     */
    BroadcastReceiver connectivityReceiver = new ConnectivityChangeReceiver(this);
    /**
     * setSessionTimeout creates the alarm's broadcast intent and registers alarmReceiver with this
     * same action, so the two always match.
     */
    final String alarmAction = "com.example.VpnCilla.alarm";
    private BroadcastReceiver alarmReceiver = new RekeyAlarmReceiver(this);
    AlarmManager alarmManager = null;
    PendingIntent alarmIntent = null;

    /**
     * Reads the pid field of the concrete Process class by reflection. Any failure, such as a
     * missing field or denied access, is logged and yields 0, which killVpnc treats as a pid that
     * is not known yet.
     */
    int getVpncPid(Process p) {
        int pid = 0;

        try {
            Field f = p.getClass().getDeclaredField("pid");
            f.setAccessible(true);
            pid = f.getInt(p);
        } catch (Throwable e) {
            log("fatal error: unable to lookup pid\n");
        }
        return pid;
    }

    /**
     * Clears vpnActive before killing vpnc. The service is stopped only when it was started and
     * both serviceIntent and appContext are set; otherwise only vpnc is killed.
     */
    public static void stopVpn() {
        vpnActive = false;
        killVpnc();
        if(serviceStarted && serviceIntent != null && appContext != null)
            appContext.stopService(serviceIntent);
    }

    /**
     * A nonzero iconId puts the service in the foreground with notification id 1, which opens
     * VpncList when tapped. iconId 0 removes the foreground notification on API 18 and later,
     * while older releases still call startForeground.
     */
    final void showNotification(CharSequence text, int iconId, boolean vibrate) {
        Intent notificationIntent = null;
        final String title = "VpnCilla (disconnected)";
        PendingIntent intent = null;

        if (iconId != 0) {
            notificationIntent = new Intent(this, VpncList.class);
            intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentText("click to show VpnCilla app...").setContentTitle(title).setOngoing(true).setSmallIcon(iconId).setContentIntent(intent);
        if (vibrate) builder.setVibrate(new long[]{0, 50});    // one short vibrate
        Notification notification = builder.build();
        int notifyId = 1;
        if (iconId == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            stopForeground(true);
        else
            startForeground(notifyId, notification);
    }

    // helper method for containsWord()
    static boolean isSeparator(char c) {
        return c == ' ' || c == ',' || c == ';';
    }

    // return true if the VPN may be started on the active network
    boolean isNetworkAllowed(NetworkInfo activeNetwork) {
        boolean networkAllowed = activeNetwork != null;   // activeNetwork is null if all networks are disconnected
        if (!networkAllowed) return false;

        // check for limitations by active network type and names
        int type = activeNetwork.getType();
        // Wifi always passes this step; mobile and every other network type pass only when
        // allowMobile is set.
        networkAllowed = type == ConnectivityManager.TYPE_WIFI || allowMobile;
        // The SSID lists are consulted only on wifi and only when at least one list is non-empty;
        // an empty whitelist admits every SSID. Example: whitelist "home,office" and SSID
        // "\"Home\"" → "home", which is found as a whole word, so the network is allowed unless
        // the blacklist names it too.
        if (networkAllowed && (type == ConnectivityManager.TYPE_WIFI) &&
            (!wifiWhitelist.equals("") || !wifiBlacklist.equals("")))
        {
            // get SSID of currently active wifi connection
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            android.net.wifi.WifiInfo info = manager.getConnectionInfo();
            String ssid = info.getSSID();
            // With no SSID, networkAllowed keeps the result of the type check, so the lists are
            // not applied.
            if (ssid == null) {
                log("no SSID (?!)\n");
            } else {
                ssid = ssid.replaceAll("\"","");    // strip the double quotes around the SSID
                String lcSsid = ssid.toLowerCase(); // globally convert to lower case here
                networkAllowed = (wifiWhitelist.equals("") || containsWord(wifiWhitelist, lcSsid)) &&
                        (wifiBlacklist.equals("") || !containsWord(wifiBlacklist, lcSsid));
                log("Wifi '" + lcSsid + (networkAllowed ? " - starting VPN...\n" : "' - no VPN due to whitelist/blacklist\n"));
            }
        }
        return networkAllowed;
    }

    // create tunnel and pass tunnel fd to vpnc
    @SneakyThrows
    final void establishTunnel(String path, String vpnName) {
        VpnService caller = new RevokeAwareVpnService(this);
        VpncService.Builder builder = new VpncService.Builder();
        int res, count = 0;
        String ifMask, dns, myIP, defDomain, ifGw, mtu;
        ifMask = dns = myIP = defDomain = ifGw = mtu = "";

        String status = "";

        // delete tunnel duplicates with the following code
        if (vtunFd != null) {
            vtunFd.close();
            vtunFd = null;
        }

        // Polls every 200 ms while vpnc creates its socket. count is checked from 0 through 100,
        // so there are at most 101 attempts, about 20 seconds of sleeping, and count ends at 101
        // when every attempt fails.
        while(true) {   // loop until "OpenSocket(vpn-sock)" returns >= 0, at most 100 retries
            Thread.sleep(200);
            res = OpenSocket(path + "vpncs"); // open the socket vpnc connects to
            if(res >= 0) break;
            if(count++ >= 100) break;
        }
        if (count > 0) {  // just for info, if a delay occurs
            log("OpenSocket(vpn-sock) returns = " + res + " at " + count + " retries\n");
        }
        if(res <= 0) throw new Exception("Error: opening vpnc socket");
        int vpncSockFd = res;

        // get tun_fd and the fd of the physical interface socket from vpnc
        res = GetIfSocketFd();
        if(res == -1) throw new Exception("Error: receiving tun_fd from vpnc");
        int tun_fd = res;
        int fd_phy = GetIfSocketFd();

        // adoptFd gives vpnPfd ownership of the vpnc socket, and the AutoCloseInputStream closes
        // it along with the stream.
        ParcelFileDescriptor vpnPfd = ParcelFileDescriptor.adoptFd(vpncSockFd);    // -> vpnc connected fd
        FileInputStream vpnInputStream = new ParcelFileDescriptor.AutoCloseInputStream(vpnPfd);
        BufferedReader br = new BufferedReader(new InputStreamReader(vpnInputStream), 8192);
        String line, vtunConfig = "";

        String routes = "";
        String ciscoSplitInc = "";
        while (true) {
            line = br.readLine();   // vpnc terminates its configuration with a line "!"
            if (line == null) { // vpnc ended before it
                br.close();
                throw new Exception("Error: vpnc closed its socket before the end of its configuration");
            }
            if (line.equals("!")) break;
            vtunConfig += line + "\n";
            if (line.matches("INTERNAL_IP4_ADDRESS=.*")) {
                myIP = line.replaceAll("INTERNAL_IP4_ADDRESS=([0-9.]+).*", "$1");
            } else if (line.matches("INTERNAL_IP4_NETMASKLEN=.*")) {
                ifMask = line.replaceAll("INTERNAL_IP4_NETMASKLEN=([0-9]+).*", "$1");
            } else if (line.matches("INTERNAL_IP4_NETADDR=.*")) {
                ifGw = line.replaceAll("INTERNAL_IP4_NETADDR=([0-9.]+).*", "$1");
            } else if (line.matches("INTERNAL_IP4_MTU=.*")) {
                mtu = line.replaceAll("INTERNAL_IP4_MTU=([0-9]+).*", "$1");
            } else if (line.matches("INTERNAL_IP4_DNS=.*")) {
                dns = line.replaceAll("INTERNAL_IP4_DNS=(.*)", "$1");
            } else if (line.matches("CISCO_DEF_DOMAIN=.*")) {
                defDomain = line.replaceAll("CISCO_DEF_DOMAIN=(.*)", "$1");
            } else if (line.matches("CISCO_SPLIT_INC_[0-9]+_ADDR=.*")) {
                routes += " " + line.replaceAll("CISCO_SPLIT_INC_[0-9]+_ADDR=(.*)", "$1");
            } else if (line.matches("CISCO_SPLIT_INC_[0-9]+_MASKLEN=.*")) {
                routes += "/" + line.replaceAll("CISCO_SPLIT_INC_[0-9]+_MASKLEN=(.*)", "$1");
            } else if (line.matches("CISCO_SPLIT_INC=.*")) {
                ciscoSplitInc = line.replaceAll("CISCO_SPLIT_INC=([0-9]+).*", "$1");
            }
        }

        if (ifMask.isEmpty()) {
          if (alternateNetmaskLen) {
              ifMask = "32";
              routes += " " + myIP + "/32";
          } else {
              ifMask = "24";
              routes += " " + myIP.replaceAll("(\\d+\\.\\d+\\.\\d+\\.)\\d+","$10/24");
          }
        } else if (ifGw.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            routes += " " + ifGw + "/" + ifMask;
        }

        // An MTU sent by vpnc takes priority, then the ManualMtu preference, then 1356.
        if (mtu.isEmpty()) {
            if (!manualMtu.isEmpty()) {
                mtu = manualMtu;    // get it from the GUI-field / shared preferences
            } else {
                mtu = "1356";    // default MTU
            }
        }

        if (manualDns.matches("(\\d+\\.\\d+\\.\\d+\\.\\d+ *)+")) dns = manualDns.trim(); // use custom dns from GUI-field

        if (manualRoutes.matches("(\\d+\\.\\d+\\.\\d+\\.\\d+/\\d+ *)+") || (manualRoutes.contains("::/0"))) {
            routes = manualRoutes.trim();
        }

        // For ForceDefaultRoute, "local" strips a default route sent by the server, "svr" adds one
        // only when vpnc sent no CISCO_SPLIT_INC count, and "tun" adds one unless it is already
        // present. The extra spaces left by removal are absorbed by trim and by the later split on
        // " +".
        if (routes.contains("0.0.0.0/0") && forceDefaultRoute.equals("local")) {
            routes = routes.replace("0.0.0.0/0",""); // remove default route
        } else if ((forceDefaultRoute.equals("svr") && ciscoSplitInc.isEmpty()) ||
                    (forceDefaultRoute.equals("tun") && !routes.contains("0.0.0.0/0"))) {
            routes += " 0.0.0.0/0";
        }

        routes = routes.trim();
        logBuffer.append(vtunConfig.substring(vtunConfig.indexOf("TUNDEV")+12));
        log("using tunIP="+myIP+"/"+ifMask+", MTU="+mtu+", Route(s)="+routes+", DNS="+dns+", Search="+defDomain+", phyIP="+getPhysicalAddresses()+"\n\n");
        // An empty route list aborts before any builder call; this happens, for example, when
        // "local" removed the only default route.
        if(routes.isEmpty()) {
            status = "Error: Invalid routing setup: no routes defined va VPN tunnel\n";
            log(status);
            br.close();
            throw new IllegalArgumentException(status);
        }

        String step="";
        // step records which call is in progress, so the error message names the call that
        // rejected the values; a NumberFormatException from parseInt is reported the same way.
        try {
            step = "protect";
            caller.protect(tun_fd);
            // Each received descriptor is protected and then adopted and closed, so this process
            // keeps no copy of it.
            ParcelFileDescriptor.adoptFd(tun_fd).close();
            caller.protect(fd_phy);
            ParcelFileDescriptor.adoptFd(fd_phy).close();

            step = "addAddress";
            builder.addAddress(myIP, Integer.parseInt(ifMask));

            step = "setMtu";
            builder.setMtu(Integer.parseInt(mtu));
            if (!defDomain.isEmpty()) {
                step = "addSearchDomain";
                builder.addSearchDomain(defDomain);
            }
            if (!dns.isEmpty()) {
                step = "addDnsServer";
                String[] vpnDns = dns.split(" +");
                for (String singleDns : vpnDns)
                    builder.addDnsServer(singleDns);
            } else log("warning: no DNS Server defined by vpn server!\n");

            step="addRoute";
            if(!routes.isEmpty()) {
                String routeItems[], oneRouteItem[];
                routeItems = routes.split(" +");
                for(String route: routeItems) {
                    oneRouteItem = route.split("/");
                    builder.addRoute(oneRouteItem[0], Integer.parseInt(oneRouteItem[1]));
                }
            }
            step="establish";
            // establish() returns null when the app is not prepared for VPN or another VPN has
            // taken over; that case is checked after the try block.
            vtunFd = builder.setSession(vpnName).establish();
        } catch (Exception e) {
            String message = "Error on '" + step + "':\n" + e.getMessage()+
                    "\n\nPossible reason: invalid server parameter or TUN device unavailable.\n";
            log(message+"\n");
            br.close();
            throw new IllegalArgumentException(message);
        }
        if(vtunFd == null) {
            status = "Error: VpncBuilder::establish() -> not prepared or revoked by another VPN";
            vpnActive = false;
            br.close();
            throw new IllegalArgumentException(status);
        }
        // vpnc receives the new tunnel descriptor, after which this process closes its own tunnel
        // descriptor and the configuration socket.
        SendFd(vtunFd.getFd()); // send back tun fd to vpnc instance
        vtunFd.close();
        br.close();
        vpnInputStream.close();
        vpnPfd.close();         // close this ParcelFileDescriptor as well
    }

    /**
     * Every message goes both to the public static logBuffer and to Logger.
     */
    final void log(String data) {
        logBuffer.append(data);
        Logger.logDebug(data);
    }

    private String getTimestamp() {
        return DateFormat.format("kk:mm:ss", new Date()).toString();
    }

    // return string of the non-loopback, non-link-local IPs, e.g.: '192.168.xx.yy/24
    private String getPhysicalAddresses() {
        String phyIP = "";
        try {
            List<NetworkInterface> nifs = Collections.list (NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : nifs) {
                List<InterfaceAddress> addrs = nif.getInterfaceAddresses();
                for (InterfaceAddress addr : addrs) {
                    if(addr.getAddress().isLinkLocalAddress() || addr.getAddress().isLoopbackAddress())
                        continue;
                    String ip = addr.getAddress().getHostAddress();
                    phyIP += ip + "/" + addr.getNetworkPrefixLength()+"\n";
                }
            }
        }  catch (Exception e) {
            // usually a java.net.SocketException
        }
        return phyIP.trim();
    }

    // kill the vpnc process by its pid, or by its name if the pid is not known yet
    static boolean killVpnc() {
        // Returns true only when killpid reports a positive result; the kill by name always
        // returns false. Either path sets vpncPid to -1, so a repeated call does nothing until a
        // new pid or 0 is stored.
        boolean success = false;
        int pid = vpncPid;
        if(pid > 0) {
            int ret = killpid(pid);
            success = ret > 0;
            vpncPid = -1;
        } // maybe it is too early, so pid is not set yet - in this case we need pskill() syscall
        else if(vpncPid == 0) { // try to kill by process name
            // The kill by name covers the window in which vpnc has been started but its pid has
            // not yet been recorded.
            pskill("./vpnc", 1);
            vpncPid = -1;
        }
        return success;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation") // we must consider older Android api levels in return of uninteresting warnings
    void setSessionTimeout(int delaySeconds) { // set VPN session timeout, delay in seconds
        // delaySeconds 0 cancels the alarm, unregisters alarmReceiver and clears both alarm
        // objects, so the next call rebuilds them. Any other value registers alarmReceiver and
        // schedules one RTC_WAKEUP broadcast; for example, 3600 → now + 3,600,000 ms.
        try {
            if (alarmIntent == null) {
                alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(alarmAction);
                alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
            }
            if (delaySeconds == 0) {
                alarmManager.cancel(alarmIntent);
                try {
                    unregisterReceiver(alarmReceiver);
                } catch (Exception e) {

                }
                alarmIntent = null;
                alarmManager = null;
            } else {
                registerReceiver(alarmReceiver, new IntentFilter(alarmAction));
                long when = System.currentTimeMillis() + delaySeconds * 1000;

                // The alarm call depends on the API level: set() before KitKat, setExact() from
                // KitKat, and setExactAndAllowWhileIdle() from Marshmallow so that the alarm also
                // fires in Doze.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, when, alarmIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, alarmIntent);
                }
            }
        } catch (Exception e) {
            Logger.logError("unexpected exception on setSessionTimeout");
        }
    }

    public void disconnectWithMessage(String message) {
        disconnect(message, false);
    }

    /**
     * Kills vpnc, logs the message and broadcasts reason 2 with the text. Setting
     * disconnectNotified stops onDestroy from sending its own reason-0 broadcast afterwards.
     */
    public void disconnect(String message, boolean silent) {
        killVpnc();
        log(message+"\n");
        sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 2).putExtra("text",message));
        disconnectNotified = true;
    }

    // returns true if str contains word
    boolean containsWord(String str, String word) {
        // Matches word only as a whole item bounded by the ends of the string or by a space, comma
        // or semicolon, and only its first occurrence is tested. Example: str "guest,home" and
        // word "home" → pos 6, preceded by ',', ending at length 10, so true; word "hom" is
        // followed by 'e', so false.
        boolean containsWord = false;
        int pos = str.indexOf(word);    // returns -1 if not found
        if(pos >= 0) {
            int wlen = word.length();
            int slen = str.length();
            char[] cstr = str.toCharArray();
            containsWord = ((pos == 0 || isSeparator(cstr[pos-1])) && (pos+wlen == slen || isSeparator(cstr[pos + wlen])));
        }
        return containsWord;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // do not receive duplicates
        try {
            // Unregistering a receiver that is not registered throws, which the empty catches
            // absorb.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {}
        try {
            unregisterReceiver(alarmReceiver);
        } catch (Exception e) {}

        // Kills any vpnc left over from an earlier service instance before a new session starts;
        // the wake lock is created here but not acquired.
        stopVpn();
        PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "VpnCilla Wakelock");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVpn(); // stop vpnc process
        serviceStarted = false;

        // do not receive any further messages, as the service is already stopped at this point
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {}
        try {
            unregisterReceiver(alarmReceiver);
        } catch (Exception e) {}
        // Reason 0 is sent only when disconnect() has not already reported why the session ended.
        if(!disconnectNotified)
            sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 0));

        log("VpnCilla service monitor terminated.\n");
    }
    // The function that is called when this service is started.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startMode = START_STICKY_COMPATIBILITY;    // only a successfully started session uses START_REDELIVER_INTENT

        // A null intent arrives when the system restarts the service without its start intent; the
        // session cannot be rebuilt without the extras, so the receivers are dropped and the
        // service stops.
        if (intent == null) {
            log(getTimestamp() + " VpncService crashed or killed by a taskkiller or Androids housekeeping - unable to reestablish previous VPN session...\n\n");
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {}
            try {
                unregisterReceiver(alarmReceiver);
            } catch (Exception e) {}
            stopSelf();
            return startMode;
        } else  if((flags & START_FLAG_REDELIVERY) != 0)
            log(getTimestamp() + " VpncService was killed by a taskkiller or Androids housekeeping - reestablish previous VPN session...\n\n");

        // A nonzero icon makes the service a foreground service before any settings are read.
        showNotification(null, R.drawable.key_magenta, false);

        // Get Data from GUI
        Bundle bundle = intent.getExtras();
        // Settings are loaded once per started session. A start while serviceStarted is already
        // true, or one with an empty bundle, takes the else branch and stops the service.
        if(!bundle.isEmpty() && !serviceStarted) {
            serviceStarted = true;
            xauthPassword = bundle.getString("XAuthPassword");
            ipsecSecret =  bundle.getString("IPSecSecret");

            prefName = bundle.getString("PrefName");

            activeId = bundle.getLong("ActiveId");
            appContext = getApplicationContext();
            sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 3));

            filesDirPath = appContext.getFilesDir().getPath()+"/";
            prefs = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            // Passwords come from the extras when present and otherwise from the preferences.
            // Decryption with the Hello() key is then attempted; on failure the value is used as
            // stored, so plaintext entries still work.
            if(ipsecSecret == null)
                ipsecSecret = prefs.getString("IPSecSecret", "");
            if(xauthPassword == null)
                xauthPassword = prefs.getString("XAuthPassword", "");

            try {
                ipsecSecret = SettingsCrypto.decrypt(Hello(), ipsecSecret);  // descramble password with module-generated secret
            } catch (Exception e) {
                Logger.logWarning("plain group password");   // older, plaintext passwords
            }
            try {
                xauthPassword = SettingsCrypto.decrypt(Hello(), xauthPassword);
            } catch (Exception e) {
                Logger.logWarning("plain user password");
            }
            ipsecGateway = prefs.getString("IPSecGateway", "").trim();
            ipsecId = prefs.getString("IPSecId", "");
            xauthUsername = prefs.getString("XAuthUsername", "");
            vpncFlags = prefs.getString("OptionalVpncFlags", "").trim();
            debugVpncScript = prefs.getBoolean("DebugVpncScript", false);
            notifyFlag = prefs.getBoolean("NotifyFlag", true);
            forceRekeyReconnect = prefs.getBoolean("ForceRekeyReconnect", true);

            // An empty DeadPeerDetection preference falls back to "30", the same value used when
            // the key is absent.
            deadPeerDetection = prefs.getString("DeadPeerDetection", "30").trim();
            if(deadPeerDetection.isEmpty())
                deadPeerDetection = "30";
            manualRoutes = prefs.getString("ManualRoutes", "").trim();
            manualDns = prefs.getString("ManualDns", "").trim();
            manualMtu = prefs.getString("ManualMtu", "");

            forceDefaultRoute = prefs.getString("ForceDefaultRoute", "svr");

            natMode = prefs.getString("NattMode", "natt");
            useLegacyVpnc = prefs.getBoolean("UseLegacyVpnc", false);
            alternateNetmaskLen = prefs.getBoolean("AlternateInterfaceNetmaskLen", false);
            // The lists are lowercased here and the SSID in isNetworkAllowed, so list matching
            // ignores case.
            wifiBlacklist = prefs.getString("WifiBlacklist","").toLowerCase();
            wifiWhitelist = prefs.getString("WifiWhitelist","").toLowerCase();
            allowMobile = prefs.getBoolean("AllowMobile", true);

            // Settings are validated before the binary is extracted. Each failure is reported
            // through disconnectWithMessage, which kills vpnc and broadcasts reason 2, and then
            // the service stops.
            if(ipsecGateway.contains(" ")) {
                disconnectWithMessage(getString(R.string.error_vpn_parameter_contains_space));
                stopSelf();
                return startMode;
            }
            if(ipsecGateway.isEmpty() || xauthUsername.isEmpty() || ipsecId.isEmpty()) {
                disconnectWithMessage(getString(R.string.error_missing_connection_setting));
                stopSelf();
                return startMode;
            }

            // The x86 build is picked if either ABI string ends in "x86" or the native CPU id
            // contains "86"; otherwise an ARM build is used, with the "nopie" asset below Jelly
            // Bean. force is false, so an executable vpnc of matching length is reused.
            try {   // extract correct vpnc binary
                if (android.os.Build.CPU_ABI.endsWith("x86") ||
                        android.os.Build.CPU_ABI2.endsWith("x86") ||
                        CpuId().contains("86"))
                    AssetExtractor.extractAsset(appContext, "vpnc.x86", "vpnc", false);
                else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        AssetExtractor.extractAsset(appContext, "vpnc.armeabi-v7a-nopie", "vpnc", false);
                    else
                        AssetExtractor.extractAsset(appContext, "vpnc.armeabi-v7a", "vpnc", false);
                }
            } catch (Exception e) {
                log(e.getMessage());
                disconnectWithMessage(e.getMessage() + getString(R.string.click_on_i_button_for_further_information));
                return startMode;
            }

            // look for a current connection...
            NetworkInfo activeNetwork = ((ConnectivityManager)appContext.
                    getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            // don't start the vpn yet if neither mobile nor wifi are running
            if (activeNetwork == null)
                sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 4));

            // regardless of current connection, keep checking later on
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
            // START_REDELIVER_INTENT makes the system pass this intent back if it kills the
            // service, which the redelivery branch above relies on to rebuild the session.
            startMode = START_REDELIVER_INTENT;
        } else {
            stopSelf();
        }
        return startMode;
    }
}
