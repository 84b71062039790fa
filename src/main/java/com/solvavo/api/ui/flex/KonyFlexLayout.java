/*
 * Lays out children by their margins alone. Measuring takes the largest margin-plus-size extent
 * over the visible children. Layout puts each child's top-left corner at the padding plus its left
 * and top margin. The scroll setters only gate scrollTo, and the parameter overrides keep every
 * child holding this class's LayoutParams, which onMeasure and onLayout cast to.
 */
package com.solvavo.api.ui.flex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A container that places each child at the position and size its {@link LayoutParams} give:
 * the left and top margins are the child's position. A child moved with setX/setY stays there.
 */
public class KonyFlexLayout extends ViewGroup {

	private boolean scrollContainer = true;
	private boolean scrollingEnabled = true;
	private int scrollDirection;
	private int layoutType;

	public KonyFlexLayout(Context context) {
		super(context);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public void createAsScrollContainer(boolean scrollContainer) {
		this.scrollContainer = scrollContainer;
	}

	public void setEnableScrolling(boolean enabled) {
		scrollingEnabled = enabled;
	}

	public void setScrollDirection(int direction) {
		scrollDirection = direction;
	}

	public void setLayoutType(int type) {
		layoutType = type;
	}

	public void showFadingEdges(boolean show) {
		setHorizontalFadingEdgeEnabled(show);
		setVerticalFadingEdgeEnabled(show);
	}

	/**
	 * Sets this layout's own parameters; null keeps those it has.
	 */
	public void setFlexLayoutParams(LayoutParams params) {
		if (params != null)
			setLayoutParams(params);
	}

	/**
	 * Only a scroll container with scrolling enabled scrolls its content.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// View.scrollBy calls scrollTo, so relative scrolls are blocked as well.
		if (scrollContainer && scrollingEnabled)
			super.scrollTo(x, y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Gone children add nothing to the measured size, though onLayout still places them.
			if (child.getVisibility() == GONE)
				continue;
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Example: left margin 10, measured width 50 and right margin 5 give 65, and the
			// widest such child sets the content width.
			width = Math.max(width, lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin);
			height = Math.max(height, lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin);
		}
		// With padding 4 on each side, 65 becomes 73; resolveSize then gives 73 under UNSPECIFIED,
		// 60 under AT_MOST 60, and the spec's size under EXACTLY.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.leftMargin;
			int top = getPaddingTop() + lp.topMargin;
			// Children keep their measured size; right and bottom margins only widen the measured
			// extent and move nothing.
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false makes ViewGroup.addView convert other parameters through
		// generateLayoutParams, so the casts in onMeasure and onLayout hold.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// The copy takes only the source's width and height, so any margins it had start again at
		// zero.
		return p == null ? generateDefaultLayoutParams() : new LayoutParams(p);
	}
}
