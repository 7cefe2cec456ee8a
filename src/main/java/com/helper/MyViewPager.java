/*
 * A ViewPager that can be frozen: while swipeable is false, both touch hooks return false, so
 * touches on the pager never move the page. setSwipeable(true) hands touches back to ViewPager.
 */
package com.helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, so the page stays put while a test runs.
 */
public class MyViewPager extends ViewPager {

    private boolean swipeable = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && super.onTouchEvent(event);
    }
}
