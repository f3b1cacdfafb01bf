/*
 * A ViewPager whose swipe paging works only for the current app user with role 1. For any other
 * role, both interception and touch handling return false, so this view never consumes the gesture
 * and pages cannot be swiped.
 */
package pl.meldalia.autostop.mobile.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pl.meldalia.autostop.mobile.App;

public class CustomViewPager extends ViewPager {

    @SuppressWarnings("unused")
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Paging is only enabled for users with role 1
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The role is read on every event, so a role change takes effect on the next touch; the
        // chain needs a non-null app user and role.
        if (App.getUserService().getAppUser().getRole().intValue() == 1) {
            return super.onInterceptTouchEvent(event);
        }
        else {
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The same role check as for interception; returning false leaves the event unconsumed by
        // this pager.
        if (App.getUserService().getAppUser().getRole().intValue() == 1) {
            return super.onTouchEvent(event);
        }
        else {
            return false;
        }
    }

}
