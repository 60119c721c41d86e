/*
 * Stand-in for the phone's package service ("package" in ServiceManager), which Robolectric does
 * not have. It answers getInstallLocation() with the phone's default install location: auto, as
 * on the phone, unless a test or the start sets another.
 */
package phone;

import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowServiceManager;

public class PackageService extends IPackageManager.Default {
	private final int installLocation;

	private PackageService(int installLocation) {
		this.installLocation = installLocation;
	}

	/** Registers the service with this default install location. */
	public static void register(int installLocation) {
		ShadowServiceManager.addBinderService("package", IPackageManager.class, new PackageService(installLocation));
	}

	/** Registers the service with the phone's own default, auto. */
	public static void register() {
		register(PackageInfo.INSTALL_LOCATION_AUTO);
	}

	@Override
	public int getInstallLocation() {
		// Returns the value fixed at registration, whereas the phone's service reads the current
		// global setting on each call.
		return installLocation;
	}
}
