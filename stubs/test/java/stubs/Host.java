/*
 * The host's part under Robolectric: registers the host stand-ins that the app binds to, since
 * Robolectric's bindService creates no service.
 */
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.gmail.mjm4456.vpncilla.SetupdataMessangerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public class Host {
	public static void register() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		Intent licensing = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(licensing,
				new ComponentName("com.android.vending", "LicensingService"), new LicensingService());
		Intent setup = new Intent(app, SetupdataMessangerService.class);
		// setupService creates the service and runs onCreate, so a bind of this intent gets that
		// started instance's binder.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(setup, setup.getComponent(),
				Robolectric.setupService(SetupdataMessangerService.class).onBind(setup));
	}
}
