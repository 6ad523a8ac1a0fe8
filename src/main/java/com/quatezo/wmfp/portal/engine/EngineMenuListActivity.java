package com.quatezo.wmfp.portal.engine;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.portal.R;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.ShellUtils;

import java.io.File;

/**
 * An activity representing a list of EngineMenus. The activity presents the list of items and
 * item details side-by-side using two panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a {@link EngineMenuListFragment} and the item details is a
 * {@link EngineMenuDetailFragment}.
 * <p>
 * This activity also implements the required {@link EngineMenuListFragment.Callbacks} interface to listen for item selections.
 */
public class EngineMenuListActivity extends FragmentActivity implements EngineMenuListFragment.Callbacks {

	private static final String TAG = "EngineMenuListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_enginemenu_twopane);
		Log.d(TAG, "onCreate(), here!");

		// The list fragment must be declared in the two-pane layout, so it and its list view exist
		// once setContentView returns; otherwise this is null.
		EngineMenuListFragment fragment = (EngineMenuListFragment) getSupportFragmentManager().findFragmentById(R.id.enginemenu_list);
		fragment.setActivateOnItemClick(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so the script runs again each time the activity comes back to
		// the foreground. It runs on its own thread to keep shell work off the UI thread.
		if (FileUtils.isFileExist(PathCfg.getDir4AutoBin() + File.separator + Constant.ROUTE_STATIC_SH)) {
			new Thread(){
				@Override
				public void run() {
					Log.d(TAG, "onResume(), execute static route shell script");
					ShellUtils.execCmd(PathCfg.getDir4AutoBin() + File.separator + Constant.ROUTE_STATIC_SH);
				};
			}.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Callback method from {@link EngineMenuListFragment.Callbacks} indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		Log.d(TAG, "onItemSelected(), id=" + id);
			Bundle arguments = new Bundle();
			arguments.putString(EngineMenuDetailFragment.ARG_ITEM_ID, id);

			EngineMenuDetailFragment fragment = new EngineMenuDetailFragment();
			fragment.setArguments(arguments);

			// Replace rather than add, so the container only ever holds the detail for the latest
			// selection.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.enginemenu_detail_container, fragment).commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hands the key on to the detail pane's fragment, as EngineMenuDetailActivity does (MENU
		// types the "." into IP fields).
		EngineMenuDetailFragment fragment = (EngineMenuDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.enginemenu_detail_container);
		if (fragment != null) {
			fragment.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();

		// Home, back and forward keys return to the launch activity
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_FORWARD) {
			Log.d(TAG, "event.getScanCode=" + keyEvent.getScanCode());
			// Only the down event starts the launch activity. It returns true so the event goes no
			// further, and the activity finishes so it does not stay on the back stack.
			if (KeyEvent.ACTION_DOWN == keyEvent.getAction()) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getPackageName(),
						Constant.LAUNCHER_ACTIVITY_NAME));
				intent.setAction("android.intent.action.VIEW");
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(keyEvent);
	}
}
