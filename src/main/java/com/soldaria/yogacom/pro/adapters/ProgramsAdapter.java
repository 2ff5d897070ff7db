/*
 * Adapter for the program list with separators. It wires each program row's options, delete and
 * edit buttons. Each click handler reads the row position from the clicked view's tag.
 * mOptionsModePos tracks the one row whose options panel was last opened. Delete confirms, removes
 * the program from the user database, then asks the hosting MyProgramsActivity to rebuild. Edit
 * opens EditProgramActivity with the program id, asking for confirmation first when the program is
 * read-only.
 */
package com.soldaria.yogacom.pro.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldaria.yogacom.pro.EditProgramActivity;
import com.soldaria.yogacom.pro.MyProgramsActivity;
import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.IVizualizer;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ProgramsAdapter extends BaseAdapter {
	private static final String TAG = "ProgramsAdapter";

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR_ITEM = 1;
	private static final int TYPE_COUNT = 2;
	
	/**
	 * Extra key that carries the program id to EditProgramActivity.
	 */
	private static final String PROGRAM_ID = "program_id";

	private List<IVizualizer> mData = new ArrayList<IVizualizer>();

	private Set<Integer> mSeparatorSet = new TreeSet<Integer>();

	private LayoutInflater mInflater;
	
	private Activity mActivity;
	
	/**
	 * Position of the row whose options were last opened, or -1 for none. resetOptionsOn and a
	 * confirmed delete of that row set it back to -1.
	 */
	private int mOptionsModePos = -1;
	
	private DBHelper dbHelper;

	public ProgramsAdapter(Activity activity) {
		mActivity = activity;
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		dbHelper = DBHelper.getInstance(activity);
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

	public void addSeparatorItem(IVizualizer sepItem) {
		mData.add(sepItem);

		mSeparatorSet.add(mData.size() - 1); // save separator position
	}
	
	public void clear() {
		mData.clear();
		mSeparatorSet.clear();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return mSeparatorSet.contains(position) ? TYPE_SEPARATOR_ITEM : TYPE_ITEM;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		int type = getItemViewType(position);

		if (view == null) {
			switch (type) {
				case TYPE_ITEM:
					view = mInflater.inflate(R.layout.program_list_row_edit, null);
					break;
				case TYPE_SEPARATOR_ITEM:
					view = mInflater.inflate(R.layout.asana_list_sep_row, null);
					break;
			}
		}
		mData.get(position).showTo(mActivity, view, position, type);
		
		if (type == TYPE_ITEM) {
			// Only non-separator rows are Program objects. The listeners are attached again on
			// each bind.
			Program program = (Program) getItem(position);
			program.setOptionsClickListener(optionsClickListener);
			program.setDeleteClickListener(deleteClickListener);
			program.setEditClickListener(editClickListener);			
		}
		
		return view;
	}
	
	public void resetOptionsOn() {
		mOptionsModePos = -1;
	}
	
	View.OnClickListener optionsClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			// The tag must hold the row position as an Integer.
			int position = (Integer) clickedView.getTag();
			final Program program = (Program) getItem(position);
			
			// Tapping the same row toggles its options. Tapping another row closes the previous
			// one and opens this one. For example, with row 2 open, tapping row 5 closes 2 and
			// sets the position to 5. Toggling off leaves the position unchanged.
			if (mOptionsModePos >= 0) {
				if (mOptionsModePos == position) {
					program.setOptionsMode(!program.isOptionsOn(), true);
				} else {
					Program prevProgram = (Program) getItem(mOptionsModePos);
					prevProgram.setOptionsMode(false, true);
					
					mOptionsModePos = position;
					program.setOptionsMode(true, true);
				}
			} else {
				mOptionsModePos = position;
				program.setOptionsMode(true, true);
			}
		}
	};

	View.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			final int position = (Integer) clickedView.getTag();
						
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    	builder.setMessage(mActivity.getString(R.string.AreYouSureWantToDeleteThisProgram));
	    	builder.setPositiveButton(mActivity.getString(R.string.Delete), new android.content.DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		final Program program = (Program) getItem(position);
		    		
		    		// Clears the tracked row before the list is rebuilt without it.
		    		if (mOptionsModePos == position) mOptionsModePos = -1;
		    		
		    		// The cast below needs the adapter to be hosted by MyProgramsActivity, whose
		    		// updateAdapter reloads the rows.
		    		dbHelper.deleteProgramFromUserDb(program.getId());
		    		
					((MyProgramsActivity) mActivity).updateAdapter();
		    	}
	    	});
	    	builder.setNegativeButton(mActivity.getString(R.string.Cancel), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
	    	builder.create().show();
		}
	};
	
	View.OnClickListener editClickListener = new View.OnClickListener() {
		public void onClick(View clickedView) {
			int position = (Integer) clickedView.getTag();
			
			final Program program = (Program) getItem(position);
			
			// Read-only programs need a confirmation before they are opened for editing. Other
			// programs open at once.
			if (program.isReadonly()) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		    	builder.setMessage(mActivity.getString(R.string.AreYouSureYouWantToMakeThisProgramEditable_YoullMissProgramVoices))
		    	       .setPositiveButton(mActivity.getString(R.string.Ok), new android.content.DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				    		
				    		Intent intent = new Intent(mActivity, EditProgramActivity.class);
				    		intent.putExtra(PROGRAM_ID, program.getId());
				    		mActivity.startActivity(intent);
				    	}
			    	}).
		    	       setNegativeButton(mActivity.getString(R.string.Cancel), new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					}).
					create();
		    	builder.show();
				
			} else {
				Intent intent = new Intent(mActivity, EditProgramActivity.class);
	    		intent.putExtra(PROGRAM_ID, program.getId());
	    		mActivity.startActivity(intent);
			}
		}
	};
}
