package com.mimero.pvus_android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** The main screen's control panel scroll view; the pickers and rulers in it hold back its drags. */
public class MyScrollView extends ScrollView {
    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
