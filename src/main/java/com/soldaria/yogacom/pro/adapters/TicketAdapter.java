/*
 * Adapter for Ticket rows in one layout. Callers append, remove by index or clear items, and each
 * ticket draws itself through showTo with view type 0. None of these methods calls
 * notifyDataSetChanged, so the caller refreshes the list after changes.
 */
package com.soldaria.yogacom.pro.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.Ticket;

import java.util.ArrayList;
import java.util.List;

public class TicketAdapter extends BaseAdapter {

	private List<Ticket> mData = new ArrayList<Ticket>();

	private LayoutInflater mLayoutInflater;

	private Activity mActivity;

	public TicketAdapter(Activity activity) {
		mActivity = activity;
		
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Ticket getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItem(Ticket item) {
		mData.add(item);
	}
	
	public void clear() {
		mData.clear();
	}
	
	/**
	 * The index must be in range, or List.remove throws.
	 */
	public void removeItem(int position){
		mData.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.ticket, null);
		}
		// A recycled view is rebound to the ticket at this position.
		mData.get(position).showTo(mActivity, view, position, 0);

		return view;
	}

}
