/*
 * Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder (whose String overloads
 * throw under Robolectric, and whose establish() returns null). It records the tunnel's settings
 * and hands out a real file descriptor.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	// the builder that established the latest tunnel
	public static ShadowVpnServiceBuilder last;
	public String address, searchDomain, session;
	public int prefixLength, mtu;
	public final List<String> routes = new ArrayList<String>(), dnsServers = new ArrayList<String>();
	@RealObject private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		// Only the latest address is kept and nothing is checked; Android's builder accepts
		// several addresses and throws IllegalArgumentException on an invalid address or prefix
		// length.
		this.address = address;
		this.prefixLength = prefixLength;
		return builder;
	}
	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(address+"/"+prefixLength);
		return builder;
	}
	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		dnsServers.add(address);
		return builder;
	}
	@Implementation
	protected VpnService.Builder addSearchDomain(String domain) {
		searchDomain = domain;
		return builder;
	}
	@Implementation
	protected VpnService.Builder setMtu(int mtu) {
		this.mtu = mtu;
		return builder;
	}
	@Implementation
	protected VpnService.Builder setSession(String session) {
		this.session = session;
		return builder;
	}
	@Implementation
	protected ParcelFileDescriptor establish() throws FileNotFoundException {
		last = this;
		File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
		return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}
}
