/*
 * Models a checkbox option row: showTo writes the title, if one is set, and shows the checked or
 * plain checkbox. setOptionSelected only changes the flag, so the image changes on the next
 * showTo.
 */
package com.soldaria.yogacom.pro.beans;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;

public class Option implements IVizualizer {

    private String optionTitle;
    private boolean isOptionSelected;
    private View mView;
    private ImageView ivCheckBox;

    public void setOptionTitle(String optionTitle) {
        this.optionTitle = optionTitle;
    }

    public void setOptionSelected(boolean isOptionSelected) {
        this.isOptionSelected = isOptionSelected;
    }

    @Override
    public void showTo(Activity ctx, View mView, int pos, int itemType) {
        this.mView = mView;
        if (mView != null) {
            // A null title leaves the view's current text in place.
            if (optionTitle != null) {
                TextView tvOptionTitle = (TextView) mView
                        .findViewById(R.id.optionTitle);
                tvOptionTitle.setText(optionTitle);
            }
            ivCheckBox = (ImageView) mView.findViewById(R.id.checkImg);
            ivCheckBox
                    .setImageResource(isOptionSelected ? R.drawable.checkbox_checked
                            : R.drawable.checkbox);
        }
    }

}
