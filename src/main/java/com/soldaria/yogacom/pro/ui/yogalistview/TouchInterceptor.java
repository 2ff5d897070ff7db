/*
 * Extends ListView so that one row at a time can be dragged. A press on a row's drag handle is
 * intercepted, and the row then follows the finger through its Y translation. On release, the row
 * under the finger becomes the target. mDragFrom is INVALID_POSITION whenever no drag is running,
 * and a drag ends on either release or cancel.
 */
package com.soldaria.yogacom.pro.ui.yogalistview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.soldaria.yogacom.pro.R;

/**
 * A list whose rows are dragged to another place by their drag handle (R.id.dragView): the row
 * follows the finger, and where it is let go the DropListener gets its old and new position.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private View mDragView;
	private int mDragFrom = INVALID_POSITION;
	private float mDownY;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				// pointToPosition gives an adapter position; subtracting the first visible one
				// gives the child index among the views on screen.
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.dragView);
				if (handle != null) {
					Rect r = new Rect();
					handle.getDrawingRect(r);
					// getDrawingRect is in the handle's own coordinates; this moves it into the
					// list's, where the event coordinates are.
					offsetDescendantRectToMyCoords(handle, r);
					if (r.contains((int) ev.getX(), (int) ev.getY())) {
						mDragView = row;
						mDragFrom = position;
						mDownY = ev.getY();
						// Returning true takes over the gesture, so the following move and up
						// events come to onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragView.setTranslationY(ev.getY() - mDownY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragView.setTranslationY(0);
			// Uses the list's horizontal middle, so the target row is found from the height alone
			// even if the finger left the rows sideways.
			int to = pointToPosition(getWidth() / 2, (int) ev.getY());
			if (to == INVALID_POSITION) {
				// Let go above or below the rows: the first or the last place.
				to = ev.getY() < getChildAt(0).getTop() ? getFirstVisiblePosition() : getCount() - 1;
			}
			int from = mDragFrom;
			mDragFrom = INVALID_POSITION;
			// A cancel only puts the row back; the listener is called only for a real release at a
			// different position.
			if (ev.getAction() == MotionEvent.ACTION_UP && to != from) {
				mDropListener.drop(from, to);
			}
			break;
		}
		return true;
	}
}
