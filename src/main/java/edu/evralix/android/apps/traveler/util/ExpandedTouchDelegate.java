package edu.evralix.android.apps.traveler.util;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Forwards touches in a fraction-based region of one view to another view. The region is rebuilt
 * whenever the view's size changes.
 */
public class ExpandedTouchDelegate extends TouchDelegate {

    private View view;
    private View delegateView;
    private RectF fractionArea;
    private Rect viewRect = new Rect();
    private Rect lastViewRect = new Rect();
    private Rect touchArea = new Rect();
    private boolean touching;

    /**
     * Creates a touch delegate that forwards touches inside the fractional area
     * of the view to the delegate view.
     */
    public ExpandedTouchDelegate(
        View view, View delegateView, RectF fractionArea) {
        // The base class bounds are empty and unused, since onTouchEvent is fully overridden.
        super(new Rect(0, 0, 0, 0), delegateView);
        this.view = view;
        this.delegateView = delegateView;
        this.fractionArea = fractionArea;
    }

    /**
     * This replaces any touch delegate already set on the view. Exceptions, such as a null view,
     * are printed and swallowed.
     */
    public static void install(
        View view, View delegateView, RectF fractionArea) {
        try {
            view.setTouchDelegate(new ExpandedTouchDelegate(view, delegateView, fractionArea));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTouchArea() {
        // update on a change of the view area size
        view.getHitRect(viewRect);
        // Only the width and height of the hit rect are used, and the area is rebuilt only when
        // they change.
        if (!viewRect.equals(lastViewRect)) {
            // copy the new view size
            lastViewRect.set(viewRect);

            // fetch the new width and height
            final int width = lastViewRect.width(), height = lastViewRect.height();

            // rebuild the touch area
            touchArea.left = (int) (fractionArea.left * width);
            // Fractions scale the view's own size, so the area is in the view's local coordinates.
            // Example: width 200 and left 0.25 give 50.
            touchArea.top = (int) (fractionArea.top * height);
            touchArea.right = (int) (fractionArea.right * width);
            touchArea.bottom = (int) (fractionArea.bottom * height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // rebuild the touch area on a view size change
        updateTouchArea();

        final Rect area = touchArea;
        final View delegate = delegateView;
        final int x = (int) event.getX(), y = (int) event.getY();
        boolean sendToDelegate = false, hit = true;

        switch (event.getAction()) {

            // send events to the delegate view
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Moves and ups reach the delegate only for a gesture whose down landed inside the
                // area.
                sendToDelegate = touching;
                hit = sendToDelegate && area.contains(x, y);
                break;

            // press state
            case MotionEvent.ACTION_DOWN:
                touching = false;
                if (area.contains(x, y)) {
                    sendToDelegate = touching = true;
                }
                break;

            // cancel state
            case MotionEvent.ACTION_CANCEL:
                // reset the touch state and notify the delegate view
                sendToDelegate = touching;
                touching = false;
                break;
        }

        // dispatch the touch event to the delegate view when required
        boolean touched = false;
        if (sendToDelegate) {
            // center the event on the delegate when inside the touch area
            if (hit) {
                // Inside the area the event is moved to the delegate's centre so it counts as on
                // the delegate. Outside, (-1, -1) places it off the delegate. The event is changed
                // in place, so later handlers see the new coordinates.
                event.setLocation(delegate.getWidth() / 2, delegate.getHeight() / 2);
            } else {
                event.setLocation(-1, -1);
            }

            // dispatch event on touch
            touched = delegate.dispatchTouchEvent(event);
        }
        // Returning false lets the host view handle the event itself.
        return touched;
    }
}
