package com.quatezo.wmfp.portal.engine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;

import com.quatezo.wmfp.portal.R;

/**
 * An activity representing a single EngineMenu detail screen. The {@link EngineMenuListActivity} presents a list of
 * EngineMenus and {@link EngineMenuDetailFragment} is used to present a EngineMenu's detail.
 */
public class EngineMenuDetailActivity extends FragmentActivity {

	private static final String TAG = "MenuDetailActivity";

	/**
	 * The detail fragment key events are forwarded to: the one this activity adds, or after a
	 * recreation with saved state the one restored into the container.
	 */
	private EngineMenuDetailFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enginemenu_detail);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and give it the item id extracted from the intent.
			String itemId = getIntent().getStringExtra(EngineMenuDetailFragment.ARG_ITEM_ID);
			Log.d(TAG, "onCreate(), itemId=" + itemId);
			Bundle arguments = new Bundle();
			// Same key that EngineMenuListActivity.onItemSelected uses for the detail fragment's
			// arguments.
			arguments.putString(EngineMenuDetailFragment.ARG_ITEM_ID, itemId);
			fragment = new EngineMenuDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.enginemenu_detail_container, fragment).commit();
		} else {
			fragment = (EngineMenuDetailFragment) getSupportFragmentManager().findFragmentById(R.id.enginemenu_detail_container);
		}
	}

	@Override
    protected void onDestroy() {
		// Drops the reference so no key event is forwarded once the activity is being destroyed.
		fragment = null;
	    super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (fragment != null) {
			// The fragment's return value is ignored, so the activity's own key handling always
			// runs too.
			fragment.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpTo(this, new Intent(this,
					EngineMenuListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
