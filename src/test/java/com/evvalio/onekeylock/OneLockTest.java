/*
 * Robolectric tests that drive the OneLock activity through its "flag" extra and the AdminReceiver
 * and UninstallReceiver manifest receivers. The tests check only observable effects: requests to
 * add the device admin, the keyguard state, state broadcasts, removal of the admin, the package
 * delete request and shortcut installation. The start and send helpers run one step to completion.
 * The states helper and the intent-queue reads then inspect what the shadows recorded.
 */
package com.evvalio.onekeylock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class OneLockTest {

	/**
	 * These fields belong to the test instance, and JUnit builds a new instance for each test, so
	 * an admin activated in one test does not carry into the next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ComponentName admin = new ComponentName(app, AdminReceiver.class);
	private final ComponentName oneLock = new ComponentName(app, OneLock.class);
	private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

	/** Starts OneLock from the manifest's launcher intent, as a launcher or the companion app does. */
	private void start(String flag) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Every flag case is expected to finish during create, so this assert also checks that
		// OneLock never stays on screen.
		assertTrue(Robolectric.buildActivity(OneLock.class, launch.putExtra("flag", flag)).create().get().isFinishing());
	}

	/** Sends an explicit broadcast to a manifest receiver, as Android does. */
	private void send(Class<?> receiver, String action, Uri data) {
		app.sendBroadcast(new Intent(action, data).setClass(app, receiver));
		// Idling the main looper delivers the broadcast before the caller's assertions run;
		// without it the receiver would not have run yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> states() {
		// Of the recorded broadcasts, only those with the kill action are kept, in send order, and
		// each is mapped to its flag extra, so the shortcut broadcast is left out.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals("com.evvalio.unlock.upgrade.CheckSafeLock.kill"))
				.map(i -> i.getStringExtra("flag")).toList();
	}

	private void assertAsksForAdmin() {
		// getNextStartedActivity removes the intent it returns, so successive calls check
		// successive admin requests.
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
		assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(app.getString(R.string.one_key_lock_tip), asked.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
	}

	@Test
	public void noOrBlankFlagAsksForAdminThenLocks() {
		start(null);
		assertAsksForAdmin();
		start("  ");
		assertAsksForAdmin();
		shadowOf(dpm).setActiveAdmin(admin);
		start(null);
		assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
	}

	@Test
	public void activeAsksForAdminOrReportsEnabled() {
		start("active");
		assertAsksForAdmin();
		shadowOf(dpm).setActiveAdmin(admin);
		start("active");
		assertEquals(List.of("onEnabled"), states());
	}

	@Test
	public void stateFlagsReportRealStateOnlyWhenTheyDiffer() {
		// With the admin inactive, "false" matches the real state and sends nothing, while "true"
		// differs and reports "onDisabled". After activation, "true" sends nothing and "false"
		// reports "onEnabled".
		start("false");
		start("true");
		shadowOf(dpm).setActiveAdmin(admin);
		start("true");
		start("false");
		assertEquals(List.of("onDisabled", "onEnabled"), states());
	}

	@Test
	public void unactiveAndUninstallerRemoveAdmin() {
		shadowOf(dpm).setActiveAdmin(admin);
		start("unactive");
		assertFalse(dpm.isAdminActive(admin));
		shadowOf(dpm).setActiveAdmin(admin);
		start("uninstaller");
		assertFalse(dpm.isAdminActive(admin));
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.evvalio.onekeylock", delete.getDataString());
	}

	@Test
	public void shortCutInstallsShortcutToOneLock() {
		start("shortCut");
		// This expects the install broadcast to be the first one recorded.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("One Key Lock", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertFalse(shortcut.getBooleanExtra("duplicate", true));
		assertEquals(oneLock, shortcut.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).getComponent());
		assertEquals("com.evvalio.onekeylock:drawable/key",
				shortcut.<Intent.ShortcutIconResource>getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE).resourceName);
	}

	@Test
	public void adminReceiverReportsEnabledThenDisabled() {
		send(AdminReceiver.class, AdminReceiver.ACTION_DEVICE_ADMIN_ENABLED, null);
		send(AdminReceiver.class, AdminReceiver.ACTION_DEVICE_ADMIN_DISABLED, null);
		assertEquals(List.of("onEnabled", "onDisabled"), states());
	}

	@Test
	public void companionRemovalStartsOneLockUnactive() {
		// Removal of an unrelated package must start nothing; only the companion package name
		// starts OneLock.
		send(UninstallReceiver.class, Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other"));
		assertNull(shadowOf(app).getNextStartedActivity());
		send(UninstallReceiver.class, Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.evvalio.unlock"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(oneLock, started.getComponent());
		assertEquals("unactive", started.getStringExtra("flag"));
		// assertEquals on the whole flag set requires FLAG_ACTIVITY_NEW_TASK and no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}
}
