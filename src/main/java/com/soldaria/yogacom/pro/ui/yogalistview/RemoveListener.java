/*
 * Declares the callback told which list row is to be removed.
 */
package com.soldaria.yogacom.pro.ui.yogalistview;

/**
 * Told that the item at which is to be removed.
 */
public interface RemoveListener {

	void onRemove(int which);
}
