/*
 * Adds a divider of at least one pixel, about 1dp, below each RecyclerView row except the last.
 * getItemOffsets reserves that height under each qualifying row, and onDraw paints a rectangle in
 * the space reserved. Both methods skip the same rows, those with no adapter position and the last
 * one, so no line is drawn without space for it.
 */
package com.sollevia.edisio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a 1dp grey line below every row of a vertical RecyclerView except the last one.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint;
    private final int mHeight;

    public SimpleDividerItemDecoration(Context context) {
        mPaint = new Paint();
        // Opaque light grey, because the alpha byte is FF.
        mPaint.setColor(0xFFDDDDDD);
        mPaint.setStyle(Paint.Style.FILL);
        // The density is rounded and never allowed below 1. A density of 2.625 gives 3px, 0.75
        // gives 1, and 0.4 rounds to 0 and is raised to 1.
        mHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Room for the line under each row but the last.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, mHeight);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the content width between the padding, not the full view width.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // This uses the same test as getItemOffsets, so a line is drawn only where space was
            // reserved.
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the bottom margin and translationY keeps the line under the row while it is
            // being animated or moved.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }
}
