/*
 * The phone's state for the start and the tests, set through Robolectric's shadows: installed
 * apps with an activity, the processes they run under, their recent tasks and the package service.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import zte.com.cn.taskmanager.MyTabActivity;

public final class Phone {
	private Phone() {
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Installs an app with one activity, packageName.Main, labelled activityLabel (null: the app's
	 * label); returns the app's info.
	 */
	public static ApplicationInfo install(String packageName, String label, String activityLabel, int flags) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = packageName;
		app.processName = packageName;
		app.nonLocalizedLabel = label;
		app.flags = flags;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		activity.name = packageName + ".Main";
		activity.nonLocalizedLabel = activityLabel;
		activity.applicationInfo = app;
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = app;
		info.activities = new ActivityInfo[] { activity };
		shadowOf(context().getPackageManager()).installPackage(info);
		return app;
	}

	/** Sets the running processes: the task manager's own first, then these names. */
	public static void run(String... processNames) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		// Only the first entry carries a real pid. The others get 10000, 10001 and so on, which
		// match no process on the test machine.
		processes.add(new ActivityManager.RunningAppProcessInfo(context().getPackageName(), android.os.Process.myPid(), null));
		for (int i = 0; i < processNames.length; i++) {
			processes.add(new ActivityManager.RunningAppProcessInfo(processNames[i], 10000 + i, null));
		}
		shadowOf(activityManager()).setProcesses(processes);
	}

	/** Gives each package a recent task started at its activity. */
	public static void recentTasks(String... packageNames) {
		List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<ActivityManager.RecentTaskInfo>();
		for (String packageName : packageNames) {
			ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
			// Only baseIntent is set, and every other task field keeps its default.
			task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(packageName, packageName + ".Main"));
			tasks.add(task);
		}
		shadowOf(activityManager()).setRecentTasks(tasks);
	}

	/** Sets the phone's memory figures in bytes. */
	public static void memory(long total, long available) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Only total and available are set, so threshold and lowMemory keep their defaults.
		info.totalMem = total;
		info.availMem = available;
		shadowOf(activityManager()).setMemoryInfo(info);
	}

	/** Starts the app as the phone's launcher does. */
	public static ActivityController<MyTabActivity> launch() {
		return Robolectric.buildActivity(MyTabActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	/**
	 * Closes the app: pauses it, lets the background loops' last round (a CPU sample takes a
	 * second) post to the main thread and runs it, then stops and destroys it.
	 */
	public static void close(ActivityController<MyTabActivity> controller) throws InterruptedException {
		controller.pause();
		Thread.sleep(1200);
		idle();
		controller.stop().destroy();
	}

	/** Runs the main thread's messages until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the phone did not get there in ten seconds");
			}
			Thread.sleep(10);
		}
	}

	/** Runs the main thread's messages and the next frames (layout, selection callbacks). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	public static ActivityManager activityManager() {
		return (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
	}
}
