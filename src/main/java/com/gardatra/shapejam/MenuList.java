/*
 * Overlays a scroll view driven from native code on the activity's window and passes scroll
 * positions back to native code. insertScrollView builds the window, scroll view and sizing child
 * into static fields. The setters post work to the UI thread that reads those fields, so
 * insertScrollView must run first. setFrame sizes the visible frame and setContentSize sizes the
 * scrollable content. The flag set by setScrollEnabled controls touch handling inside the scroll
 * view.
 */
package com.gardatra.shapejam;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.concurrent.atomic.AtomicReference;

public class MenuList {
    private static FrameLayout mainLayout;
    private static ScrollView scroll;
    private static ChildView child;  // the "main" view in the scroll view

    private static ShapeJam context;
    /**
     * Read by the scroll view's touch overrides and written on the UI thread by setScrollEnabled.
     */
    private static boolean scrollingEnabled = true;

    public static void init()
    {
        // onDestroy and the views built by insertScrollView use this activity.
        context = ShapeJam.instance;
    }

    public static void onDestroy ()
    {
        // Does nothing if the overlay was never added or was already removed.
        if (mainLayout != null) {
            WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
            wm.removeView(mainLayout);
            mainLayout = null;
        }
    }

    public static void insertScrollView(){
        System.out.println("insertScrollView()");
        init();
        ShapeJam.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("insertScrollView() run");
                // Create the scroll view
                scroll = new ScrollView(context) {
                    @Override
                    public boolean onTouchEvent(MotionEvent ev) {
                        // When disabled, a new gesture is not consumed here, so the rest of that
                        // gesture does not reach the scroll view.
                        if (!scrollingEnabled && ev.getAction()==MotionEvent.ACTION_DOWN) return false;
                        return super.onTouchEvent(ev);
                    }
                    @Override
                    public boolean onInterceptTouchEvent(MotionEvent ev) {
                        // When disabled, touches are never taken from children for scrolling.
                        if (!scrollingEnabled) return false;
                        return super.onInterceptTouchEvent(ev);
                    }
                    @Override
                    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
                        // Reports every change of scroll offset to native code before the default
                        // handling.
                        scrollViewDidScroll(x,y);
                        super.onScrollChanged(x, y, oldx, oldy);
                    }
                };
                scroll.setScrollbarFadingEnabled(false);

                // The "main" view
                LinearLayout view = new LinearLayout(context);
                view.setOrientation(LinearLayout.VERTICAL);

                // The child view that sizes the scrollable content
                child = new ChildView(context);
                // The child's layout size, set in setContentSize, decides how far the view can
                // scroll.
                view.addView(child);
                scroll.addView(view);

                // Create a framelayout to hold the scrollview
                mainLayout = new FrameLayout(context);
                mainLayout.addView(scroll);

                // Add framelayout to the WindowManager
                WindowManager.LayoutParams p = new WindowManager.LayoutParams();
                p.gravity = Gravity.BOTTOM | Gravity.LEFT;
                p.x = 0;
                p.y = 0;
                p.height = WindowManager.LayoutParams.WRAP_CONTENT;
                p.width = WindowManager.LayoutParams.WRAP_CONTENT;
                // Not focusable, so key input still goes to the window behind the overlay.
                p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                p.format = PixelFormat.TRANSLUCENT;
                p.windowAnimations = 0;

                WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
                wm.addView(mainLayout, p);
            }
        });
    }


    /**
     * Sizes the visible scroll area; setContentSize reads these values back as its lower bounds.
     */
    public static void setFrame(final int frameWidth, final int frameHeight){
        System.out.println("setFrame(): "+frameWidth+" "+frameHeight);
        ShapeJam.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("setFrame() run");
                // Resize the scroll view
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frameWidth,frameHeight,Gravity.BOTTOM);
                scroll.setLayoutParams(params);
            }
        });
    }

    public static void setContentSize(final int w, final int h){
        ShapeJam.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Content is never smaller than the frame: a 320x480 frame with 320x200 content
                // gives a 320x480 child, which just fills the frame and does not scroll.
                int width = Math.max(w,scroll.getLayoutParams().width);
                int height = Math.max(h,scroll.getLayoutParams().height);
                System.out.println("setContentSize(): "+width+", "+height);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                child.setLayoutParams(params);

            }
        });
    }
    
    public static void scrollTo( final int x, final int y){
        ShapeJam.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Post the scroll so it runs after the scroll view has been laid out
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.scrollTo(x, y);
                    }
                });
            }
        });
    }

    public static void setScrollEnabled( final boolean enabled){
        ShapeJam.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("java setting scroll enabled: "+ enabled);
                // Written on the UI thread, the same thread that reads it in the touch overrides.
                scrollingEnabled = enabled;
            }
        });
    }

    public static void setHidden( final boolean hidden){
        ShapeJam.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Java setting scroll view hidden: " + hidden);
                // INVISIBLE hides the overlay while keeping its window and layout in place.
                mainLayout.setVisibility( hidden ? FrameLayout.INVISIBLE : FrameLayout.VISIBLE );
            }
        });
    }


    private static final AtomicReference<Point> scrollUpdate = new AtomicReference<Point>();

    /**
     * Receives the scroll offset in pixels, on the UI thread.
     */
    native private static void scrollViewDidScroll(int x, int y);
}
