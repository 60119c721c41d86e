/*
 * Wraps one running process for the task manager. Its fetch methods resolve and cache the
 * ApplicationInfo, PackageInfo and ps row, each filled only while it is still null.
 * fetchApplicationInfo must run first, because fetchPackageInfo, isGoodProcess and every method
 * that reads the package name depend on appinfo. Title and icon come from the activity of the
 * first matching recent task, or from the application when no task matches. kill either shows a
 * refusal dialog or stops the package through the owning TaskManager and asks it to refresh.
 */
package zte.com.cn.taskmanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class DetailProcess
{

	private ProcessInfo.PsRow	psrow		= null;
	private ApplicationInfo	appinfo		= null;
	private PackageInfo		pkginfo		= null;
	private ActivityManager.RunningAppProcessInfo arunningAppProcessInfo	= null;
	public String mtitle = null;
	private Intent intent = null;
	private PackageManager	aPackageManager;
	private TaskManager	apCurrentActivity;
	/**
	 * Static, so the last package ended here stays readable by other classes after this object is
	 * gone.
	 */
	public static String killedPackageName = null;

	public DetailProcess(PackageManager pm, ActivityManager.RunningAppProcessInfo info, TaskManager taskManager)
	{
		arunningAppProcessInfo = info;
		aPackageManager = pm;
		apCurrentActivity = taskManager;
	}

	public ProcessInfo.PsRow getPsrow()
	{
		return psrow;
	}

	public ApplicationInfo getAppinfo()
	{
		return appinfo;
	}

	public void fetchApplicationInfo(PackagesInfo pkg)
	{
		if (appinfo == null)
		{
			// This wallpaper process is looked up under its parent package name instead of its own
			// process name.
			if (arunningAppProcessInfo.processName.equalsIgnoreCase("com.google.android.apps.maps:MapsWallpaper")){
				appinfo = pkg.getInfo("com.google.android.apps.maps");
			}else{
				appinfo = pkg.getInfo(arunningAppProcessInfo.processName);
			}
		}
	}

	public void fetchPackageInfo()
	{
		if (pkginfo == null && appinfo != null)
		{
			pkginfo = MiscUtil.getPackageInfo(aPackageManager, appinfo.packageName);
		}
	}

	public void fetchPsRow(ProcessInfo pi)
	{
		if (psrow == null)
		{
			if (arunningAppProcessInfo.processName.equalsIgnoreCase("system"))
			{
				// the system process is listed as system_server
				psrow = pi.getPsRow("system_server");
			}
			else
			{
				psrow = pi.getPsRow(arunningAppProcessInfo.processName);
			}
		}
	}

	public boolean isGoodProcess()
	{
		// The live-wallpaper package counts as good without activities, because MiscUtil fetches
		// its PackageInfo with services only, which leaves activities empty.
		if (appinfo != null && appinfo.packageName.equals("com.android.musicvis"))
			return true;

		// Any other process needs appinfo, pkginfo and at least one activity.
		if (arunningAppProcessInfo == null || appinfo == null || pkginfo == null || pkginfo.activities == null || pkginfo.activities.length <= 0)
			return false;

		return true;
	}

	public String getPackageName()
	{
		// Throws NullPointerException if appinfo was never fetched.
		return appinfo.packageName;
	}

	public void kill()
	{
		if (cannotEndProcess())
		{
			showCannotEndDialog();
		}
		else
		{
			killedPackageName = getPackageName();
			specialProcess();
			// If forceStopPackage throws any exception, killBackgroundProcesses is used instead.
			try
			{
				// force stop
				apCurrentActivity.am.forceStopPackage(getPackageName());
			}
			catch (Exception e)
			{
				// kill
				apCurrentActivity.am.killBackgroundProcesses(getPackageName());
			}

			// killing the task manager itself exits it
			if (getPackageName().equals("zte.com.cn.taskmanager"))
			{
				System.exit(0);
			}
			// 杀和当前应用不一样的进程时才刷新
			if (!this.getPackageName().equals(apCurrentActivity.getPackageName()))
				apCurrentActivity.killrefresh();

		}
	}

	public void specialProcess()
	{
		// Each of these three packages gets its broadcast before the stop call.
		if (this.getPackageName().equals("zte.com.cn.alarmclock")){
			Intent intent = new Intent("android.intent.action.ALARM_CHANGED");
			intent.putExtra("alarmSet", false);
			apCurrentActivity.sendBroadcast(intent);
		}

		if (this.getPackageName().equals("com.broadcom.bt.app.fm")){
			Intent intent = new Intent("android.intent.action.FM_FORCE_END");
			apCurrentActivity.sendBroadcast(intent);
		}

		if (this.getPackageName().equals("com.quicinc.fmradio")){
			Intent intent = new Intent("zte.com.cn.fm.ACTION_END");
			apCurrentActivity.sendBroadcast(intent);
		}

	}

	private void showCannotEndDialog()
	{
		new AlertDialog.Builder(apCurrentActivity).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.alert_dialog_info).setMessage(R.string.alert_dialog_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).create().show();
	}
	
	/**
	 * Returns true if the process must not be ended.
	 */
	public boolean cannotEndProcess()
	{
		// A process is protected if it is named system, is flagged persistent, has one fixed
		// process name, or has a lowercased name that contains launcher or the weather widget
		// name. For example, any launcher process passes the fourth test.
		return getAppinfo().processName.equalsIgnoreCase("system") || (getAppinfo().flags & ApplicationInfo.FLAG_PERSISTENT) != 0 || getAppinfo().processName.equals("com.zte.zdm") || getAppinfo().processName.toLowerCase().contains("launcher") || getAppinfo().processName.toLowerCase().contains("com.zte.appwidget.weather");
	}

	/**
	 * getRecentTasks
	 */
	public ActivityManager.RecentTaskInfo getRecentTasks()
	{
		int i;

		// Up to 100 recent tasks, including those excluded from the recents list.
		List<ActivityManager.RecentTaskInfo> recentTasks=apCurrentActivity.am.getRecentTasks(100, ActivityManager.RECENT_WITH_EXCLUDED);
		int numTasks = recentTasks.size();
		System.out.println("numTasks = " + numTasks);
		for (i = 0; i < numTasks; i++)
		{
			ActivityManager.RecentTaskInfo recentInfo = recentTasks.get(i);

			if (recentInfo.baseIntent.getComponent().getPackageName().equals(getPackageName()))
			{
				// The alarm alert activity is skipped, so a later task of the same package can
				// match instead.
				if (!recentInfo.baseIntent.getComponent().getClassName().equalsIgnoreCase("zte.com.cn.alarmclock.AlarmAlert"))
					return recentInfo;
			}
		}
		return null;
	}

	/**
	 * getTitle
	 */
	public String getTitle()
	{
		String result = null;
		ResolveInfo resolveInfo = getResolveInfo();
		if (resolveInfo != null)
		{
			ActivityInfo info = resolveInfo.activityInfo;
			result = info.loadLabel(aPackageManager).toString();
		}
		// An empty activity label also falls back to the application label.
		if (result == null || result.equals(""))
		{
			result = appinfo.loadLabel(aPackageManager).toString();
		}

		return result;
	}

	public Drawable getIcon()
	{
		Drawable result;
		ResolveInfo resolveInfo = getResolveInfo();
		if (resolveInfo != null)
		{
			ActivityInfo info = resolveInfo.activityInfo;
			result = info.loadIcon(aPackageManager);
		}
		else
		{
			result = getAppinfo().loadIcon(aPackageManager);
		}

		return result;
	}

	public ResolveInfo getResolveInfo()
	{
		ActivityManager.RecentTaskInfo recentTaskInfo = getRecentTasks();
		ResolveInfo result;

		if (recentTaskInfo != null)
		{
			// Copies the base intent, so setting the original activity leaves the task's own
			// intent untouched.
			Intent intent = new Intent(recentTaskInfo.baseIntent);
			if (recentTaskInfo.origActivity != null)
			{
				intent.setComponent(recentTaskInfo.origActivity);
			}

			result = aPackageManager.resolveActivity(intent, 0);
		}
		else
		{
			result = null;
		}

		return result;
	}

}
