/*
 * Tests the tab host MyTabActivity. It must build three tabs titled Tasks, Applications and
 * Resources, each with a title, an icon and an icon_line image, and each must start its own
 * activity through the LocalActivityManager. Back on any tab must broadcast the force-stop action
 * and finish the host. setUp gives the phone 1 GiB total and 512 MiB free, so the Resources tab
 * has memory figures.
 */
package zte.com.cn.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MyTabActivityTest {
	private static final String[] TITLES = { "Tasks", "Applications", "Resources" };

	@Before
	public void setUp() {
		Phone.memory(1L << 30, 1L << 29);
	}

	@Test
	public void showsThreeTabsThatEachStartTheirActivity() throws Exception {
		ActivityController<MyTabActivity> controller = Phone.launch();
		MyTabActivity host = controller.get();
		Class<?>[] activities = { TaskManager.class, ApplicationListActivity.class, ResourceUseActivity.class };
		assertEquals(3, host.getTabWidget().getTabCount());
		for (int i = 0; i < 3; i++) {
			View tab = host.getTabWidget().getChildTabViewAt(i);
			assertEquals(TITLES[i], ((TextView) tab.findViewById(R.id.title)).getText().toString());
			assertNotNull(((ImageView) tab.findViewById(R.id.icon)).getDrawable());
			assertNotNull(((ImageView) tab.findViewById(R.id.icon_line)).getDrawable());
			host.getTabHost().setCurrentTab(i);
			assertTrue(activities[i].isInstance(host.getLocalActivityManager().getCurrentActivity()));
		}
		// The Tasks tab's activity is stored under its title as the id and started with the
		// ACTION_TASK intent.
		assertEquals("zte.com.cn.taskmanager.ACTION_TASK",
				host.getLocalActivityManager().getActivity(TITLES[0]).getIntent().getAction());
		Phone.close(controller);
	}

	@Test
	public void backOnEachTabBroadcastsForceStopAndClosesTheHost() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Each pass launches a fresh host, since Back finishes the previous one.
			ActivityController<MyTabActivity> controller = Phone.launch();
			MyTabActivity host = controller.get();
			host.getTabHost().setCurrentTab(i);
			Activity tab = host.getLocalActivityManager().getCurrentActivity();
			tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Phone.idle();
			List<Intent> sent = shadowOf(Phone.context()).getBroadcastIntents();
			// Broadcasts from earlier passes stay in the shadow's list, so only the newest one is
			// checked.
			assertEquals("zte.com.cn.taskmanager.forcestop", sent.get(sent.size() - 1).getAction());
			assertTrue(TITLES[i], host.isFinishing());
			Phone.close(controller);
		}
	}
}
