/*
 * The start: plays the phone's part and no more. It installs the apps named on the command line,
 * each with one activity and running under a process of its package name (real memory shows for
 * those that run on this machine under that name), gives the phone this machine's memory and root
 * file system as its internal storage, launches MyTabActivity with the launcher intent, opens each
 * tab in turn, prints what it shows and saves a PNG of the screen under target/.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.UserHandle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;

import zte.com.cn.taskmanager.MyTabActivity;
import zte.com.cn.taskmanager.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static final String[] TABS = { "task", "application", "resource" };

	/** Arguments: package names of running apps, such as com.example.notes com.example.mail. */
	public static void main(String[] args) {
		System.setProperty("start.apps", String.join(" ", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String[] apps = System.getProperty("start.apps", "").trim().split("[,\\s]+");
		if (apps[0].isEmpty()) {
			apps = new String[0];
		}
		for (String app : apps) {
			String name = app.substring(app.lastIndexOf('.') + 1);
			Phone.install(app, Character.toUpperCase(name.charAt(0)) + name.substring(1), null, 0);
		}
		Phone.run(apps);
		Phone.recentTasks(apps);
		com.sun.management.OperatingSystemMXBean machine =
				(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		Phone.memory(machine.getTotalMemorySize(), machine.getFreeMemorySize());
		File root = new File("/");
		// The free-block count is passed as 0 here, so StatFs on this root reports no free blocks
		// while its available blocks follow the disk's usable space; on a real device, StatFs
		// never reports fewer free blocks than available ones.
		ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), 0,
				(int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		shadowOf(Phone.context().getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("internal", root, "Internal storage", UserHandle.CURRENT, Environment.MEDIA_MOUNTED).build());
		PackageService.register();

		ActivityController<MyTabActivity> controller = Phone.launch();
		MyTabActivity host = controller.get();
		for (int tab = 0; tab < TABS.length; tab++) {
			host.getTabHost().setCurrentTab(tab);
			final Activity shown = host.getLocalActivityManager().getCurrentActivity();
			System.out.println("== " + ((TextView) host.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.title)).getText());
			if (tab == 2) {
				Phone.waitFor(() -> ((TextView) shown.findViewById(R.id.cpu_percent)).length() > 0);
				for (int id : new int[] { R.id.mem_total_num, R.id.mem_free_num, R.id.mem_used_num, R.id.cup_total,
						R.id.cpu_percent, R.id.sd_mem_total_num, R.id.sd_mem_free_num, R.id.sd_mem_used_num,
						R.id.Total_mem, R.id.usb_total, R.id.usb_free }) {
					TextView field = (TextView) shown.findViewById(id);
					System.out.println(shown.getResources().getResourceEntryName(id) + ":" + field.getText());
				}
			} else {
				final ListView list = (ListView) shown.findViewById(android.R.id.list);
				Phone.waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
				ListAdapter rows = list.getAdapter();
				for (int i = 0; i < rows.getCount(); i++) {
					View row = rows.getView(i, null, list);
					if (tab == 0) {
						System.out.println(((TextView) row.findViewById(R.id.list_name)).getText() + " |"
								+ ((TextView) row.findViewById(R.id.list_size)).getText());
					} else {
						System.out.println(((TextView) row.findViewById(R.id.app_name)).getText());
					}
				}
			}
			View screen = host.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File file = new File("target/start-" + TABS[tab] + ".png");
			FileOutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("(screen saved as " + file + ")");
		}
		Phone.close(controller);
	}
}
