/*
 * Keeps the Day cells of the calendar grid in a list that callers fill with addItem and empty with
 * clear. Each cell view is inflated once and then recycled, and its Day fills it through showTo.
 * None of these methods notifies the grid, so after changing the list the caller must ask the grid
 * to refresh.
 */
package com.soldaria.yogacom.pro.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.Day;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the calendar grid, all using one layout.
 */
public class CalendarAdapter extends BaseAdapter {

	private List<Day> mData = new ArrayList<Day>();

	private LayoutInflater mLayoutInflater;

	private Activity mActivity;

	public CalendarAdapter(Activity activity) {
		mActivity = activity;

		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Day getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across a clear and a refill.
		return position;
	}

	public void addItem(Day item) {
		mData.add(item);
	}

	public void clear() {
		mData.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			// Inflated only when there is no recycled view. A reused view is passed on as it is
			// and is filled again in full by showTo.
			view = mLayoutInflater.inflate(R.layout.calendar_day, null);
		}
		// The last argument is the item type. This adapter has only one layout, so it always
		// passes 0.
		mData.get(position).showTo(mActivity, view, position, 0);

		return view;
	}

}
