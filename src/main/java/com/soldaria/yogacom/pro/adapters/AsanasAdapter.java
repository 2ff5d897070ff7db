/*
 * List adapter that mixes item rows and separator rows and offers a letter index for fast
 * scrolling. Callers add items in display order, and addSeparatorItem records the position of each
 * separator. getItemViewType uses those positions to choose the layout, and each item draws itself
 * through showTo with its position and type. addSections supplies a map from letter to list
 * position, and getPositionForSection reads it through the sorted letter list.
 */
package com.soldaria.yogacom.pro.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.IVizualizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AsanasAdapter extends BaseAdapter implements SectionIndexer {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_COUNT = 2;

	/**
	 * Row data in display order. mSeparatorSet holds positions in this list, so it stays correct
	 * only while items are appended in order.
	 */
	private List<IVizualizer> mData = new ArrayList<IVizualizer>();
	private Set<Integer> mSeparatorSet = new TreeSet<Integer>();
	private Map<String, Integer> mSections = new HashMap<String, Integer>();
	private List<String> mLetters = new ArrayList<String>();

	private LayoutInflater mLayoutInflater;

	private Activity mActivity;

	public AsanasAdapter(Activity activity) {
		mActivity = activity;
		
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * sections maps each letter to the list position returned for it. Its letters replace those
	 * held before and are kept in natural String order.
	 */
	public void addSections(Map<String, Integer> sections) {
		mSections = sections;
		Set<String> letterSet = mSections.keySet();

		mLetters.clear();
		mLetters.addAll(letterSet);
		// Sorting keeps section i equal to getSections()[i]. For example, {"B"=12, "A"=0} gives
		// ["A","B"], and section 1 maps to position 12.
		Collections.sort(mLetters);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItem(final IVizualizer item) {
		mData.add(item);
	}

	public void addSeparatorItem(final IVizualizer item) {
		mData.add(item);
		// save separator position
		mSeparatorSet.add(mData.size() - 1);
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		return mSeparatorSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public Object[] getSections() {
		return mLetters.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		String letter = mLetters.get(section);

		// Unboxing fails if the letter has no entry. The section must also be a valid index into
		// mLetters.
		int index = mSections.get(letter);
		return index;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Always 0, so every position reports the first section.
		return 0;
	}
	
	/**
	 * Sections and letters are kept until a later addSections replaces them.
	 */
	public void clear() {
		mData.clear();
		mSeparatorSet.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		int type = getItemViewType(position);

		// A recycled view is reused as is. Declaring two view types lets ListView hand back a view
		// of the matching layout.
		if (view == null) {
			switch (type) {
				case TYPE_ITEM:
					view = mLayoutInflater.inflate(R.layout.asanas_list_row, null);
					break;
	
				case TYPE_SEPARATOR:
					view = mLayoutInflater.inflate(R.layout.asana_list_sep_row, null);
					break;
	
				default:
					break;
			}
		}
		// The type is passed on so the item can draw itself as either a separator or a row.
		mData.get(position).showTo(mActivity, view, position, type);

		return view;
	}
}
