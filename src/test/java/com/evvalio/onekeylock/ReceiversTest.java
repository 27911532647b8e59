package com.evvalio.onekeylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends a broadcast to one of the manifest's receivers, as Android does. */
	private void send(String action, Uri data, Class<?> receiver) {
		app.sendBroadcast(new Intent(action, data).setComponent(new ComponentName(app, receiver)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adminReceiverBroadcastsEnabledThenDisabled() {
		send(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED, null, AdminReceiver.class);
		send(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED, null, AdminReceiver.class);
		List<String> flags = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.evvalio.unlock.upgrade.CheckSafeLock.kill".equals(i.getAction())) {
				flags.add(i.getStringExtra("flag"));
			}
		}
		assertEquals(List.of("onEnabled", "onDisabled"), flags);
	}

	@Test
	public void companionRemovalStartsOneLockUnactive() {
		send(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other"), UninstallReceiver.class);
		assertNull(shadowOf(app).getNextStartedActivity());
		send(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.evvalio.unlock"), UninstallReceiver.class);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, OneLock.class), started.getComponent());
		assertEquals("unactive", started.getStringExtra("flag"));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
