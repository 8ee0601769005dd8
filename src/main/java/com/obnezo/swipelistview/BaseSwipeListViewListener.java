package com.obnezo.swipelistview;

import android.view.View;

/**
 * Callbacks of a SwipeListView. Every method does nothing by default, and onCanOpen allows every
 * swipe, so a listener overrides only what it needs. Positions are list positions (as for
 * ListView.getItemAtPosition).
 */
public class BaseSwipeListViewListener {

	/** The row at this position is open: its front view has finished sliding aside. */
	public void onOpened(int position, boolean toRight) {
	}

	/** The row at this position is closed again: its front view is back in place. */
	public void onClosed(int position, boolean fromRight) {
	}

	/**
	 * Asked before a row opens; false leaves the row in place. The row view is the whole row, its
	 * back view included, so the listener may prepare what the swipe will show.
	 */
	public boolean onCanOpen(int position, boolean toRight, View row) {
		return true;
	}

	/** A tap on the front view of a row. */
	public void onClickFrontView(int position) {
	}

	/** A tap on the back view of an open row. */
	public void onClickBackView(int position) {
	}

	/** Rows removed by a dismiss action. SwipeListView only reveals, so it never calls this. */
	public void onDismiss(int[] reverseSortedPositions) {
	}

	/** The list's adapter reported a change of its data. */
	public void onListChanged() {
	}

	/** The front view of the row is dragged: x is its horizontal translation. */
	public void onMove(int position, float x) {
	}

	/** An open row starts closing, by a drag or by closeAnimate. */
	public void onStartClose(int position, boolean right) {
	}

	/** A row starts opening (drag or long press); action is the swipe action of that direction. */
	public void onStartOpen(int position, int action, boolean right) {
	}
}
