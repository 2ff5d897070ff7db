/*
 * Download progress bar of six dots with a percent label, a description line and a cancel button
 * whose clicks go to an optional listener. Progress runs one of two ways: setFileSize then
 * setProgress by size, or setFilesNumber then setFilesDownloaded by file count. Each call selects
 * at most one dot and never unselects any, so earlier dots stay lit until clear. Errors are
 * reported through onErrorOccured to a second optional listener.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class YogaWaitbar extends RelativeLayout {

	public static interface OnErrorDownloading {
		public void onError();
	}

	public static interface OnCancelClickListener {
		public void onCancel();
	}

	private ImageView mDot1;
	private ImageView mDot2;
	private ImageView mDot3;
	private ImageView mDot4;
	private ImageView mDot5;
	private ImageView mDot6;
	private List<ImageView> dots = new ArrayList<ImageView>();
	private TextView mPercents;
	private TextView mCancelBtn;
	private TextView mDownalodDescrText;
	private int step;
	private OnCancelClickListener onCancelClickListener;
	private OnErrorDownloading onErrorDownloading;
	private String downloadDescription;
	private double percentageStep;

	public YogaWaitbar(Context context, AttributeSet attrs) {
		super(context, attrs);

	
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.waitbar, this);

		mDot1 = (ImageView) v.findViewById(R.id.dot1);
		mDot2 = (ImageView) v.findViewById(R.id.dot2);
		mDot3 = (ImageView) v.findViewById(R.id.dot3);
		mDot4 = (ImageView) v.findViewById(R.id.dot4);
		mDot5 = (ImageView) v.findViewById(R.id.dot5);
		mDot6 = (ImageView) v.findViewById(R.id.dot6);
		mPercents = (TextView) v.findViewById(R.id.percents);
		mCancelBtn = (TextView) v.findViewById(R.id.cancelBtn);
		mDownalodDescrText = (TextView) v.findViewById(R.id.downloadDescription);
	
		dots.add(mDot1);
		dots.add(mDot2);
		dots.add(mDot3);
		dots.add(mDot4);
		dots.add(mDot5);
		dots.add(mDot6);

		mCancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(onCancelClickListener!=null){
					onCancelClickListener.onCancel();
				}
			}
		});
	}

	public void clear() {
		for (ImageView dot : dots) {
			dot.setSelected(false);
		}
	}

	public void setDownloadDescription(String description){
		downloadDescription = description;
		mDownalodDescrText.setText(description);
		mDownalodDescrText.setVisibility(View.VISIBLE);
	}
	
	public void setProgress(int progress) {
		// Progress 450 of size 1000 (step 200) gives sel 2 and selects the fourth dot. From 1000
		// up, sel is 5 and nothing is selected.
		int sel = progress / step;
		if(sel<dots.size()-1)
			dots.get(sel+1).setSelected(true);
	}
	
	public void setFilesDownloaded(int number){
		Double pr = percentageStep*number;
		// Each dot covers about 17 percent. With three files (step 33.34), one file gives 1.96,
		// floor 1, so the first dot; two files give 3.92, so the third.
		int sel = (int) Math.floor(pr/17.0);
		// A total of 100 selects the last dot; rounding up can push it past 100, e.g. 3 x 33.34 =
		// 100.02 is shown as 100.
		if(pr>=100) { pr = 100.; sel = 6; }
		DecimalFormat df = new DecimalFormat("#.##");
		mPercents.setText("("+df.format(pr)+"%)");
		if(sel>=1)
			dots.get(sel-1).setSelected(true);
	}
	
	public void setFileSize(int size) {
		// Splits the size into five steps for dots two to six; the first dot is selected at once.
		step = size/(dots.size()-1);
		dots.get(0).setSelected(true);
	}
	
	public void setFilesNumber(double number){
		mPercents.setText("(0,0)%");
		mPercents.setVisibility(View.VISIBLE);
		// Gives 100 per file rounded up to two decimals, so 3 files give 33.34. Zero files give an
		// infinite value, which BigDecimal rejects by throwing.
		percentageStep = new BigDecimal(100/number).setScale(2, BigDecimal.ROUND_UP).doubleValue();
	}

	public void onErrorOccured(){
		if(onErrorDownloading!=null)
			onErrorDownloading.onError();
	}
	
	public void setOnCancelClickListener(
			OnCancelClickListener onCancelClickListener) {
		this.onCancelClickListener = onCancelClickListener;
	}

	public void setOnErrorDownloading(
			OnErrorDownloading onErrorDownloading) {
		this.onErrorDownloading = onErrorDownloading;
	}

}
