/*
 * Draws a divider drawable, read from the theme's list divider attribute, after each child of a
 * RecyclerView laid out in a vertical or horizontal line. getItemOffsets reserves a gap after
 * every item equal to the divider's intrinsic height (vertical) or width (horizontal), and onDraw
 * fills that gap by routing to drawVertical or drawHorizontal according to the stored orientation.
 * The constructor reads the drawable before calling setOrientation, so divider is set before any
 * layout or drawing uses it.
 */
package com.eltevio.radio.mobile.android.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A DividerItemDecoration is a simple but useful class that allows you to easily add a divider/separator between all the items in a RecyclerView. It
 * works similarly to a regular ListView divider.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * A one-entry attribute array, so index 0 of the obtained TypedArray is the list divider.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.listDivider };
	private Drawable divider;
	private int orientation;

	/**
	 * Default divider will be used
	 */
	public DividerItemDecoration(final Context context, final int orientation) {
		final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);

		divider = styledAttributes.getDrawable(0);
		// The TypedArray must be recycled once the drawable is read; the drawable itself stays
		// usable afterwards.
		styledAttributes.recycle();

		setOrientation(orientation);
	}

	public void drawHorizontal(final Canvas c, final RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider starts at the child's right edge plus its right margin plus its current
			// translation, so it follows animated children; e.g. right 200, margin 8, translationX
			// 3.4 gives left 211 and right 211 plus the intrinsic width.
			final int left = child.getRight() + params.rightMargin + Math.round(ViewCompat.getTranslationX(child));
			final int right = left + divider.getIntrinsicWidth();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	public void drawVertical(final Canvas c, final RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// Same rule on the vertical axis: bottom 300, margin 0, translationY -2.6 gives top
			// 297 and bottom 297 plus the intrinsic height.
			final int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
			final int bottom = top + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(final Rect outRect, final int itemPosition, final RecyclerView parent) {
		// The offset is added only below or to the right of each item, so the first item has no
		// gap before it and the last has one after it.
		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}

	@Override
	public void onDraw(final Canvas c, final RecyclerView parent) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}

	public void setOrientation(final int orientation) {
		// Any value other than the two LinearLayoutManager constants throws, and because the
		// constructor calls this, a bad orientation fails at construction.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
	}
}
