/*
 * Declares the callback a list calls when a dragged row is dropped.
 */
package com.soldaria.yogacom.pro.ui.yogalistview;

/**
 * Told that the item at from was dragged to to (an index in the list without it).
 */
public interface DropListener {

	void onDrop(int from, int to);
}
