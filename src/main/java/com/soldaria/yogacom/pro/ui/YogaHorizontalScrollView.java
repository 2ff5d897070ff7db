/*
 * Frame that wraps a horizontal scroll view and overlays left and right arrow images showing
 * whether more content lies past either edge. The attribute constructor builds the scroll view and
 * both arrows, and addView then routes the layout's own children into the scroll view. The inner
 * scroll view reports each scroll to onScrollChanged(boolean, boolean), which toggles the arrows.
 * Only that constructor builds these parts; the other two leave the frame empty.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.soldaria.yogacom.pro.R;

public class YogaHorizontalScrollView extends FrameLayout {

	private class AHorizontalScrollView extends HorizontalScrollView {

		public AHorizontalScrollView(Context context) {
			super(context);

		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			// Left shows once scrolled past 0. Right shows while the content width from the
			// current scroll position to the end exceeds mOffset. At density 2, mOffset is 800 px:
			// a range of 2000 with offset 1300 leaves 700, so the right arrow hides.
			YogaHorizontalScrollView.this.onScrollChanged(l > 0,
					computeHorizontalScrollRange()
							- computeHorizontalScrollOffset() > mOffset);
		}
	}

	/**
	 * True only while the constructor adds its own views, so addView sends them straight to the
	 * frame.
	 */
	private boolean mSetup;
	private View mChildContainer;
	private HorizontalScrollView mHSV;
	private ImageView mLeftIndicator;
	private ImageView mRightIndicator;
	private int mOffset;

	public YogaHorizontalScrollView(Context context) {
		super(context);
	}

	public YogaHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSetup = true;
		// add the HorizontalScrollView
		mHSV = new AHorizontalScrollView(context);
		mHSV.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		mHSV.setHorizontalScrollBarEnabled(false);
		mHSV.setBackgroundColor(Color.TRANSPARENT);
		mHSV.setHorizontalFadingEdgeEnabled(false);
		super.addView(mHSV);

		// add the LEFT indicator
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT);
		mLeftIndicator = new ImageView(context);
		mLeftIndicator.setBackgroundResource(R.drawable.left_indicator);
		lp.gravity = Gravity.LEFT;
		mLeftIndicator.setLayoutParams(lp);
		mLeftIndicator.setVisibility(View.GONE);
		super.addView(mLeftIndicator);

		// add the RIGHT indicator
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT);
		mRightIndicator = new ImageView(context);
		mRightIndicator.setImageResource(R.drawable.right_indicator);
		lp.gravity = Gravity.RIGHT;
		mRightIndicator.setLayoutParams(lp);
		// The right arrow starts visible and the left one hidden, matching a view that has not
		// been scrolled.
		super.addView(mRightIndicator);

		float f = context.getResources().getDisplayMetrics().density;

		mOffset = (int) (400 * f); // for position indicators, change the value
									// to where you want them to start/stop
		mSetup = false;
	}

	/**
	 * Called when HorizontalScrollView has scrolled
	 * 
	 * @param left
	 *            Is there more to the left?
	 * @param right
	 *            Is there more to the right?
	 */
	protected void onScrollChanged(boolean left, boolean right) {
		mLeftIndicator.setVisibility(left ? View.VISIBLE : View.GONE);
		mRightIndicator.setVisibility(right ? View.VISIBLE : View.GONE);
	}

	public YogaHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * Allows addition of views in xml to have those views added to the
	 * HorizontalScrollView's child
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The first ViewGroup child after setup goes into the scroll view and becomes the
		// container. Later ViewGroup children go into that container, and any other view is added
		// to the frame itself.
		if (mSetup || !(child instanceof ViewGroup)) {
			super.addView(child, index, params);
		} else {
			if (mChildContainer == null) {
				mChildContainer = child;
				mHSV.addView(child, index, params);
			} else {
				ViewGroup vg = (ViewGroup) mChildContainer;
				if (vg != null) {
					vg.addView(child, index, params);
				}
			}
		}
	}
}
