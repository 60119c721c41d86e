/*
 * Static helpers for the task manager: a package lookup that returns null instead of throwing, and
 * a launcher for the system app-details screen of a DetailProcess's package.
 */
package zte.com.cn.taskmanager;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Utilities.
 */
public class MiscUtil
{
	/**
	 * Returns null when the package is not installed.
	 */
	public static PackageInfo getPackageInfo(PackageManager pm, String packageName)
	{
		PackageInfo info = null;
		try
		{
			if (packageName.equalsIgnoreCase("com.android.musicvis"))
			{
				// live wallpaper package: query its services
				info = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES);

			}
			else
			{
				info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			}
			
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return info;
	}

	protected static void startApplicationDetailsActivity(TaskManager ctx,DetailProcess dp) {

		Intent intent = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", dp.getPackageName(), null));
		// Uses request code 1, the same one the application list uses.
		ctx.startActivityForResult(intent, 1);
	}
}
