package com.evvalio.onekeylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class OneLockTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ComponentName admin = new ComponentName(app, AdminReceiver.class);
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final ShadowDevicePolicyManager shadowDpm = shadowOf(dpm);

	/** Starts OneLock from the manifest's launcher intent, as a launcher or the companion app does. */
	private Activity start(String flag) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (flag != null) {
			launch.putExtra("flag", flag);
		}
		return Robolectric.buildActivity(OneLock.class, launch).create().get();
	}

	private List<String> killFlags() {
		List<String> flags = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.evvalio.unlock.upgrade.CheckSafeLock.kill".equals(i.getAction())) {
				flags.add(i.getStringExtra("flag"));
			}
		}
		return flags;
	}

	private void assertAsksForAdmin() {
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
		assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals("Allow One Key Lock to lock the screen with one tap.",
				asked.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
	}

	@Test
	public void noFlagAsksForAdminWhileInactive() {
		assertTrue(start(null).isFinishing());
		assertAsksForAdmin();
	}

	@Test
	public void noFlagLocksScreenWhileActive() {
		shadowDpm.setActiveAdmin(admin);
		start(null);
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
	}

	@Test
	public void blankFlagIsTakenAsNoFlag() {
		start("  ");
		assertAsksForAdmin();
	}

	@Test
	public void activeAsksForAdminOrReportsEnabled() {
		start("active");
		assertAsksForAdmin();
		shadowDpm.setActiveAdmin(admin);
		start("active");
		assertEquals(List.of("onEnabled"), killFlags());
	}

	@Test
	public void stateFlagsReportRealStateOnlyWhenTheyDiffer() {
		start("false");
		start("true");
		assertEquals(List.of("onDisabled"), killFlags());
		shadowDpm.setActiveAdmin(admin);
		start("true");
		start("false");
		assertEquals(List.of("onDisabled", "onEnabled"), killFlags());
	}

	@Test
	public void unactiveRemovesAdmin() {
		shadowDpm.setActiveAdmin(admin);
		start("unactive");
		assertFalse(dpm.isAdminActive(admin));
	}

	@Test
	public void uninstallerRemovesAdminAndOpensUninstall() {
		shadowDpm.setActiveAdmin(admin);
		start("uninstaller");
		assertFalse(dpm.isAdminActive(admin));
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.evvalio.onekeylock", delete.getDataString());
	}

	@Test
	public void shortCutInstallsLauncherShortcut() {
		start("shortCut");
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("One Key Lock", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertFalse(shortcut.getBooleanExtra("duplicate", true));
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(new ComponentName(app, OneLock.class), target.getComponent());
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.evvalio.onekeylock:drawable/key", icon.resourceName);
	}
}
