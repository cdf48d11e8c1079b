/*
 * A plain View that turns its touch events into CCTouch records placed relative to the activity's
 * content view and forwards them to ShapeJam.instance. It consumes only the events that CCTouch
 * can convert.
 */
package com.gardatra.shapejam;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

class ChildView extends View {

    public ChildView(final Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] loc = new int[2];
        int[] top = new int[2];

        this.getLocationOnScreen(loc);
        ShapeJam.instance.findViewById(android.R.id.content).getLocationOnScreen(top);

        // The offset is this view's screen position minus the content view's; for example, (0,
        // 120) minus (0, 72) gives {0, 48}.
        int[] offset = { loc[0] - top[0], loc[1] - top[1] };
        CCTouch touch = CCTouch.fromMotionEvent(event, offset);

        if (touch != null) {
            ShapeJam.instance.forwardMotionEvent(touch);
            return true;
        }
        return false;
    }
}
