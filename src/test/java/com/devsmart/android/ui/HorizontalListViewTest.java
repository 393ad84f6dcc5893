/*
 * Robolectric tests of HorizontalListView built from a three-item adapter of 100-px cells inside a
 * 250-px-wide list, with a Handler that records each Bundle the list sends. Helpers lay out the
 * list, replay touch sequences and read the children's left edges. The tests check where the cells
 * sit after scrolling and after the data shrinks, that a tap reaches the item click listener with
 * the list, the cell and its position, and that the end-of-list message is sent once for each data
 * size. Each touch sequence and data change is followed by layout so the children and posted
 * messages are current before any check.
 */
package com.devsmart.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dorrevia.ghanajournal.Messages;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	private HorizontalListView list;
	/**
	 * getCount reads this on each call, so a test changes it and then calls notifyDataSetChanged.
	 */
	private int count = 3;
	private final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		// 100 px wide cells that take touches, as the app's feed cells do
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = new View(parent.getContext());
			v.setLayoutParams(new ViewGroup.LayoutParams(100, 80));
			v.setClickable(true);
			return v;
		}
	};
	/**
	 * The data of each message the list sends to its handler, in arrival order.
	 */
	private final List<Bundle> sent = new ArrayList<Bundle>();

	@Before
	public void setUp() {
		list = new HorizontalListView(RuntimeEnvironment.getApplication(), null);
		list.setAdapter(adapter);
		// The handler runs on the main looper, so messages reach sent only when that looper is
		// idled, as layout does.
		list.setAtHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				sent.add(msg.getData());
			}
		});
		// These three come back in the end-of-list Bundle.
		list.setName("Daily");
		list.setCode("GH");
		list.setCategory("news");
		layout();
	}

	private void layout() {
		// 250 px shows two and a half cells; with three items the content is 300 px, so the list
		// can scroll 50 px.
		list.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 250, 80);
		// Runs whatever the list posted, such as its messages, before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, long time, float x) {
		// y 40 is the middle of the 80-px height; every event shares downtime 0.
		MotionEvent e = MotionEvent.obtain(0, time, action, x, 40, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	// a slow drag that ends still, so no fling follows
	private void drag(float from, float to) {
		touch(MotionEvent.ACTION_DOWN, 0, from);
		// Five moves 200 ms apart; e.g. from 200 to 170 gives 194, 188, 182, 176 and 170.
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, i * 200, from + (to - from) * i / 5);
		}
		touch(MotionEvent.ACTION_UP, 1500, to);
		layout();
	}

	private int[] lefts() {
		int[] lefts = new int[list.getChildCount()];
		for (int i = 0; i < lefts.length; i++) {
			lefts[i] = list.getChildAt(i).getLeft();
		}
		return lefts;
	}

	@Test
	public void cellsLieSideBySideAndFollowScrollAndDataChanges() {
		// Before any scroll the three cells lie at 0, 100 and 200.
		assertEquals("[0, 100, 200]", java.util.Arrays.toString(lefts()));
		drag(200, 170);
		// A 30-px leftward drag shifts every cell 30 px left.
		assertEquals("[-30, 70, 170]", java.util.Arrays.toString(lefts()));
		// fewer items: the scroll is held within the new end
		count = 2;
		adapter.notifyDataSetChanged();
		layout();
		// Two cells make 200 px, narrower than the list, so the earlier 30-px scroll falls back to
		// 0.
		assertEquals("[0, 100]", java.util.Arrays.toString(lefts()));
	}

	@Test
	public void tapReachesTheListenerWithTheListAsParent() {
		final List<Object> clicks = new ArrayList<Object>();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicks.add(parent);
				clicks.add(view);
				clicks.add(position);
			}
		});
		// Ten cells make 1000 px of content, enough for a long drag.
		count = 10;
		adapter.notifyDataSetChanged();
		layout();
		// A 230-px leftward drag, well inside the 750-px scroll range.
		drag(240, 10);
		// content x 10 + 230 is in the third cell
		touch(MotionEvent.ACTION_DOWN, 2000, 10);
		touch(MotionEvent.ACTION_UP, 2050, 10);
		// One tap makes one call, adding three entries.
		assertEquals(3, clicks.size());
		assertSame(list, clicks.get(0));
		// Cells 0 and 1 have scrolled out of sight, so the tapped cell at position 2 is the first
		// child.
		assertSame(list.getChildAt(0), clicks.get(1));
		assertEquals(2, clicks.get(2));
	}

	@Test
	public void endOfListIsSentOnceUntilMoreItemsArrive() {
		assertEquals(0, sent.size());
		drag(200, 100);
		drag(200, 100);
		// The first 100-px drag passes the 50-px end and sends the message; the second drag,
		// already at the end, sends nothing.
		assertEquals(1, sent.size());
		Bundle b = sent.get(0);
		assertEquals(Messages.MSG_LIST_AT_END, b.getInt("MSG_ID"));
		assertEquals("GH", b.getString("code"));
		assertEquals("news", b.getString("feed_category"));
		assertEquals("Daily", b.getString("feed_name"));
		// The offset is the item count at the time, so the next page starts after the three items
		// shown.
		assertEquals(3, b.getInt("feed_offset"));

		count = 5;
		adapter.notifyDataSetChanged();
		layout();
		// More items alone send nothing; a new message needs a scroll to the new end.
		assertEquals(1, sent.size());
		// With five cells the end lies at 250 px, and this 250-px drag reaches it.
		drag(250, 0);
		assertEquals(2, sent.size());
		// The second message carries the new count of five.
		assertEquals(5, sent.get(1).getInt("feed_offset"));
	}
}
