/*
 * Activity with no layout that acts on a flag extra and then finishes. With no flag, it locks the
 * screen if the receiver is an active device admin; otherwise it asks the user to enable it. Flag
 * values can report the admin state by broadcast, request or drop admin rights, start uninstalling
 * the fixed package, or install a launcher shortcut back to this activity.
 */
package com.evvalio.onekeylock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class OneLock extends Activity {

	private DevicePolicyManager devicePolicyManager;
	private ComponentName adminComponent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, AdminReceiver.class);
		// Read once here, and every branch below decides from this snapshot.
		boolean active = devicePolicyManager.isAdminActive(adminComponent);
		String flag=getIntent().getStringExtra("flag");
		// Blank or whitespace-only flags fall to the plain lock path, the same as a missing flag.
		if(flag!=null&&!flag.trim().equals("")) {  
			
			// 请求的状态与当前管理员状态不符时，广播当前状态
			if((active?"false":"true").equals(flag)) {
				// Example: admin active and flag "false" broadcasts onEnabled, and admin inactive
				// and flag "true" broadcasts onDisabled. A flag that matches the state hits no
				// branch at all.
				Intent i2=new Intent("com.evvalio.unlock.upgrade.CheckSafeLock.kill");
				i2.putExtra("flag", active?"onEnabled":"onDisabled");
				sendBroadcast(i2);
			}
			else if(flag.equals("active")) {
				if (active) {
					Intent i2=new Intent("com.evvalio.unlock.upgrade.CheckSafeLock.kill");
					i2.putExtra("flag", "onEnabled");
					sendBroadcast(i2);
				} else {
					Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
							adminComponent);
					intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
							this.getString(R.string.one_key_lock_tip));
					startActivityForResult(intent, 1);
				}
			}
			else if(flag.equals("unactive")){
				try{
					// Any exception is swallowed so the activity still reaches finish.
					devicePolicyManager.removeActiveAdmin(adminComponent);
				}catch (Exception e) {}
			}
			//卸载程序
			else if(flag.equals("uninstaller")){
				try{
					devicePolicyManager.removeActiveAdmin(adminComponent);
					// Admin rights are removed first because the system refuses to uninstall an
					// app that is an active device admin.
					Uri packageUri = Uri.parse("package:com.evvalio.onekeylock");
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
					startActivity(uninstallIntent);
				}catch (Exception e) {}
			}
			//创建快捷键
			else if(flag.equals("shortCut")){
				String title = this.getString(R.string.Set_one_key_lock);
				// 最终发送广播的intent
				Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				// 快捷键图标是否允许重复
				shortcut.putExtra("duplicate", false);
				// 快捷键的标题.
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

				// 当用户点击快捷键时打开activity的action
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				// Starts this activity without a flag, so tapping the shortcut runs the lock path.
				launchIntent.setComponent(new ComponentName(getPackageName(), getPackageName()+".OneLock"));

				// 快捷键的intent
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
				// 快捷键图标
				Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
						this, R.drawable.key);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
				// 发送广播
				sendBroadcast(shortcut);
			}
		}
		else {
			if (!active) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
						adminComponent);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
						this.getString(R.string.one_key_lock_tip));
				startActivityForResult(intent, 1);
			} else {
				devicePolicyManager.lockNow();
			}
		}
		// Runs after every branch, including straight after the admin request screen is started.
		finish();
	}

}
