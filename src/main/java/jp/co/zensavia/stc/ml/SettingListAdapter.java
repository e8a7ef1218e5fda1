/*
 * Routes a tapped settings row to the screen that edits or shows it. The row id is first stored in
 * the activity's mEditSettingItem, then matched by exact string. License, the camera text fields,
 * the two-choice video items and Log each get their own fragment, built with the row's data in a
 * Bundle. Each fragment is added over R.id.activity_main with the OPEN transition, so its slide-in
 * animator runs. An unmatched id only updates mEditSettingItem.
 */
package jp.co.zensavia.stc.ml;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class SettingListAdapter
		implements SettingItemFragment.OnListFragmentInteractionListener {

	private MainActivity mActivity = null;

	public SettingListAdapter(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onListFragmentInteraction(SettingContent.SettingItem item) {
		// Recorded for every tap, including ids that no branch below handles.
		mActivity.mEditSettingItem = item.id;

		if (item.id.compareTo("License") == 0) {
			FragmentManager fragmentManager;
			FragmentTransaction fragmentTransaction;

			LicenseFragment fragment = new LicenseFragment();

			Bundle arg = new Bundle();
			arg.putString("value", item.value);
			fragment.setArguments(arg);

			fragmentManager = mActivity.getFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// add leaves the list fragment in place beneath the new one.
			fragmentTransaction.add(R.id.activity_main, fragment);
			fragmentTransaction.commit();
		}
		else if (item.id.compareTo("cam_name") == 0 ||
				 item.id.compareTo("cam_channel") == 0 ||
				 item.id.compareTo("cam_auth") == 0) {

			FragmentManager fragmentManager;
			FragmentTransaction fragmentTransaction;

			// These three keys share one text editor, which tells them apart by the item key.
			SettingEditFragment fragment = new SettingEditFragment();

			Bundle arg = new Bundle();
			arg.putString("item", item.id);
			arg.putString("value", item.value);
			fragment.setArguments(arg);

			fragmentManager = mActivity.getFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.add(R.id.activity_main, fragment);
			fragmentTransaction.commit();
		}
		else if (item.id.compareTo("video_reso") == 0 ||
				 item.id.compareTo("video_standard") == 0 ) {

			FragmentManager fragmentManager;
			FragmentTransaction fragmentTransaction;

			SettingEditSwitchFragment fragment = new SettingEditSwitchFragment();

			Bundle arg = new Bundle();
			arg.putString("item", item.id);
			arg.putString("value", item.value);
			arg.putString("value1", item.value1);
			arg.putString("value1Lbl", item.value1Lbl);
			arg.putString("value2", item.value2);
			arg.putString("value2Lbl", item.value2Lbl);
			fragment.setArguments(arg);

			fragmentManager = mActivity.getFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.add(R.id.activity_main, fragment);
			fragmentTransaction.commit();

		}
		else if (item.id.compareTo("Log") == 0) {
			FragmentManager fragmentManager;
			FragmentTransaction fragmentTransaction;

			LogItemFragment fragment = new LogItemFragment();

			Bundle arg = new Bundle();
			// The log directory is read from the activity singleton rather than from mActivity.
			arg.putString("logdir", MainActivity.getInstance().mLogDir);
			fragment.setArguments(arg);

			fragmentManager = mActivity.getFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.add(R.id.activity_main, fragment);
			fragmentTransaction.commit();
		}
	}
}
