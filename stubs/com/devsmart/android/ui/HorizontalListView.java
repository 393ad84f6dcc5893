/*
 * Replacement for the DevSmart HorizontalListView library (com.devsmart.android.ui), not served by
 * any registry. Own code written from the app's callers (ChannelsFragment, FeedBoardUtils): an
 * AdapterView that lays the adapter's views out side by side and scrolls them horizontally, passes
 * taps to the OnItemClickListener, carries the row's name, code and category, and tells the
 * handler given to setAtHandler when the end of the list is reached (Messages.MSG_LIST_AT_END).
 * The view's tag is left to the app.
 */
package com.devsmart.android.ui;

import java.util.LinkedList;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.dorrevia.ghanajournal.Messages;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private Handler mAtHandler;
	private String mName, mCode, mCategory;
	// Content x shown at the left edge, and its largest value, known once the last item is laid out.
	private int mScrollX;
	private int mMaxScrollX = Integer.MAX_VALUE;
	// Adapter position and content x of the first child.
	private int mFirst;
	private int mFirstLeft;
	// Item count at the last end message; the next one waits until the count grows.
	private int mEndSentCount;
	private boolean mDataChanged;
	private final LinkedList<View> mRecycled = new LinkedList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}
	};

	private final Runnable mRelayout = new Runnable() {
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mScrollX += (int) dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mScroller.fling(mScrollX, 0, (int) -vx, 0, 0, mMaxScrollX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect hit = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).getHitRect(hit);
					if (hit.contains((int) e.getX(), (int) e.getY())) {
						return performItemClick(getChildAt(i), mFirst + i, mAdapter.getItemId(mFirst + i));
					}
				}
				return false;
			}
		});
	}

	// The cells are clickable and take the touches, so gestures are read before they reach them.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		return mGesture.onTouchEvent(ev) || handled;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Views of the old adapter are not handed to the new one.
		removeAllViewsInLayout();
		mRecycled.clear();
		mScroller.forceFinished(true);
		mScrollX = 0;
		mEndSentCount = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			// Built again from the first item, keeping the scroll position.
			mDataChanged = false;
			while (getChildCount() > 0) {
				recycle(0);
			}
			mFirst = 0;
			mFirstLeft = 0;
			mMaxScrollX = Integer.MAX_VALUE;
		}
		if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
		}
		int width = getWidth();
		int count = mAdapter.getCount();
		mScrollX = Math.max(0, Math.min(mScrollX, mMaxScrollX));
		fill(width, count);
		if (mScrollX > mMaxScrollX) {
			mScrollX = mMaxScrollX;
			fill(width, count);
		}
		int x = mFirstLeft - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A cell that changed (an image arrived, a title was shown) is measured again.
			if (child.isLayoutRequested()) {
				measure(child);
			}
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		if (mScrollX >= mMaxScrollX && count > mEndSentCount && mAtHandler != null) {
			mEndSentCount = count;
			Message msg = mAtHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", Messages.MSG_LIST_AT_END);
			b.putString("code", mCode);
			b.putString("feed_category", mCategory);
			b.putString("feed_name", mName);
			b.putInt("feed_offset", count);
			msg.setData(b);
			mAtHandler.sendMessage(msg);
		}
		if (!mScroller.isFinished()) {
			post(mRelayout);
		}
	}

	// Keeps children only for the items between mScrollX and mScrollX + width.
	private void fill(int width, int count) {
		while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mScrollX) {
			mFirstLeft += getChildAt(0).getMeasuredWidth();
			recycle(0);
			mFirst++;
		}
		while (mFirstLeft > mScrollX && mFirst > 0) {
			mFirstLeft -= obtain(--mFirst, 0).getMeasuredWidth();
		}
		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		View last;
		while (getChildCount() > 0 && right - (last = getChildAt(getChildCount() - 1)).getMeasuredWidth() >= mScrollX + width) {
			right -= last.getMeasuredWidth();
			recycle(getChildCount() - 1);
		}
		while (right < mScrollX + width && mFirst + getChildCount() < count) {
			right += obtain(mFirst + getChildCount(), -1).getMeasuredWidth();
			// After a data change the items left of the edge are passed over one by one.
			if (getChildCount() == 1 && right <= mScrollX) {
				recycle(0);
				mFirst++;
				mFirstLeft = right;
			}
		}
		if (mFirst + getChildCount() >= count) {
			mMaxScrollX = Math.max(0, right - width);
		}
	}

	private View obtain(int position, int index) {
		View child = mAdapter.getView(position, mRecycled.poll(), this);
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		measure(child);
		return child;
	}

	private void measure(View child) {
		LayoutParams params = child.getLayoutParams();
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0, params.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height));
	}

	private void recycle(int index) {
		mRecycled.offer(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	public void setAtHandler(Handler handler) {
		mAtHandler = handler;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		mCategory = category;
	}
}
