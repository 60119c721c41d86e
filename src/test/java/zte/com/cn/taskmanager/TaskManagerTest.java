/*
 * Tests the Tasks tab, TaskManager. Running processes come from Phone.run, and memory comes from
 * real processes started on the test machine under a chosen name, so ProcessInfo finds them in
 * /proc. launch waits until the adapter is set and neither the loading nor the refreshing dialog
 * shows. clickAndReload waits for a new adapter object, which marks a finished reload. tearDown
 * closes the host first, then kills each machine process and waits for it, so none outlives the
 * test.
 */
package zte.com.cn.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
	private final List<Process> machine = new ArrayList<Process>();
	private ActivityController<MyTabActivity> controller;
	private TaskManager tasks;

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			Phone.close(controller);
		}
		for (Process process : machine) {
			process.destroyForcibly().waitFor();
		}
	}

	/** Runs a process under this name on this machine, as the phone would, once it has the memory. */
	private Process runOnMachine(String name, String command, long bytes) throws Exception {
		// exec -a replaces bash with the command and sets its argv[0] to name, which ProcessInfo
		// reads from cmdline as the process name.
		Process process = new ProcessBuilder("bash", "-c", "exec -a " + name + " " + command).start();
		machine.add(process);
		// Builds a fresh ProcessInfo on every poll, since each one reads /proc only once. bytes is
		// the resident memory the process must reach first.
		Phone.waitFor(() -> {
			ProcessInfo.PsRow row = new ProcessInfo().getPsRow(name);
			return row != null && row.mem >= bytes;
		});
		Thread.sleep(200); // done loading: its memory stays as it is
		return process;
	}

	/** Launches the app and waits for the task list. */
	private void launch() throws Exception {
		controller = Phone.launch();
		tasks = (TaskManager) controller.get().getLocalActivityManager().getActivity("Tasks");
		Phone.waitFor(this::loaded);
	}

	private boolean loaded() {
		// mdlgrefreshing may be null, mdlgloading may not.
		return tasks.getListView().getAdapter() != null && !tasks.mdlgloading.isShowing()
				&& (tasks.mdlgrefreshing == null || !tasks.mdlgrefreshing.isShowing());
	}

	private List<View> rows() {
		ListView list = tasks.getListView();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no view to reuse inflates a fresh row for each position, so rows off
			// screen are read too.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (View row : rows()) {
			titles.add(text(row, R.id.list_name));
		}
		return titles;
	}

	private View row(String title) {
		// A missing title gives index -1, and get then throws.
		return rows().get(titles().indexOf(title));
	}

	/** Clicks the view and waits for the list that the click reloads. */
	private void clickAndReload(View view) throws Exception {
		Object before = tasks.getListView().getAdapter();
		view.performClick();
		// before is the old adapter object. The click counts as reloaded only once a different
		// adapter is set and loading has finished.
		Phone.waitFor(() -> tasks.getListView().getAdapter() != before && loaded());
	}

	private void clickEnd(String title) throws Exception {
		clickAndReload(row(title).findViewById(R.id.btn_kill_task));
	}

	@Test
	public void listShowsEachAppWithTitleMemoryAndEndButton() throws Exception {
		Phone.install("com.example.notes", "Notes", null, 0);
		Phone.install("com.example.mail", "Mail", "Inbox", 0);
		Phone.install("com.example.launcher", "Home", null, 0);
		Phone.run("com.example.notes", "com.example.mail", "com.example.launcher");
		// Mail holds the only recent task, and its row is expected under its activity label Inbox.
		Phone.recentTasks("com.example.mail");
		Process notes = runOnMachine("com.example.notes", "sleep 60", 1);
		long rss = 0;
		// Reads the same VmRSS line ProcessInfo reads. "VmRSS:  1234 kB" keeps the digits 1234 and
		// gives 1234 * 1024 bytes, the size the Notes row must show.
		for (String line : Files.readAllLines(Paths.get("/proc/" + notes.pid() + "/status"))) {
			if (line.startsWith("VmRSS:")) {
				rss = Long.parseLong(line.replaceAll("\\D", "")) * 1024;
			}
		}
		launch();

		assertEquals(List.of("Home", "Inbox", "Notes", "Task Manager"), titles());
		assertEquals(" " + Formatter.formatFileSize(tasks, rss), text(row("Notes"), R.id.list_size));
		// Mail has no process on the machine under its name, so its size is unknown.
		assertEquals("memory unknown", text(row("Inbox"), R.id.list_size));
		assertEquals(View.VISIBLE, row("Notes").findViewById(R.id.btn_kill_task).getVisibility());
		assertEquals(View.GONE, row("Home").findViewById(R.id.btn_kill_task).getVisibility());
	}

	@Test
	public void sortDialogOrdersByMemoryThenByTitle() throws Exception {
		Phone.install("com.example.notes", "Notes", null, 0);
		Phone.install("com.example.zebra", "Zebra", null, 0);
		Phone.install("com.example.mango", "Mango", null, 0); // memory unknown
		Phone.run("com.example.mango", "com.example.notes", "com.example.zebra");
		runOnMachine("com.example.notes", "sleep 60", 1);
		// A machine process under the task manager's own name gives its row a memory figure as
		// well.
		runOnMachine("zte.com.cn.taskmanager", "sleep 60", 1);
		// bash builds a string of 40,000,000 'a's and keeps it while sleeping. The final echo
		// keeps x in use, so resident memory passes 40000000 bytes.
		runOnMachine("com.example.zebra", "bash -c 'x=$(head -c 40000000 /dev/zero | tr \"\\0\" a); sleep 60; echo ${#x}'", 40000000);
		launch();

		tasks.findViewById(R.id.sort).performClick();
		// Choice 1 puts Zebra, the largest, first and Mango, with no process, last at index 3.
		// Choice 0 then orders by title.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Zebra", titles().get(0));
		assertEquals("Mango", titles().get(3));
		tasks.findViewById(R.id.sort).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(List.of("Mango", "Notes", "Task Manager", "Zebra"), titles());
	}

	@Test
	public void refreshShowsTheDialogAndReloads() throws Exception {
		Phone.install("com.example.notes", "Notes", null, 0);
		Phone.install("com.example.mail", "Mail", null, 0);
		Phone.run("com.example.notes");
		launch();
		assertEquals(List.of("Notes", "Task Manager"), titles());

		// The process list gains Mail before the refresh, so the reloaded list must add it.
		Phone.run("com.example.notes", "com.example.mail");
		clickAndReload(tasks.findViewById(R.id.refresh));
		// Dialog 0 is the loading dialog shown at launch, and index 1 is the one the refresh click
		// showed.
		ProgressDialog refreshing = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals("Refreshing…", shadowOf(refreshing).getMessage().toString());
		assertEquals(List.of("Mail", "Notes", "Task Manager"), titles());
	}

	@Test
	public void endButtonStopsThePackageAndReloads() throws Exception {
		Phone.install("com.example.notes", "Notes", null, 0);
		Phone.install("com.quicinc.fmradio", "Radio", null, 0);
		Phone.install("zte.com.cn.alarmclock", "Clock", null, 0);
		Phone.run("com.example.notes", "com.quicinc.fmradio", "zte.com.cn.alarmclock");
		launch();
		ActivityManager am = Phone.activityManager();

		// Notes is still in the running list after the stop, so the tab reports that it cannot be
		// ended.
		clickEnd("Notes");
		assertTrue(shadowOf(am).isPackageForceStopped("com.example.notes"));
		AlertDialog cannotEnd = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("the package still runs", cannotEnd.isShowing());
		assertEquals("This process cannot be ended.", shadowOf(cannotEnd).getMessage().toString());
		cannotEnd.dismiss();

		// Radio leaves the running list before its End, so it counts as stopped and no notice
		// shows.
		Phone.run("com.example.notes", "zte.com.cn.alarmclock");
		clickEnd("Radio");
		assertTrue(shadowOf(am).isPackageForceStopped("com.quicinc.fmradio"));
		assertFalse("the package is gone", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(List.of("Clock", "Notes", "Task Manager"), titles());

		clickEnd("Clock");
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(Phone.context()).getBroadcastIntents()) {
			sent.add(intent.getAction());
			if (intent.getAction().equals("android.intent.action.ALARM_CHANGED")) {
				assertFalse(intent.getBooleanExtra("alarmSet", true));
			}
		}
		// These are the only broadcasts in this test: the FM end action after Radio's End, then
		// ALARM_CHANGED with alarmSet false after Clock's.
		assertEquals(List.of("zte.com.cn.fm.ACTION_END", "android.intent.action.ALARM_CHANGED"), sent);
	}

	@Test
	public void endAllStopsEachEndableAppAndTheTaskManagerLast() throws Exception {
		Phone.install("com.example.notes", "Notes", null, 0);
		Phone.install("com.example.launcher", "Home", null, 0);
		Phone.run("com.example.notes", "com.example.launcher");
		launch();

		// Only the outcome is checked here: Notes and the task manager's package are stopped, Home
		// is not, and the tab finishes.
		tasks.findViewById(R.id.kill_all).performClick();
		ActivityManager am = Phone.activityManager();
		assertTrue(shadowOf(am).isPackageForceStopped("com.example.notes"));
		assertTrue(shadowOf(am).isPackageForceStopped("zte.com.cn.taskmanager"));
		assertFalse(shadowOf(am).isPackageForceStopped("com.example.launcher"));
		assertTrue(tasks.isFinishing());
	}

	@Test
	public void tappingARowOpensTheAppDetails() throws Exception {
		Phone.install("com.example.notes", "Notes", null, 0);
		Phone.run("com.example.notes");
		launch();

		ListView list = tasks.getListView();
		list.performItemClick(row("Notes"), titles().indexOf("Notes"), 0);
		Intent details = shadowOf(Phone.context()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.notes", details.getDataString());
	}

	@Test
	public void listLeavesOutSystemNamesSecondProcessesAndAppsWithoutActivity() throws Exception {
		Phone.install("com.android.phone", "Phone", null, 0);
		Phone.install("com.google.android.apps.maps", "Maps", null, 0);
		installWithoutActivity("com.example.sync");
		installWithoutActivity("com.android.musicvis");
		// Only Maps is expected of these names. com.android.phone is left out by name.
		// MapsWallpaper is a second process of Maps. Sync has no activity. com.example.unknown has
		// no installed package. musicvis still shows as Visualizer although it has no activity.
		Phone.run("com.android.phone", "com.google.android.apps.maps", "com.google.android.apps.maps:MapsWallpaper",
				"com.example.sync", "com.android.musicvis", "com.example.unknown");
		launch();

		assertEquals(List.of("Maps", "Task Manager", "Visualizer"), titles());
	}

	private static void installWithoutActivity(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.processName = packageName;
		info.applicationInfo.nonLocalizedLabel = packageName.endsWith("musicvis") ? "Visualizer" : "Sync";
		shadowOf(Phone.context().getPackageManager()).installPackage(info);
	}

	@Test
	public void protectedProcessesCannotBeEnded() {
		Phone.install("com.example.notes", "Notes", null, 0);
		// A persistent app, com.example.MyLauncher and com.zte.appwidget.weather must each count
		// as not endable, while Notes must not.
		Phone.install("com.example.keeper", "Keeper", null, ApplicationInfo.FLAG_PERSISTENT);
		Phone.install("com.example.MyLauncher", "Home", null, 0);
		Phone.install("com.zte.appwidget.weather", "Weather", null, 0);
		PackagesInfo installed = new PackagesInfo(Phone.context());
		for (String name : new String[] { "com.example.keeper", "com.example.MyLauncher", "com.zte.appwidget.weather" }) {
			assertTrue(name, process(installed, name).cannotEndProcess());
		}
		assertFalse(process(installed, "com.example.notes").cannotEndProcess());
	}

	private static DetailProcess process(PackagesInfo installed, String name) {
		DetailProcess process = new DetailProcess(Phone.context().getPackageManager(),
				new ActivityManager.RunningAppProcessInfo(name, 1, null), null);
		process.fetchApplicationInfo(installed);
		return process;
	}

	@Test
	public void packageLookupPassesOverTheDownloadsProvider() {
		ApplicationInfo downloads = Phone.install("com.android.providers.downloads", "Downloads", null, 0);
		// With only the downloads provider under android.process.media the lookup gives null. Once
		// the media provider shares that process name, it is returned.
		downloads.processName = "android.process.media";
		assertNull(new PackagesInfo(Phone.context()).getInfo("android.process.media"));
		ApplicationInfo media = Phone.install("com.android.providers.media", "Media", null, 0);
		media.processName = "android.process.media";
		assertEquals("com.android.providers.media",
				new PackagesInfo(Phone.context()).getInfo("android.process.media").packageName);
	}
}
