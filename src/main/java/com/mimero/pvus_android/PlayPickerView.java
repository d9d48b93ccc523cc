package com.mimero.pvus_android;

import android.content.Context;
import android.util.AttributeSet;

/** The playback panel's value picker: a PickerView that shares the panel's scroll view. */
public class PlayPickerView extends PickerView {
    public PlayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
