package com.quatezo.wmfp.portal.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.portal.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list fragment representing a list of EngineMenus. This fragment supports list items being
 * given an 'activated' state upon selection. This helps indicate which item is currently being viewed in a
 * {@link EngineMenuDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class EngineMenuListFragment extends ListFragment {

	private static final String TAG = "EngineMenuListFragment";

	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private int[] mIcons;

	/**
	 * The fragment's current callback object, which is notified of list item clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * A callback interface that all activities containing this fragment must implement. This mechanism keeps us
	 * notified when a item has been selected.
	 */
	public interface Callbacks {
		/**
		 * Callback for when a item has been selected.
		 */
		public void onItemSelected(String itemId);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that only logs. Used only when this fragment is not
	 * attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String itemId) {
			Log.d(TAG, "onItemSelected(), id=" + itemId);
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment(e.g. upon screen orientation
	 * changes).
	 */
	public EngineMenuListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> engineMenuTitleList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
				R.array.engine_array)));
		// Must line up one-to-one with the entries of R.array.engine_array. Indexes 6 and 7 are
		// the route and voice entries that are removed below.
		Integer[] engineMenuIconsInteger = new Integer[] { R.drawable.system_info, R.drawable.setting,
				R.drawable.server_ip, R.drawable.position, R.drawable.app, R.drawable.internet, R.drawable.route,
				R.drawable.voice, R.drawable.sn, R.drawable.restart,R.drawable.power};
		ArrayList<Integer> engineMenuIconsList = new ArrayList<>(Arrays.asList(engineMenuIconsInteger));

		// Runs once; the break skips the removal when the channel id is "0".
		do {
			if ("0".equals(GlobalData.ChannelId)) {
				break;
			}

			/**
			 * else, remove the route and voice entries from both titles and icons
			 */
			engineMenuTitleList.remove(6);
			// Removing index 6 twice drops entries 6 and 7, because the list shifts left after the
			// first removal. For example, 11 icons become 9.
			engineMenuTitleList.remove(6);
			engineMenuIconsList.remove(6);
			engineMenuIconsList.remove(6);
		} while (false);

		int index = 0;
		String[] engineMenuTitle = engineMenuTitleList.toArray(new String[0]);
		this.mIcons = new int[engineMenuIconsList.size()];
		for (int icon : engineMenuIconsList) {
			this.mIcons[index++] = icon;
		}

		// When the counts differ, no adapter is set, but mIcons is still filled and is indexed in
		// onViewCreated.
		if (engineMenuTitle.length != mIcons.length) {
			Log.e(TAG, "onCreate(), fatal error!!! menu's title and icon not fit!!!");
			return;
		}

		setListAdapter(new MenuListAdapter(getActivity(), engineMenuTitle, mIcons));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}

		/**
		 * if intent with menu index, select it and display it
		 */
		Intent intent = getActivity().getIntent();
		Log.d(TAG, "onViewCreated(), intent=" + intent);
		if (null != intent && intent.hasExtra("item")) {
			// The id passed on is the icon's drawable resource id as a string, not the position.
			// The "item" extra indexes the list after any removal, and a value outside
			// 0..mIcons.length-1 throws ArrayIndexOutOfBoundsException.
			mCallbacks.onItemSelected(String.valueOf(mIcons[intent.getIntExtra("item", 0)]));
		} else {
			/*
			 * default select the first item when it create, or the item restored above
			 */
			mCallbacks.onItemSelected(String.valueOf(mIcons[mActivatedPosition == ListView.INVALID_POSITION ? 0 : mActivatedPosition]));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Fails fast, because mCallbacks is cast from the activity on the next line.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		Log.w(TAG, "onListItemClick(), position=" + position + ", id=" + id + ", res ids:"
				+ String.valueOf(Arrays.asList(new int[][]{mIcons})));
		setActivatedPosition(position);
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(String.valueOf(mIcons[position]));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when
	 * touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Uses getListView(), so this must be called only after the fragment's view exists.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			// Clears the old checked row before mActivatedPosition is overwritten below.
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
}
