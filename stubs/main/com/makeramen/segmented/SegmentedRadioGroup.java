/*
 * Stand-in for SegmentedRadioGroup of the makeramen "segmented" library, which no registry serves.
 * The app only inflates it from a layout and uses what RadioGroup already offers, so it adds nothing
 * to RadioGroup (no segmented look).
 */
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
