/*
 * Converts an Android MotionEvent into an immutable record of the masked action and the ids and
 * coordinates of the pointers it concerns, shifting every coordinate by an offset the caller
 * supplies. Down and up actions carry only the pointer that changed, while move and cancel carry
 * every pointer in the event. Any other action yields null.
 */
package com.gardatra.shapejam;

import android.view.MotionEvent;

public class CCTouch {
    public final int action;
    public final int num;
    /**
     * ids, xs and ys are parallel arrays whose length is num.
     */
    public final int[] ids;
    public final float[] xs;
    public final float[] ys;

    public CCTouch(int action, int num, int[] ids, float[] xs, float[] ys) {
        this.action = action;
        this.num = num;
        this.ids = ids;
        this.xs = xs;
        this.ys = ys;
    }

    public static CCTouch fromMotionEvent(MotionEvent event, int[] offset) {
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                int index;
                // For ACTION_DOWN and ACTION_UP the only pointer is at index 0; pointer down and
                // pointer up name their pointer by its action index.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    index = 0;
                } else {
                    index = event.getActionIndex();
                }

                int[] ids = { event.getPointerId(index) };
                // The offset is added to each coordinate; for example, a touch at (10, 20) with
                // offset {0, 48} is recorded at (10, 68).
                float[] xs = { event.getX(index) + offset[0] };
                float[] ys = { event.getY(index) + offset[1] };

                return new CCTouch(action, 1, ids, xs, ys);
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL: {
                int n = event.getPointerCount();

                int[] ids = new int[n];
                float[] xs = new float[n];
                float[] ys = new float[n];

                for (int i = 0; i < n; ++i) {
                    ids[i] = event.getPointerId(i);
                    xs[i] = event.getX(i) + offset[0];
                    ys[i] = event.getY(i) + offset[1];
                }

                return new CCTouch(action, n, ids, xs, ys);
            }
            default:
                return null;
        }
    }
}
