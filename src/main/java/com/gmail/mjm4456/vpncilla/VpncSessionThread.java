package com.gmail.mjm4456.vpncilla;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs vpnc, answers its prompts, parses its output, and retries up to 5 times while the network
 * stays connected and allowed.
 */
class VpncSessionThread extends Thread {
	final VpncService vpncService;
	
	VpncSessionThread(VpncService vpncService) {
		this.vpncService = vpncService;
	}
	@SuppressWarnings("resource")
	@Override
	public synchronized void run() {
		// Filled from vpnc output; stays 0 if no lifetime line is seen.
		int ipSecLifetime = 0;
		// Counts attempts since the last successful connect; reset to 0 on connect, and the loop
		// stops at 5.
		int reconnectRetryCount = 0;
		boolean networkIsConnected = false;

	  	ConnectivityManager cm = (ConnectivityManager) VpncService.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		do { // while reconnectMode and still network connected
			String pidNullFile = "";
			
			// Timed, so it releases itself if setup hangs; released early once connected.
			if (!vpncService.wakeLock.isHeld()) 
				vpncService.wakeLock.acquire(15000); // hold the CPU for up to 15 seconds
			// resolve the ipsec-gateway to its IPv4 address
			String gatewayIp;
			String resolveSuccess;
			try {
				gatewayIp = InetAddress.getByName(vpncService.ipsecGateway).getHostAddress();
				resolveSuccess = gatewayIp;
			} catch (UnknownHostException e) {
				gatewayIp = vpncService.ipsecGateway; // cannot resolve and choose as final fallback
				resolveSuccess = "unable to resolve"; 
			}
			// If the lookup yields an IPv6 literal, vpnc gets the hostname instead.
			if (gatewayIp.contains(":")) {
				gatewayIp = vpncService.ipsecGateway; // cannot resolve valid IPv4 and choose as fallback
				resolveSuccess = "IPv6";
			}
			vpncService.log("\nVPN session '"+VpncService.sessionName+"' initiated at "+DateFormat.format("kk:mm:ss dd-MM-yyyy", new Date())+" to "+vpncService.ipsecGateway+" ("+resolveSuccess+")\n");
			reconnectRetryCount++;
			Process proc = null;
			try {
				// kill a vpnc process that may still be running from a previous run
				if (VpncService.killVpnc()) {
					sleep(1000);
					Logger.logInfo("killing unexpectly running vpnc process");
				}

				// --no-detach keeps vpnc as the child, so its output can be read here and waitFor
				// returns when it ends.
				List<String> cmdAndOpts = new LinkedList<String>(Arrays.asList(
						"./vpnc",
						"--pid-file", pidNullFile,
						"--script","/dev/null",
						"--gateway",gatewayIp,
						"--id",vpncService.ipsecId,
						"--username",vpncService.xauthUsername,
						"--no-detach",
						"--ifname","vpncs",
						"--ifmode","fd",
						"--local-port","0",
						"--dpd-idle",vpncService.deadPeerDetection, 
						"--natt-mode", vpncService.natMode,
						"--debug", "1"
				));
				// Extra flags are split on whitespace, so no single flag value can contain spaces.
				if (!vpncService.vpncFlags.trim().isEmpty()) 
					cmdAndOpts.addAll(Arrays.asList(vpncService.vpncFlags.split("\\s+")));

				ProcessBuilder pb = new ProcessBuilder(cmdAndOpts);
				pb.redirectErrorStream(true);
				// The relative "./vpnc" resolves against this directory.
				pb.directory(new File(vpncService.filesDirPath));
				proc = pb.start();
				VpncService.vpncPid = vpncService.getVpncPid(proc);	

				final int MAXLINELEN=1000;
				byte[] buffer = new byte[MAXLINELEN];

				// read the first block of vpnc output, which is expected to hold the IPSec secret prompt
				// One read is assumed to hold the whole prompt; on a mismatch the error is only
				// logged and the secret is still sent.
				int readres = proc.getInputStream().read(buffer);				
				String secretPrompt = new String(buffer, 0, Math.max(readres, 0));
				if (!secretPrompt.contains("Enter IPSec")) {
					vpncService.log("Error starting "+secretPrompt);
				}

				// The prompt order is fixed: IPSec secret first, then the XAuth password.
				String user_response = vpncService.ipsecSecret+"\n";
				// send the entered password to the vpnc input stream to perform the
				// actual tunnel setup
				proc.getOutputStream().write(user_response.getBytes());
				proc.getOutputStream().flush();
				
				// read blocks of data until at least 2 bytes are read, or until vpnc's output ends
				while ((readres = proc.getInputStream().read(buffer)) < 2 && readres >= 0);
				// Reads shorter than 2 bytes are discarded before the password prompt is checked.
				String passwordPrompt = new String(buffer, 0, Math.max(readres, 0));
				if (!passwordPrompt.contains("Enter password"))
					VpncService.logBuffer.append(passwordPrompt);

				user_response = vpncService.xauthPassword+"\n";
				// send the entered 2nd password to the vpnc input stream to perform the
				// actual tunnel setup
				proc.getOutputStream().write(user_response.getBytes());
				proc.getOutputStream().flush();
				// send a few more linefeeds so that vpnc continues to connect
				for (int j=0; j<5; j++) {
					proc.getOutputStream().write('\n');
					proc.getOutputStream().flush();
				}
				vpncService.log("vpnc started by "+cmdAndOpts);
				// Reset per attempt so the exit-code message below fires at most once for this
				// process.
				vpncService.disconnectNotified = false;
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()),8192);
				String line;
				boolean vpncSignalTerminatedSeen = false;
				while ((line = reader.readLine()) != null) {
					VpncService.logBuffer.append(line+"\n");
					// Past 50000 chars, everything up to the first newline after index 5000 is
					// dropped, keeping roughly the last 45000 chars plus a marker.
					if (VpncService.logBuffer.length() > 50000) {
						VpncService.logBuffer.delete(0, VpncService.logBuffer.indexOf("\n", 5000));
						VpncService.logBuffer.insert(0, "(begin of Log truncated to save memory...):\n:");
					}
					if (line.equals("connect")) {
						Logger.logInfo("vpnc successfully connected");
						try {
							vpncService.establishTunnel(vpncService.filesDirPath, VpncService.sessionName);
							VpncService.sessionConnected = true; // indicator we have passed connected state
							VpncService.connectedSince = SystemClock.elapsedRealtime();
							// vpnActive follows ReconnectMode, so with it off the loop does not
							// retry after this session.
							VpncService.vpnActive = vpncService.prefs.getBoolean("ReconnectMode", true);
							reconnectRetryCount = 0;
							vpncService.sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 1));
							vpncService.showNotification(vpncService.getString(R.string.notify_vpncilla_vpn_started), 0, vpncService.notifyFlag);
							if (vpncService.wakeLock.isHeld()) 
								vpncService.wakeLock.release();
						} catch (Exception e) {
							vpncService.disconnectWithMessage(e.getMessage()+vpncService.getString(R.string.click_on_i_button_for_further_information));
						}
					} else if (line.matches("got ipsec lifetime attributes: ([0-9]+) seconds")) {
						Pattern pattern = Pattern.compile(".* ([0-9]+) .*");
						Matcher matcher = pattern.matcher(line);
						if (matcher.matches()) 
							ipSecLifetime = Integer.parseInt(matcher.group(1));
					} else if (line.matches("VPNC started in foreground...")) {
						if (VpncService.vpnActive) {
							if (vpncService.forceRekeyReconnect) {
								// Example: a 28800 s lifetime becomes 24000 s.
								ipSecLifetime = ipSecLifetime * 5 / 6; // force reconnect after 5/6 of the timout have passed without receiving rekeying results
								vpncService.log("rekey timout set to "+ipSecLifetime+" seconds...\n");
							}
							vpncService.setSessionTimeout(ipSecLifetime);
						}
					} else if (line.matches(".*terminated by dead peer detection.*")) {
						// Must come before the generic ".*terminated.*" test below, which only
						// logs.
						vpncService.disconnectWithMessage(vpncService.getString(R.string.terminated_because_connection_is_dead));
					} else if (line.matches("terminated by signal: 15")) {
						// Signal 15 is the normal kill, so no exit-code error is reported
						// afterwards; this test also must precede the generic terminated test.
						vpncSignalTerminatedSeen = true;
					} else if (line.matches(".*terminated.*")) {
						vpncService.log(vpncService.getString(R.string.error_unexpected_terminate)+line);
					} else if (line.matches("authentication unsuccessful.*")) {
						vpncService.disconnectWithMessage(vpncService.getString(R.string.error_authentication_user_id_or_password_is_wrong));
						VpncService.vpnActive = false; // don't retry with wrong credentials
					} else if (line.matches("Password for VPN .*")) {
						vpncService.disconnectWithMessage(vpncService.getString(R.string.error_authentication_user_id_or_password_is_wrong)+
								(vpncService.xauthUsername.contains(" ") ? vpncService.getString(R.string.warning_username_contains_spaces) : ""));
						VpncService.vpnActive = false;
					} else if (line.matches("hash comparison failed:.*")) {
						vpncService.disconnectWithMessage(vpncService.getString(R.string.error_group_id_or_group_password_wrong)+
								(vpncService.ipsecId.contains(" ") ? vpncService.getString(R.string.warning_group_id_contains_spaces) : ""));
						VpncService.vpnActive = false;					
					} else if (line.matches("unknown host.*")) {
						vpncService.disconnectWithMessage(vpncService.getString(R.string.unknown_host));
					} else if (line.matches("no response from target")) {
						vpncService.disconnectWithMessage(String.format(vpncService.getString(R.string.error_no_response_from_target_1s), vpncService.ipsecGateway));
					}
				}
				// waitFor runs after the output stream ends, and the pid is cleared so it no
				// longer names the ended process.
				int exitValue = proc.waitFor();
				proc.destroy();
				VpncService.vpncPid = -1;
				reader.close();

				// if event not yet processed, do it now
				if (exitValue > 0 && !vpncSignalTerminatedSeen && !vpncService.disconnectNotified) {
					// Only positive exit codes are reported, and only when there was no signal-15
					// exit and no disconnect message for this process.
					vpncService.disconnectWithMessage(vpncService.getString(R.string.error_backend_stopped_with_exit_code_1d, exitValue)
							+vpncService.getString(R.string.click_on_i_button_for_further_information));
					vpncService.disconnectNotified = true;
				}
				// reset rekey timeout				
				VpncService.sessionConnected = false;
				VpncService.connectedSince = 0;
				vpncService.setSessionTimeout(0);
				// wait a short time to let the disconnect event finish on other threads
				sleep(200);
			} catch (Throwable e) {
				Logger.logException("Exception while starting vpnc process", e);
				// the process and its streams are released, as after a normal end
				if (proc != null) {
					proc.destroy();
					VpncService.vpncPid = -1;
				}
			}
			vpncService.showNotification(vpncService.getString(R.string.notify_vpncilla_disconnected), R.drawable.key_magenta, vpncService.notifyFlag);
			vpncService.log("VPN session stopped at "+DateFormat.format("kk:mm:ss dd-MM-yyyy", new Date())+"\n"+"------------\n");	
			// Read after the session ends: the loop retries only if vpnActive, this network is
			// connected and allowed, and fewer than 5 attempts were made.
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			if ((activeNetInfo != null) && activeNetInfo.isAvailable() && activeNetInfo.isConnected())
				networkIsConnected = true;
			else
				networkIsConnected = false;
			// reconnect immediately while the network is still connected
			if (VpncService.vpnActive && networkIsConnected) {
				VpncService.logBuffer.append("\nTrying to reconnect immediately (");
				// update remembered network here so that connectivity change receiver can filter the failover
				VpncService.savedNetworkType = activeNetInfo.getTypeName();
				VpncService.savedExtraInfo = activeNetInfo.getExtraInfo();
			} else if (VpncService.vpnActive)
				vpncService.log("\nReconnect delayed (");
			else 
				vpncService.log("\nNo reconnect will be performed (because disconnected by user or severe error or Reconnect Mode disabled - ");

			// add some more info to the log
			if (activeNetInfo != null) {
				vpncService.log(activeNetInfo.getTypeName()+" "+
						(activeNetInfo.getExtraInfo() != null ? activeNetInfo.getExtraInfo() : "network"));					
				if (activeNetInfo.isAvailable())
					VpncService.logBuffer.append(" is up");
				else
					VpncService.logBuffer.append(" is down");
				if (activeNetInfo.isConnected())
					VpncService.logBuffer.append(" and connected)\n\n");
				else
					VpncService.logBuffer.append(" and disconnected)\n\n");
			} else 
				vpncService.log("no active network)\n\n");
		} while (VpncService.vpnActive && networkIsConnected && reconnectRetryCount < 5 && vpncService.isNetworkAllowed(cm.getActiveNetworkInfo()));
		// a new connect thread will get initiated on a delayed reconnect when the ConnectivityChangeReceiver gets called
		Logger.logDebug("Ended with ReconnectMode="+VpncService.vpnActive+" networkIsConnected="+networkIsConnected+" reconnectRetryCount="+reconnectRetryCount+
				" activeNetAllowed="+vpncService.isNetworkAllowed(cm.getActiveNetworkInfo()));
		
		// immediate reconnect attempts have been given up, wait 15 minutes for the auto-reconnect timeout
		if (VpncService.vpnActive) {
			// the ConnectivityChangeReceiver will handle reconnects on regaining network connectivity
			vpncService.sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 4));
			vpncService.setSessionTimeout(15 * 60); // 15 minutes
		} else {
			// Without reconnect the service shuts down: the flag is cleared and the receiver
			// unregistered so no new session thread starts, then stopSelf.
			VpncService.serviceStarted = false;
			try {
				vpncService.unregisterReceiver(vpncService.connectivityReceiver);
			} catch (Exception e) {} // ignore already unregistered exception
			vpncService.stopSelf();
		}
	}
}
