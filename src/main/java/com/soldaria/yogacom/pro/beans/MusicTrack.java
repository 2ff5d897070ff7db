/*
 * Models a selectable music track row whose paid state is recomputed on every showTo, so a value
 * from setPaid lasts only until the next bind. With the premium preference on, nothing is paid;
 * otherwise a track with no identifier is free when its id is 0 to 6, and one with an identifier
 * is free for "001", "002", "003" or an empty string. Paid rows show the pro badge and hide the
 * checkbox; free rows show the checkbox in its checked or plain state.
 */
package com.soldaria.yogacom.pro.beans;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;

public class MusicTrack implements IVizualizer {

    private String identifier;
    private boolean isTrackSelected;
    private String title;
    private boolean isPaid;
    private boolean isInternal;
    private View mView;
    private ImageView ivCheckBox;
    private ImageView ivPro;
    private int id;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isTrackSelected() {
        return isTrackSelected;
    }

    /**
     * Repaints the checkbox image only once showTo has found it in a bound row.
     */
    public void setTrackSelected(boolean isSelected) {
        this.isTrackSelected = isSelected;
        if (ivCheckBox != null)
            ivCheckBox
                    .setImageResource(isTrackSelected ? R.drawable.checkbox_checked
                            : R.drawable.checkbox);
    }

    public boolean isInternal() {
        return isInternal;
    }

    public void setInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public void setPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void showTo(Activity ctx, View mView, int pos, int itemType) {
        this.mView = mView;
        if (mView != null) {
            if (title != null) {
                TextView tvTitle = (TextView) mView
                        .findViewById(R.id.optionTitle);
                tvTitle.setText(title);
            }

            // Premium is read from the default shared preferences on each bind, as false when
            // absent.
            if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("premium", false)) {
                isPaid = false;
            } else if (identifier == null) {
                // Example: id 7 with no identifier is paid, id 3 is free.
                isPaid = (id >=0 && id <=6 ? false : true);
            } else if (identifier.equals("001") || identifier.equals("002") || identifier.equals("003") || identifier.equals("")) {
                isPaid = false;
            } else {
                isPaid = true;
            }
            // Both views are kept so setTrackSelected can repaint the checkbox after binding.
            ivPro = (ImageView) mView.findViewById(R.id.proImg);
            ivCheckBox = (ImageView) mView.findViewById(R.id.checkImg);

            if (isPaid) {
                ivPro.setVisibility(View.VISIBLE);
                ivCheckBox.setVisibility(View.GONE);
            } else {
                ivCheckBox
                        .setImageResource(isTrackSelected ? R.drawable.checkbox_checked
                                : R.drawable.checkbox);
                ivPro.setVisibility(View.GONE);
                ivCheckBox.setVisibility(View.VISIBLE);
            }

        }
    }

}
