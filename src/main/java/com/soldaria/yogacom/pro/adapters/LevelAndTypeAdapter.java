/*
 * Adapter for a list of options with one selected entry tracked by index. setSelected clears the
 * flag on the old option and sets it on the new one. The list passed to the constructor is kept by
 * reference, so the caller's Option objects are the ones changed. Each row draws itself through
 * showTo.
 */
package com.soldaria.yogacom.pro.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.Option;

import java.util.List;

public class LevelAndTypeAdapter extends BaseAdapter {

	private List<Option> mData;

	private LayoutInflater mLayoutInflater;

	private Activity mActivity;
	
	/**
	 * Starts at 0. Option 0 is treated as selected without its flag ever being set here.
	 */
	private int mSelectedIndex = 0;

	public LevelAndTypeAdapter(Activity activity, List<Option> options) {
		mActivity = activity;
		
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mData = options;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Option getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setSelected(int index) {
		if (mSelectedIndex != index) {
			// A repeated or out-of-range index changes nothing. This method does not call
			// notifyDataSetChanged, so the caller has to refresh the list.
			if (index >= 0 && index < mData.size()) {
				mData.get(mSelectedIndex).setOptionSelected(false);
				mSelectedIndex = index;
				mData.get(mSelectedIndex).setOptionSelected(true);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.options_list_row, null);
		}
		mData.get(position).showTo(mActivity, view, position, 0);

		return view;
	}
	
}
