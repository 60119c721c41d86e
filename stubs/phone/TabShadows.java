/*
 * Stand-ins for the phone: Robolectric's own shadows of TabActivity, TabHost and TabHost.TabSpec
 * are fakes that never set the tab host up. These empty replacements let the real framework code
 * run instead. Robolectric's ActivityThread has no system context for the SDK sandbox check that
 * starting a tab's activity makes, so that check answers "not a sandbox activity".
 * robolectric.properties lists them for every run.
 */
package phone;

import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public final class TabShadows {
	private TabShadows() {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Every context and intent gives false here, and both arguments are ignored, whereas
			// the framework method decides from the intent it is given.
			return false;
		}
	}
}
