/*
 * A horizontally scrolling tab strip. setTabs inflates one clickable item per title into the inner
 * layout of a scroll view, and a click passes that item's index to the attached SwipeTab as the
 * page to show. scrollToTab records the selected index and scrolls so that tab moves toward the
 * middle. onDraw then paints an orange strip under that tab and a divider line beneath the row,
 * both shifted by the current scroll. Each layout pass calls scrollToTab again without animation,
 * and initViews must run first because the other methods use the views and paints it creates.
 */
package emb.remuc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.data.PageChangeListener;

public class TabBar extends ViewGroup implements PageChangeListener, View.OnClickListener {
	public SwipeTab swipeTab = null;
	
	public LinearLayout tabInnerLayout = null;
	public Paint indicatorPaint = null, dividerPaint = null;
	public HorizontalScrollView tabScrollView = null;
	public ArrayList tabs = null;

	public int selectedIndex = 0;

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public TabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Both constructors call this. The tab_bar layout must contain the scroll view and inner
	 * layout ids, because later methods use these fields directly.
	 */
	public final void initViews(Context context) {
		indicatorPaint = new Paint();
		indicatorPaint.setStyle(Paint.Style.FILL);
		indicatorPaint.setColor(0xFFF7931C);
		dividerPaint = new Paint();
		dividerPaint.setStyle(Paint.Style.FILL);
		dividerPaint.setColor(getResources().getColor(R.color.grey_light));
		LayoutInflater.from(context).inflate(R.layout.tab_bar, this);
		tabInnerLayout = (LinearLayout) findViewById(R.id.tab_bar_inner_layout);
		tabScrollView = (HorizontalScrollView) findViewById(R.id.tab_bar_scroll);
	}
	
	public void setSwipeTab(SwipeTab swipe) {
		swipeTab = swipe;
	}
	
	public void setTabs(ArrayList<String> tabs) {
		if (tabs == null) return;
		
		// Nothing to rebuild when the same tabs are already shown
		if (this.tabs != null && this.tabs.size() == tabs.size()) {
			boolean b = true;
			for (int i = 0; i < tabs.size(); i++) {
				if (!this.tabs.get(i).equals(tabs.get(i))) {
					b = false;
					break;
				}
			}
			if (b) {
				return;
			}
		}
		this.tabs = tabs;
		
		tabInnerLayout.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		for (int i = 0; i < tabs.size(); i++) {
			// Inflating against this with attachToRoot false gives the item layout params without
			// attaching it; it is then added to the inner layout. The tag holds the position that
			// onClick reads back.
			View tabItem = inflater.inflate(R.layout.tab_bar_item, this, false);
			tabItem.setTag(i);
			tabItem.setOnClickListener(this);
			TextView text = (TextView) tabItem.findViewById(R.id.tab_bar_item_text);
			if (text != null) {
				text.setText(tabs.get(i));
			}
			
			tabInnerLayout.addView(tabItem);
		}
	}

	/**
	 * An index with no child only updates selectedIndex; nothing scrolls or redraws.
	 */
	public final void scrollToTab(int index, boolean animated) {
		selectedIndex = index;

		View child = tabInnerLayout.getChildAt(index);
		if (child != null) {
			Rect rect = new Rect();

			tabScrollView.getGlobalVisibleRect(rect);

			final int offset = tabScrollView.getScrollX();

			// Example with rect.right 1080, scrollX 600 and a child spanning 800..1000: vLeft =
			// 800 - 600 - 540 = -340, so the view scrolls left by 340 and the child's left edge
			// lands at x 540. With scrollX 0 and a child spanning 700..800, vLeft is 160 but
			// vRight is 1340, so it scrolls right by 260.
			int vLeft = child.getLeft() - offset - rect.right / 2;
			int vRight = child.getRight() - offset + rect.right / 2;

			if (vLeft < 0) {
				final int dx = Math.abs(vLeft);
				if (animated) {
					tabScrollView.smoothScrollBy(-dx, 0);
				} else {
					tabScrollView.scrollBy(-dx, 0);
				}
			} else if (vRight > rect.right) {
				final int dx = Math.abs(rect.right - vRight);
				if (animated) {
					tabScrollView.smoothScrollBy(dx, 0);
				} else {
					tabScrollView.scrollBy(dx, 0);
				}
			}
			
			// Repaints so onDraw moves the indicator to the new selection.
			invalidate();
		}
	}

	@Override
	public final void onClick(View v) {
		if (swipeTab != null) {
			swipeTab.setPage((Integer) v.getTag(), true);
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 5 dp converted to pixels for the screen density; this is the indicator's height.
		final int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

		View view = tabInnerLayout.getChildAt(selectedIndex);

		if (view != null) {
			final int offset = tabScrollView.getScrollX();

			// Child positions are within the scrolled content, so subtracting scrollX gives the
			// on-screen x.
			int left = view.getLeft() - offset;
			int right = view.getRight() - offset;

			int top = view.getBottom() - bottomMargin;
			int bottom = view.getBottom();

			canvas.drawRect(left, top, right, bottom, indicatorPaint);

			canvas.drawLine(0, view.getBottom(), tabScrollView.getRight(), view.getBottom(), dividerPaint);
		}
	}

	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// Visible children are stacked top to bottom, each with the bar's full width and
				// height; GONE children take no slot.
				top += b - t;
				child.layout(0, top - (b - t), r - l, top);
			}
		}
		// Keeps the selected tab in view after every layout change, without animation.
		scrollToTab(selectedIndex, false);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int max = getChildCount();
		for (int i = 0; i < max; i++) {
			View child = getChildAt(i);
			// Each child is measured with the bar's own specs, so it may be as large as the bar
			// itself.
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	public void setOnPageChangeListener(PageChangeListener listener) {
		
	}
}
