/*
 * Editable list adapter with a single row layout. It is also the remove and drop listener for a
 * drag-and-drop list, so removals and reorders change the backing list directly. Items draw
 * themselves through showTo with view type 0.
 */
package com.soldaria.yogacom.pro.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.IVizualizer;
import com.soldaria.yogacom.pro.ui.yogalistview.DropListener;
import com.soldaria.yogacom.pro.ui.yogalistview.RemoveListener;

import java.util.ArrayList;
import java.util.List;

public class CleanAdapter extends BaseAdapter implements RemoveListener, DropListener {

	private List<IVizualizer> mData = new ArrayList<IVizualizer>();

	private LayoutInflater mLayoutInflater;

	private Activity mActivity;

	public CleanAdapter(Activity activity) {
		mActivity = activity;
		
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public IVizualizer getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItem(IVizualizer item) {
		mData.add(item);
	}
	
	public void clear() {
		mData.clear();
	}
	
	public void removeItem(int position){
		mData.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			// Every row uses the same edit layout.
			view = mLayoutInflater.inflate(R.layout.asanas_list_row_edit, null);
		}
		mData.get(position).showTo(mActivity, view, position, 0);

		return view;
	}

	@Override
	public void onRemove(int which) {
		// An out-of-range index is ignored. Unlike onDrop, this method does not call
		// notifyDataSetChanged.
		if (which < 0 || which >= mData.size()) return;
		mData.remove(which);
	}

	@Override
	public void onDrop(int from, int to) {
		// Removes the item, then inserts it at index to in the shortened list. For example,
		// [A,B,C] with from 0 and to 2 gives [B,C,A].
		IVizualizer temp = mData.get(from);
		mData.remove(from);
		mData.add(to, temp);
		notifyDataSetChanged();

	}

}
