/*
 * Contract for model objects that bind themselves into a list row view.
 */
package com.soldaria.yogacom.pro.beans;

import android.app.Activity;
import android.view.View;

public interface IVizualizer {

    public void showTo(Activity ctx, View mView, int pos, int itemType);
}
