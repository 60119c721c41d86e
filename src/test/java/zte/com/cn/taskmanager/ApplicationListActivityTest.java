/*
 * Robolectric tests of the Applications tab. Each test installs five packages in setUp, launches
 * the tab host on tab 1 and takes the ApplicationListActivity from its LocalActivityManager. Tests
 * then read the list rows by label, drive the filter spinner sp, replay the media-scanner
 * broadcast and exercise CanBeOnSdCardChecker. tearDown goes through Phone.close, so the host is
 * paused, drained and destroyed before the next test.
 */
package zte.com.cn.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import phone.PackageService;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListActivityTest {
	private ActivityController<MyTabActivity> controller;
	private ApplicationListActivity apps;

	@Before
	public void setUp() {
		PackageService.register();
		// positionToSave is a static field, so it is reset to keep one test's saved value out of
		// the next.
		ApplicationListActivity.positionToSave = 0;
		Phone.install("com.example.maps", "Maps", null, 0).installLocation = PackageInfo.INSTALL_LOCATION_AUTO;
		Phone.install("com.example.notes", "Notes", null, 0).installLocation = PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY;
		Phone.install("com.example.clock", "Clock", null, ApplicationInfo.FLAG_SYSTEM);
		Phone.install("com.example.camera", "Camera", null, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		// Sync never appears in any expected list below, so the tab must leave this package out.
		Phone.install("com.synchronoss.sm", "Sync", null, 0);
	}

	@After
	public void tearDown() throws Exception {
		Phone.close(controller);
	}

	private void launch() {
		controller = Phone.launch();
		controller.get().getTabHost().setCurrentTab(1);
		apps = (ApplicationListActivity) controller.get().getLocalActivityManager().getCurrentActivity();
		// Runs queued main-thread work so the list is filled before a test reads it.
		Phone.idle();
	}

	private static void sdCard(String state) {
		// Replaces the volume list with a single removable card in the given state. The reset
		// first drops a card an earlier call added.
		StorageManager storage = Phone.context().getSystemService(StorageManager.class);
		shadowOf(storage).resetStorageVolumeList();
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sdcard", new File("/storage/sdcard"), "SD card",
				UserHandle.CURRENT, state).setIsRemovable(true).build());
	}

	private List<String> names() {
		ListAdapter list = apps.getListView().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((ApplicationInfo) list.getItem(i)).loadLabel(Phone.context().getPackageManager()).toString());
		}
		return names;
	}

	private List<String> filtered(int position) {
		// Idling lets the selection callback run, so the filter is applied before the labels are
		// read.
		apps.sp.setSelection(position);
		Phone.idle();
		return names();
	}

	@Test
	public void listsInstalledAppsByLabel() {
		launch();
		// Task Manager is the app's own package. The expected order is alphabetical by label.
		assertEquals(List.of("Camera", "Clock", "Maps", "Notes", "Task Manager"), names());
	}

	@Test
	public void spinnerFiltersWithAnSdCard() {
		sdCard(Environment.MEDIA_MOUNTED);
		launch();
		// A mounted card gives four choices. From setUp's data: choice 1 keeps only Maps, the
		// non-system app with location auto. Choice 2 keeps the other four. Choice 3 drops only
		// Clock, the system app that was never updated. Choice 0 shows all five.
		assertEquals(4, apps.sp.getCount());
		assertEquals(List.of("Maps"), filtered(1));
		assertEquals(List.of("Camera", "Clock", "Notes", "Task Manager"), filtered(2));
		assertEquals(List.of("Camera", "Maps", "Notes", "Task Manager"), filtered(3));
		assertEquals(5, filtered(0).size());
	}

	@Test
	public void mediaScannerRedoesTheSpinnerAndItsChoicesShiftWithoutAnSdCard() {
		sdCard(Environment.MEDIA_MOUNTED);
		launch();
		assertEquals(4, apps.sp.getCount());

		// The card is marked removed both in StorageManager's volume list and in Environment's
		// state before the scanner broadcast that rebuilds the spinner.
		sdCard(Environment.MEDIA_REMOVED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		apps.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///storage/sdcard")));
		Phone.idle();
		// Without a card the SD choice is gone, so the former choices 2 and 3 move up to 1 and 2.
		assertEquals(3, apps.sp.getCount());
		assertEquals(List.of("Camera", "Clock", "Notes", "Task Manager"), filtered(1));
		assertEquals(List.of("Camera", "Maps", "Notes", "Task Manager"), filtered(2));
	}

	@Test
	public void keepsTheScrollPositionAcrossStopAndResume() {
		// Thirty more apps make the list long enough for row 20 to be the first visible row.
		for (int i = 10; i < 40; i++) {
			Phone.install("com.example.app" + i, "App " + i, null, 0);
		}
		launch();
		ListView list = apps.getListView();
		list.setSelection(20);
		Phone.idle();
		assertEquals(20, list.getFirstVisiblePosition());

		controller.pause().stop();
		// Moving the list to the top while stopped shows that resume restores the position saved
		// at stop, not one the list kept by itself.
		list.setSelection(0);
		controller.restart().resume();
		Phone.idle();
		assertEquals(20, list.getFirstVisiblePosition());
	}

	@Test
	public void tappingARowOpensTheAppDetails() {
		launch();
		apps.getListView().performItemClick(null, names().indexOf("Maps"), 0);
		Intent details = shadowOf(Phone.context()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.maps", details.getDataString());
	}

	@Test
	public void sdCardCheckerRulesInOrder() {
		launch();
		// Each step changes one field of the same info, so each message names the rule that
		// decides. The order is the external-storage flag, then the system flag, then the explicit
		// location, then the phone's default.
		ApplicationInfo info = new ApplicationInfo();
		info.flags = ApplicationInfo.FLAG_EXTERNAL_STORAGE | ApplicationInfo.FLAG_SYSTEM;
		assertTrue("on external storage wins", check(info));
		info.flags = ApplicationInfo.FLAG_SYSTEM;
		info.installLocation = PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL;
		assertFalse("system apps never", check(info));
		info.flags = 0;
		assertTrue(check(info));
		info.installLocation = PackageInfo.INSTALL_LOCATION_UNSPECIFIED;
		assertFalse("the phone's default is auto", check(info));
		// check builds and inits a new checker each time, so the re-registered default of
		// prefer-external is seen and the unspecified location now passes.
		PackageService.register(PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);
		assertTrue("the phone's default is prefer-external", check(info));
	}

	private boolean check(ApplicationInfo info) {
		// CanBeOnSdCardChecker is an inner class, so it is created on the activity instance.
		ApplicationListActivity.CanBeOnSdCardChecker checker = apps.new CanBeOnSdCardChecker();
		checker.init();
		return checker.check(info);
	}
}
