/*
 * Touch listener for a dialog's decor view. Touches inside the content view pass through, and the
 * rest are forwarded to the dialog as outside touches. Before the hit test, the content view's
 * bounds are shifted by the left and top of the given rect. An outside UP becomes ACTION_OUTSIDE.
 * Before Android P the forwarded copy is turned into a DOWN placed beyond the window touch slop.
 */
package ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect avoidHostVisibleBoundsRect) {
        this.dialog = dialog;
        this.left = avoidHostVisibleBoundsRect.left;
        this.top = avoidHostVisibleBoundsRect.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View decor, MotionEvent event) {
        View contentView = decor.findViewById(android.R.id.content);
        // Example: rect left 100 and content left 0 with width 500 give a hit range of x from 100
        // to 600.
        float contentViewLeft = this.left + contentView.getLeft();
        float contentViewRight = contentViewLeft + contentView.getWidth();
        float contentViewTop = this.top + contentView.getTop();
        float contentViewBottom = contentViewTop + contentView.getHeight();

        boolean isTouchInContentView = false;
        if (new RectF(contentViewLeft, contentViewTop, contentViewRight, contentViewBottom).contains(event.getX(), event.getY())) {
            isTouchInContentView = true;
        }

        if (isTouchInContentView) {
            return false;
        } else {
            // A copy is forwarded, so the original event stays unchanged for the view.
            MotionEvent forwardedEvent = MotionEvent.obtain(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                forwardedEvent.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                forwardedEvent.setAction(MotionEvent.ACTION_DOWN);
                // With a slop of 16 the point is (-17, -17), just past the slop margin. This
                // action also replaces any ACTION_OUTSIDE set above.
                forwardedEvent.setLocation(-this.touchSlop - 1.0f, -this.touchSlop - 1.0f);
            }
            decor.performClick();
            return this.dialog.onTouchEvent(forwardedEvent);
        }
    }
}
