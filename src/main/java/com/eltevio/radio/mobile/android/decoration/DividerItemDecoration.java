/*
 * Draws a theme divider drawable after each visible RecyclerView child, for a vertical or
 * horizontal list. The constructor reads the drawable from the theme's listDivider attribute and
 * checks the orientation. getItemOffsets then reserves the divider's intrinsic height below each
 * item, or its width to the right, and onDraw paints the drawable into that gap. Offsets and
 * drawing read the same intrinsic size, so the reserved space and the painted strip match.
 */
package com.eltevio.radio.mobile.android.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item Decoration for RecyclerView
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

  /**
   * Single-entry attribute list for obtainStyledAttributes, so the divider is found at index 0 of
   * the returned TypedArray.
   */
  private static final int[] attrs = new int[]
  {
    android.R.attr.listDivider
  };

  private Drawable divider;
  private int orientation;

  public DividerItemDecoration(Context context, int orientation) {
    TypedArray styledAttributes = context.obtainStyledAttributes(attrs);
    divider = styledAttributes.getDrawable(0);
    // The drawable is fetched before recycle, since a recycled TypedArray must not be read again.
    styledAttributes.recycle();
    setOrientation(orientation);
  }

  public void setOrientation(int orientation) {
    // Only the two LinearLayoutManager constants pass; anything else throws before the field is
    // assigned, so the previous orientation stays in effect.
    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
  }

  // Draws the dividers
  @Override public void onDraw(Canvas canvas, RecyclerView parent) {
    // Any value other than VERTICAL draws horizontal dividers. setOrientation only admits the two.
    if (orientation == LinearLayoutManager.VERTICAL) {
      drawVertical(canvas, parent);
    } else {
      drawHorizontal(canvas, parent);
    }
  }

  // Reserves the space of a divider after each item
  @Override public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      // Example: a divider 2 px high gives each item a 2 px bottom inset, the strip that
      // drawVertical fills.
      outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    } else {
      outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }
  }

  public void drawVertical(Canvas canvas, RecyclerView parent) {
    // The divider spans the parent's width inside its padding: width 400 with 16 px padding on
    // each side gives left 16 and right 384.
    final int left = parent.getPaddingLeft();
    final int right = parent.getWidth() - parent.getPaddingRight();

    final int childCount = parent.getChildCount();

    // Every attached child gets a divider, the last one included.
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);

      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      // The divider starts below the child's bottom margin, offset by the child's rounded
      // translationY.
      final int top = child.getBottom() + params.bottomMargin +
              Math.round(ViewCompat.getTranslationY(child));
      // Example: bottom 100, bottomMargin 8 and translationY 2.6 give top 100 + 8 + 3 = 111 and,
      // with a 2 px divider, bottom 113.
      final int bottom = top + divider.getIntrinsicHeight();

      divider.setBounds(left, top, right, bottom);
      divider.draw(canvas);
    }
  }

  public void drawHorizontal(Canvas canvas, RecyclerView parent) {
    // Mirror of drawVertical: the divider fills the parent's height inside its top and bottom
    // padding and sits in the strip to the right of each child.
    final int top = parent.getPaddingTop();
    final int bottom = parent.getHeight() - parent.getPaddingBottom();

    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      // The divider starts right of the child's right margin, offset by the child's rounded
      // translationX.
      final int left = child.getRight() + params.rightMargin +
              Math.round(ViewCompat.getTranslationX(child));
      // Example: right 200, rightMargin 0 and translationX -1.4 give left 199, and a 2 px wide
      // divider ends at 201.
      final int right = left + divider.getIntrinsicWidth();

      divider.setBounds(left, top, right, bottom);
      divider.draw(canvas);
    }
  }
}
