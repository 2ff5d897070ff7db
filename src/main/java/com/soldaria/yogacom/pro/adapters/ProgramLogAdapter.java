/*
 * Holds the training log entries of one day for a list view. Entries are added, removed or cleared
 * by the caller, and each row is drawn by the entry's own showTo into a program_log_row view that
 * is inflated once and then recycled. None of the changing methods notifies the list, so the
 * caller must trigger a redraw after adding, removing or clearing.
 */
package com.soldaria.yogacom.pro.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.ProgramLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Training log entries of one day, all using one layout.
 */
public class ProgramLogAdapter extends BaseAdapter {

	private List<ProgramLog> mData = new ArrayList<ProgramLog>();

	private LayoutInflater mLayoutInflater;

	private Activity mActivity;

	public ProgramLogAdapter(Activity activity) {
		mActivity = activity;

		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ProgramLog getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItem(ProgramLog item) {
		mData.add(item);
	}

	public void removeItem(ProgramLog item) {
		// List.remove(Object) drops the first element that equals item and leaves the list
		// unchanged when there is none.
		mData.remove(item);
	}

	public void clear() {
		mData.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.program_log_row, null);
		}
		// The whole row is filled again because a recycled row may still hold another entry's
		// values.
		mData.get(position).showTo(mActivity, view, position, 0);

		return view;
	}

}
