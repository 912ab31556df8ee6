/*
 * Horizontal pager. Children are laid out side by side, each measured with this view's own size,
 * so page n sits at scroll x = n times the width. A drag that goes further sideways than the touch
 * slop is taken from the children and scrolls the content. On release, a Scroller snaps the view
 * one page in the drag direction. setPage and setPageByDevId set currentPage at once, but a
 * swipe's target waits in pendingPage until computeScroll sees the animation end.
 */
package emb.remuc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Scroller;

import androidx.appcompat.app.AppCompatActivity;

import app.data.PageChangeListener;

public class SwipeTab extends ViewGroup  {

	/**
	 * pendingPage is -1 except between a swipe release and the end of its snap animation.
	 */
	public int currentPage = 0, pendingPage = -1;
	public Scroller scroller = null;
	public VelocityTracker velocityTracker = null;
	private static final int TOUCH_STATE_TAB = 1;
	private static final int TOUCH_STATE_VTAB = 2;
	private static final int TOUCH_STATE_HTAB = 3;
	/**
	 * TOUCH_STATE_TAB means no drag direction yet, VTAB a vertical drag left to the children, and
	 * HTAB a horizontal drag owned by this view.
	 */
	public int touchState = TOUCH_STATE_TAB;
	public int touchSlop = -1;
	public PageChangeListener pageChangeListener = null;
	public float lastTouchX = -1,	lastTouchY = -1;

	/**
	 * Out-of-range indexes are ignored. The context must be an AppCompatActivity, and the soft
	 * keyboard of any focused view is hidden on each page change.
	 */
	public final void setPage(int pageIndex, boolean smooth) {
		if (pageIndex < 0 || pageIndex >= getChildCount())
			return;
		currentPage = pageIndex;
		scrollToPage(pageIndex, smooth);

		AppCompatActivity activity = (AppCompatActivity) getContext();
		if (activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}

	}

	/**
	 * Scrolls from the current offset to pageIndex times the width, e.g. width 1080, x 500 and
	 * page 2 give a move of 1660. The smooth scroll also moves the tab strip, which requires the
	 * listener to be a TabBar. The other scroll has zero duration, so the jump lands on the next
	 * computeScroll.
	 */
	public final void scrollToPage(int pageIndex, boolean smooth) {
		int startX = getScrollX();
		int endX = getWidth() * pageIndex;
		int dx = endX - startX;

		if (smooth) {
			scroller.startScroll(getScrollX(), 0, dx, 0);
			((TabBar) pageChangeListener).scrollToTab(pageIndex, true);
		}
		else {
			startX = getScrollX();
			scroller.startScroll(startX, 0, dx, 0, 0);
		}
		invalidate();
	}

	@Override
	public final void computeScroll() {
		// Each frame applies the scroller's position and asks for another draw until it finishes;
		// only then is a pending swipe target made current.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		} else if (pendingPage != -1) {
			currentPage = pendingPage;
			pendingPage = -1;
		}
		super.computeScroll();
	}

	public int getCurrentPage() {
		return currentPage;
	}
			
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = ev.getX();
				lastTouchY = ev.getY();
				touchState = TOUCH_STATE_TAB;
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchState == TOUCH_STATE_HTAB) // horiz scroll capture keeped
					return true;

				// The first axis to reach touchSlop decides, and horizontal is checked first. The
				// move that decides still returns false, so interception starts with the next
				// move.
				if (touchState != TOUCH_STATE_VTAB) { 
					// is not intercepted yet; distances count from the press point
					int distX = (int) Math.abs(lastTouchX - ev.getX());
					int distY = (int) Math.abs(lastTouchY - ev.getY());
					if (distX >= touchSlop)
						touchState = TOUCH_STATE_HTAB;
					else if (distY >= touchSlop)
						touchState = TOUCH_STATE_VTAB;

					// Resetting the anchor makes the first scroll step in onTouchEvent count from
					// where the drag was recognised.
					if (touchState != TOUCH_STATE_TAB) {
						lastTouchX = ev.getX();
						lastTouchY = ev.getY();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// release capture
				touchState = TOUCH_STATE_TAB;
				break;
		}
		return false;
	}

	@Override
	public final void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
		// set positions for children
		int childLeft = 0,	childTop = 0,	childRight;
		// Gone children take no room; the others are placed left to right.
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				childRight = childLeft + child.getMeasuredWidth();

				child.layout(childLeft, childTop, childRight,
						childTop + child.getMeasuredHeight());

				childLeft = childRight;
			}
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);

		for (int i = 0; i < getChildCount(); i++) 
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);

		// Realigns the scroll to the current page after a size change, because the page offset
		// depends on the width.
		scrollTo(currentPage * w, 0);
	}
			
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = x;
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchState == TOUCH_STATE_HTAB) {
					int dx = (int) (lastTouchX - x);
					lastTouchX = x;
					scrollBy(dx, 0);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (touchState == TOUCH_STATE_HTAB) {
					// Any nonzero offset from the current page at release moves exactly one page
					// that way, clamped to the first and last child. E.g. width 1080, page 2 and
					// scroll x 2000 give delta -160, which snaps to page 1. A zero delta leaves
					// pendingPage equal to currentPage.
					int delta = getScrollX() - currentPage * getWidth();
					pendingPage = currentPage;
					if (delta < 0) { // scroll left

						if(0 <= --pendingPage)
							scrollToPage(pendingPage, true);
						// set min limit to 0 (first item)
						else scrollToPage(pendingPage = 0, true);
					}
					else if(delta > 0) { // scroll right
						if (getChildCount() > ++pendingPage)
							scrollToPage(pendingPage, true);
						else scrollToPage(pendingPage = getChildCount() - 1, true);
					}
				}
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				touchState = TOUCH_STATE_TAB;
				break;

			case MotionEvent.ACTION_CANCEL:
				touchState = TOUCH_STATE_TAB;
				break;
		}
		return super.onTouchEvent(event);
	}

	public void setOnPageChangeListener(PageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	/**
	 * Expects each child's tag to be an Integer device id; the first match becomes the page, and
	 * an id with no match changes nothing.
	 */
	public void setPageByDevId(int devID){
		for(int i = 0; i < getChildCount(); i++){
			if(((int)getChildAt(i).getTag()) == devID){
				currentPage = i;
				scrollToPage(i, true);
				break;
			}
		}
	}

	public SwipeTab(Context context, AttributeSet attrs) {
		super(context, attrs);

		touchSlop = -1;
		pageChangeListener = null;
		lastTouchX = -1;
		lastTouchY = -1;

		scroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// touchSlop is the platform's scaled minimum distance for a drag; both constructors set up
		// the same state.
		touchSlop = configuration.getScaledTouchSlop();
	}

	public SwipeTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		touchSlop = -1;
		pageChangeListener = null;
		lastTouchX = -1;
		lastTouchY = -1;

		scroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());

		touchSlop = configuration.getScaledTouchSlop();
	}
}
