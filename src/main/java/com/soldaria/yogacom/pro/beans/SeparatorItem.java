/*
 * Group header row: showTo writes the title, given to the constructor or setTitle, into the
 * groupTitle text view.
 */
package com.soldaria.yogacom.pro.beans;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;

public class SeparatorItem implements IVizualizer {

    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public SeparatorItem() {

    }

    public SeparatorItem(String type) {
        title = type;
    }

    @Override
    public void showTo(Activity ctx, View mView, int pos, int itemType) {
        TextView tvAsanaPosType = (TextView) mView.findViewById(R.id.groupTitle);
        tvAsanaPosType.setText(title);

    }

}
