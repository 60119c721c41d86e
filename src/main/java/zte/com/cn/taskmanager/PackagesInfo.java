/*
 * Looks up installed applications by process name, searching a list read once from the package
 * manager at construction, so later installs are not seen.
 */
package zte.com.cn.taskmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

public class PackagesInfo {
	private List<ApplicationInfo> appList;

	public PackagesInfo(Context ctx) {
		appList = ctx.getApplicationContext().getPackageManager()
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
	}

	public ApplicationInfo getInfo(String processName) {
		if (processName != null) {
			Iterator<ApplicationInfo> iterator = appList.iterator();
			ApplicationInfo info = null;
			boolean found = false;
			while (iterator.hasNext() && !found) {
				info = iterator.next();
				found = processName.equals(info.processName);
				// A match on the downloads provider package is discarded and the search goes on;
				// null is returned for a null name or when nothing matches.
				if (found && info.packageName.equalsIgnoreCase("com.android.providers.downloads")) {
					found = false;
				}
			}
			if (found)
				return info;
		}
		return null;
	}
}
