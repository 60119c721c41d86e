/*
 * Tests the Resources tab, tab 2. It covers the memory, CPU and storage figures and bars, the
 * redraw of the SD figures after the media scanner finishes, and the background polling loop
 * across pause, resume and a failed memory read. Storage comes from ShadowStatFs stats plus
 * StorageManager volumes, and memory from Phone.memory.
 */
package zte.com.cn.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Method;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ResourceUseActivityTest {
	private ActivityController<MyTabActivity> controller;
	private ResourceUseActivity resources;

	private void launch() {
		controller = Phone.launch();
		controller.get().getTabHost().setCurrentTab(2);
		resources = (ResourceUseActivity) controller.get().getLocalActivityManager().getCurrentActivity();
	}

	private String text(int id) {
		return ((TextView) resources.findViewById(id)).getText().toString();
	}

	private ProgressBar bar(int id) {
		return (ProgressBar) resources.findViewById(id);
	}

	/** The polling loops that run now. */
	private static int pollingLoops() {
		int loops = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Method method = thread.getClass().getEnclosingMethod();
			if (method != null && method.getName().equals("getResource") && thread.isAlive()) {
				loops++;
			}
		}
		return loops;
	}

	private static String size(long bytes) {
		return android.text.format.Formatter.formatFileSize(Phone.context(), bytes);
	}

	private static void volume(String path, boolean removable, int blocks, int available) {
		// The sizes below take 4096 bytes per block, ShadowStatFs's block size.
		ShadowStatFs.registerStats(path, blocks, available, available);
		shadowOf(Phone.context().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(path,
				new File(path), path, UserHandle.CURRENT, Environment.MEDIA_MOUNTED).setIsRemovable(removable).build());
	}

	@Test
	public void showsMemoryCpuAndStorage() throws Exception {
		Phone.memory(2L << 30, 512L << 20);
		volume("/storage/sdcard", true, 1000, 250);
		volume("/storage/internal", false, 2000, 500);
		launch();
		// The CPU figure arrives only after the loop's first one-second sample, so this waits for
		// the first full round to be drawn.
		Phone.waitFor(() -> !text(R.id.cpu_percent).isEmpty());

		assertEquals(" " + size(2L << 30), text(R.id.mem_total_num));
		assertEquals(" " + size(512L << 20), text(R.id.mem_free_num));
		assertEquals(" " + size(1536L << 20), text(R.id.mem_used_num));
		// The memory bar counts KiB. 2 GiB is 2<<20 KiB, and used memory is 2048 - 512 = 1536 MiB,
		// which is 1536<<10 KiB.
		assertEquals(2 << 20, bar(R.id.progressBar_mem).getMax());
		assertEquals(1536 << 10, bar(R.id.progressBar_mem).getProgress());
		assertTrue(text(R.id.cup_total), text(R.id.cup_total).matches(" [\\d,.]+MHz"));
		assertEquals(" " + bar(R.id.progressBar_cpu).getProgress() + "%", text(R.id.cpu_percent));
		assertEquals(" " + size(1000 * 4096), text(R.id.sd_mem_total_num));
		assertEquals(" " + size(250 * 4096), text(R.id.sd_mem_free_num));
		assertEquals(" " + size(750 * 4096), text(R.id.sd_mem_used_num));
		// The storage bars count blocks: the SD card has 1000 - 250 = 750 used, and internal
		// storage has 2000 - 500 = 1500.
		assertEquals(750, bar(R.id.progressBar_sd_mem).getProgress());
		assertEquals(size(2000 * 4096) + "  ", text(R.id.Total_mem));
		assertEquals(size(500 * 4096), text(R.id.usb_free));
		assertEquals(1500, bar(R.id.progressBar_internal_mem).getProgress());

		// The reset removes both volumes, so internal is added back and only the card is missing
		// when the scanner broadcast makes the tab redraw.
		shadowOf(Phone.context().getSystemService(StorageManager.class)).resetStorageVolumeList();
		volume("/storage/internal", false, 2000, 500);
		resources.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///storage/sdcard")));
		Phone.idle();
		assertEquals(" unavailable", text(R.id.sd_mem_total_num));
		assertEquals(" unavailable", text(R.id.sd_mem_free_num));
		Phone.close(controller);
	}

	@Test
	public void pauseAndQuickResumeLeaveOnePollingLoop() throws Exception {
		Phone.memory(2L << 30, 512L << 20);
		launch();
		Phone.waitFor(() -> !text(R.id.cpu_percent).isEmpty());
		controller.pause().resume();
		Thread.sleep(1500); // the older loop's last CPU sample ends
		// After pause and resume only the new loop may remain. A loop that pause failed to end
		// would still be alive after 1.5 s.
		assertEquals(1, pollingLoops());
		Phone.close(controller);
	}

	@Test
	public void withoutMemoryFiguresTheRestartNoticeShowsAndTheAppStops() throws Exception {
		// No Phone.memory call, so total memory reads as zero and the loop posts message 0 to
		// mhandler instead of figures.
		launch();
		while (!resources.mhandler.hasMessages(0)) {
			Thread.sleep(1);
		}
		// Gives the loop thread time to end after posting, before the threads are counted.
		Thread.sleep(100);
		int loops = pollingLoops();
		controller.pause();
		assertEquals("the failed read ends the loop", 0, loops);
		Phone.idle();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals(resources.getText(R.string.restart), shadowOf(notice).getTitle());

		// The package must be force-stopped only after 3.5 s and another main-thread run, so the
		// stop follows the notice on a delay.
		Thread.sleep(3500);
		Phone.idle();
		assertTrue(shadowOf(Phone.activityManager()).isPackageForceStopped("zte.com.cn.taskmanager"));
		controller.stop().destroy();
	}
}
