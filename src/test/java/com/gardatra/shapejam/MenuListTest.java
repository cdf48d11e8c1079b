/*
 * Robolectric tests for MenuList, the engine-driven scroll menu shown in a window over the game,
 * and for CCTouch's conversion of MotionEvents. window finds the menu among the window manager's
 * views by its shape: a FrameLayout whose first child is a ScrollView. insert creates the menu
 * through fromEngine with a 320x200 frame. The tests then drive MenuList's static setters and
 * check view sizes, visibility and Engine.calls(). MenuList.onDestroy removes the window, after
 * which window returns null.
 */
package com.gardatra.shapejam;

import static com.gardatra.shapejam.TestSupport.fromEngine;
import static com.gardatra.shapejam.TestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.gardatra.engine.Engine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MenuListTest {
    /** The scroll menu's window over the game, or null. */
    private static FrameLayout window(ShapeJam game) {
        WindowManager wm = (WindowManager) game.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's window manager shadow lists every view added as a window, including the
        // menu's.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof FrameLayout && ((FrameLayout) view).getChildAt(0) instanceof ScrollView) {
                return (FrameLayout) view;
            }
        }
        return null;
    }

    /** Inserts the menu with a 320x200 frame and content of that height; returns its scroll view. */
    private static ScrollView insert(ShapeJam game, int contentHeight) throws Exception {
        fromEngine(MenuList::insertScrollView);
        fromEngine(() -> MenuList.setFrame(320, 200));
        fromEngine(() -> MenuList.setContentSize(100, contentHeight));
        return (ScrollView) window(game).getChildAt(0);
    }

    private static MotionEvent down() {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
    }

    @Test
    public void menuScrollsReportsAndForwardsTouches() throws Exception {
        ShapeJam game = startGame();
        ScrollView scroll = insert(game, 50);
        // The ScrollView holds a single ViewGroup, whose first child is the content view the
        // engine sizes.
        View content = ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        // The content's width comes from the frame, 320, not the 100 given to setContentSize. A
        // height of 50, smaller than the frame, is raised to the frame's 200.
        assertEquals("320x200", content.getWidth() + "x" + content.getHeight());
        fromEngine(() -> MenuList.setContentSize(100, 1000));
        assertEquals("320x1000", content.getWidth() + "x" + content.getHeight());
        // After a 1000-high content the scroll view itself stays at the frame's 200.
        assertEquals(200, scroll.getHeight());

        fromEngine(() -> MenuList.scrollTo(0, 300));
        content.dispatchTouchEvent(down());
        // scrollTo(0, 300) reports the new offset. A touch at y 20 is then forwarded with y 20 -
        // 300 = -280, so the offset is subtracted. x stays at 10, and the touch has action 0 and
        // pointer id 0.
        assertEquals("[scrollViewDidScroll[0, 300], nativeForwardTouch[0, [0], [10.0], [-280.0]]]", Engine.calls().toString());

        fromEngine(() -> MenuList.setHidden(true));
        // Hiding uses INVISIBLE, not GONE, and showing restores VISIBLE.
        assertEquals(View.INVISIBLE, window(game).getVisibility());
        fromEngine(() -> MenuList.setHidden(false));
        assertEquals(View.VISIBLE, window(game).getVisibility());
        MenuList.onDestroy();
        assertNull(window(game));
    }

    @Test
    public void disabledScrollingIgnoresNewGestures() throws Exception {
        ScrollView scroll = insert(startGame(), 1000);
        fromEngine(() -> MenuList.setScrollEnabled(false));
        // With scrolling off, the scroll view neither intercepts nor handles a new down event.
        // Once it is back on, onTouchEvent consumes the down, since content 1000 exceeds the
        // frame's 200.
        assertFalse(scroll.onInterceptTouchEvent(down()));
        assertFalse(scroll.onTouchEvent(down()));
        fromEngine(() -> MenuList.setScrollEnabled(true));
        assertTrue(scroll.onTouchEvent(down()));
        MenuList.onDestroy();
    }

    /**
     * Builds an event with one pointer per x. Pointer i gets id 5 + i and y equal to 2 * x.
     */
    private static MotionEvent event(int action, float... xs) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = 5 + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 2 * xs[i];
        }
        return MotionEvent.obtain(0, 0, action, xs.length, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static String touch(MotionEvent event) {
        // The offset {100, 1000} is added to every pointer: x 10 becomes 110 and y 20 becomes
        // 1020.
        CCTouch touch = CCTouch.fromMotionEvent(event, new int[] { 100, 1000 });
        return touch == null ? null : touch.action + " " + touch.num + " " + Arrays.toString(touch.ids)
                + " " + Arrays.toString(touch.xs) + " " + Arrays.toString(touch.ys);
    }

    @Test
    public void touchesCarryTheirPointersWithTheOffset() {
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action bits.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        assertEquals("0 1 [5] [110.0] [1020.0]", touch(event(MotionEvent.ACTION_DOWN, 10)));
        assertEquals("1 1 [5] [110.0] [1020.0]", touch(event(MotionEvent.ACTION_UP, 10)));
        // POINTER_DOWN and POINTER_UP report only the pointer at the action index: id 6, x 30
        // becomes 130 and y 60 becomes 1060. The action is the masked value, 5 or 6.
        assertEquals("5 1 [6] [130.0] [1060.0]", touch(event(MotionEvent.ACTION_POINTER_DOWN | second, 10, 30)));
        assertEquals("6 1 [6] [130.0] [1060.0]", touch(event(MotionEvent.ACTION_POINTER_UP | second, 10, 30)));
        // MOVE reports every pointer in order, with num 2.
        assertEquals("2 2 [5, 6] [110.0, 130.0] [1020.0, 1060.0]", touch(event(MotionEvent.ACTION_MOVE, 10, 30)));
        // An action CCTouch does not handle, such as hover, yields null.
        assertNull(touch(event(MotionEvent.ACTION_HOVER_MOVE, 10)));
    }
}
