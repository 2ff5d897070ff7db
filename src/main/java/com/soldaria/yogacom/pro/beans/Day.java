/*
 * Models one calendar cell and paints it: the day number in white when enabled or in a disabled
 * color otherwise, a background picked from selection and current-day state, and a training marker
 * behind the number. showTo stores the bound view so setSelected can repaint the background later
 * without a rebind. Selection wins: a selected cell uses the pressed background whether or not it
 * is today.
 */
package com.soldaria.yogacom.pro.beans;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;

import java.util.Calendar;

public class Day implements IVizualizer {

    private int dayOfMonth;
    private boolean isCurrentDay;
    private boolean isTrainingDay;
    private boolean isSelected;
    private boolean isEnabled;
    private Calendar date;
    /**
     * Last view passed to showTo; null before the first bind.
     */
    private View mView;

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isTrainingDay() {
        return isTrainingDay;
    }

    public void setTrainingDay(boolean isTrainingDay) {
        this.isTrainingDay = isTrainingDay;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public Day(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public boolean isCurrentDay() {
        return isCurrentDay;
    }

    public void setCurrentDay(boolean isCurrentDay) {
        this.isCurrentDay = isCurrentDay;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        // Before any bind only the flag changes; showTo applies it later.
        if (mView != null) {
            if (isCurrentDay) {
                mView.setBackgroundResource(!this.isSelected ? R.drawable.calendar_day_current
                        : R.drawable.calendar_day_pressed);
            } else {
                mView.setBackgroundResource(!this.isSelected ? R.drawable.calendar_day
                        : R.drawable.calendar_day_pressed);
            }
        }
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public void showTo(Activity ctx, View mView, int pos, int itemType) {
        this.mView = mView;
        TextView tv = (TextView) mView.findViewById(R.id.dayNumber);
        tv.setText(Integer.toString(dayOfMonth));
        tv.setTextColor(ctx.getResources().getColor(
                isEnabled ? android.R.color.white : R.color.DisabledDateColor));
        mView.setBackgroundResource(R.drawable.calendar_day);
        if (isCurrentDay) {
            mView.setBackgroundResource(isSelected ? R.drawable.calendar_day_pressed
                    : R.drawable.calendar_day_current);
        } else {
            mView.setBackgroundResource(!isSelected ? R.drawable.calendar_day
                    : R.drawable.calendar_day_pressed);
        }
        // Non-training days get a null background on the number, so a reused view drops an earlier
        // marker.
        tv.setBackgroundDrawable(isTrainingDay ? ctx.getResources()
                .getDrawable(R.drawable.calendar_training) : null);
    }
}
