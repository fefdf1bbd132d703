/*
 * Stand-in for com.flipboard:bottomsheet-core's BottomSheetLayout, which no Maven repository serves.
 * Only the members the app calls: a FrameLayout whose first child is the content; a sheet view is
 * added at the bottom, peeked at the set height (a tap on it expands it), and removed on dismiss.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private View sheetView;
    private View dimView;
    private boolean interceptContentTouch = true;
    private boolean shouldDimContentView = true;
    private boolean expanded;
    private int peekSheetTranslation;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    public void setPeekSheetTranslation(int peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    /**
     * The sheet is added at once, with none of the library's slide-in animation, and this stub
     * offers no dragging of the sheet.
     */
    public void showWithSheetView(View view) {
        dismissSheet();
        if (shouldDimContentView) {
            dimView = new View(getContext());
            dimView.setBackgroundColor(Color.argb(100, 0, 0, 0));
            addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        LayoutParams params = view.getLayoutParams() == null
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(view.getLayoutParams());
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        sheetView = view;
        expanded = peekSheetTranslation <= 0;
        addView(view, params);
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            removeView(dimView);
            sheetView = null;
            dimView = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView != null) {
            sheetView.setTranslationY(expanded ? 0 : Math.max(0, sheetView.getHeight() - peekSheetTranslation));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (sheetView != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean onSheet = event.getY() >= sheetView.getTop() + sheetView.getTranslationY();
            if (onSheet && !expanded) {
                expanded = true;
                sheetView.setTranslationY(0);
                return true;
            }
            if (!onSheet && interceptContentTouch) {
                dismissSheet();
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
