/*
 * Feeds the music and relax tracks to a list: addItem appends a track, clear drops them all, and
 * getView hands each row to its track's showTo. A row view is inflated once and then recycled, so
 * showTo must set every field it shows. These methods send no change notice, so callers must
 * refresh the list after changing it.
 */
package com.soldaria.yogacom.pro.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.MusicTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * The music and relax track rows; each track fills its own options_list_row.
 */
public class MusicAdapter extends BaseAdapter {

	private List<MusicTrack> mData = new ArrayList<MusicTrack>();

	private LayoutInflater mLayoutInflater;

	private Activity mActivity;

	public MusicAdapter(Activity activity) {
		mActivity = activity;
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(MusicTrack track) {
		mData.add(track);
	}

	public void clear() {
		mData.clear();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public MusicTrack getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is cleared and filled again.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.options_list_row, null);
		}
		// A reused row can still carry another track's values until showTo writes over them.
		mData.get(position).showTo(mActivity, view, position, 0);
		return view;
	}
}
