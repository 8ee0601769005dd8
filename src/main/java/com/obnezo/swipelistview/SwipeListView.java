package com.obnezo.swipelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obnezo.vega.R;

import java.util.HashMap;

/**
 * A ListView whose rows open under a horizontal swipe. Each row holds a back view (id R.id.back)
 * under an opaque front view (id R.id.front). A drag past the touch slop (or a fling) asks the
 * listener's onCanOpen; when allowed, the front view slides aside (translationX, animated) and
 * shows the back view, then onOpened is called. closeAnimate slides it back and calls onClosed.
 * A tap calls onClickFrontView, or onClickBackView on the uncovered back view of an open row.
 * Callbacks run once the animation has ended.
 */
public class SwipeListView extends ListView {

	/** Swipe modes: no swipe, both directions, to the right only, to the left only. */
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;
	/** The only swipe action: the front view slides aside to reveal the back view. */
	public static final int SWIPE_ACTION_REVEAL = 0;

	private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();
	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private int swipeActionRight = SWIPE_ACTION_REVEAL;
	// Part of the row's width the front view keeps visible once opened to that side.
	private float offsetLeft, offsetRight;
	private long animationTime;
	private boolean openOnLongPress;
	private int touchSlop, minFling, maxFling;

	// Open rows: position -> 1 when opened to the right, -1 when opened to the left.
	private final SparseIntArray opened = new SparseIntArray();
	// Front views being animated; layoutChildren leaves them alone.
	private final HashMap<View, Animator> running = new HashMap<View, Animator>();
	private ListAdapter observedAdapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// rows past the end of the new data are forgotten
			for (int i = opened.size() - 1; i >= 0; --i) {
				if (opened.keyAt(i) >= getCount())
					opened.removeAt(i);
			}
			listener.onListChanged();
		}

		@Override
		public void onInvalidated() {
			opened.clear();
			listener.onListChanged();
		}
	};

	// The current gesture
	private float downX, downY;
	private int downPosition = INVALID_POSITION;
	private View downRow, downFront;
	private VelocityTracker velocity;
	private boolean downSeen;		// the down was handled by onInterceptTouchEvent
	private boolean swiping;		// a row follows the finger
	private boolean ignored;		// no swipe and no tap in this gesture (scroll, refused swipe)
	private boolean longPressed;	// the row was opened by a long press
	private boolean closing;		// the drag started on an open row
	private boolean swipeToRight;	// side the front view goes to when open
	private float startTranslation;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			if (swiping || ignored || downFront == null || opened.get(downPosition) != 0 || running.containsKey(downFront))
				return;
			boolean toRight = canSwipe(true);
			if (!canSwipe(toRight) || !listener.onCanOpen(downPosition, toRight, downRow))
				return;
			longPressed = true;
			listener.onStartOpen(downPosition, toRight ? swipeActionRight : swipeActionLeft, toRight);
			open(downPosition, downFront, toRight);
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
		maxFling = vc.getScaledMaximumFlingVelocity();
		animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener != null ? listener : new BaseSwipeListViewListener();
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		this.swipeActionRight = swipeActionRight;
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setOffsetRight(float offsetRight) {
		this.offsetRight = offsetRight;
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		this.openOnLongPress = openOnLongPress;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// the fields are not set yet when the ListView constructor sets entries
		if (observer == null)
			return;
		if (observedAdapter != null)
			observedAdapter.unregisterDataSetObserver(observer);
		opened.clear();
		observedAdapter = adapter;
		if (observedAdapter != null)
			observedAdapter.registerDataSetObserver(observer);
	}

	/** Slides the front view of an open row back in place, then calls onClosed. */
	public void closeAnimate(final int position) {
		int state = opened.get(position);
		if (state == 0)
			return;
		opened.delete(position);
		final boolean fromRight = state > 0;
		listener.onStartClose(position, fromRight);
		Runnable end = new Runnable() {
			@Override
			public void run() {
				listener.onClosed(position, fromRight);
			}
		};
		View row = getChildAt(position - getFirstVisiblePosition());
		View front = row != null ? row.findViewById(R.id.front) : null;
		if (front != null)
			slide(front, 0, end);
		else
			end.run();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// A recycled row view takes the open or closed place of the row it now shows.
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); ++i) {
			View front = getChildAt(i).findViewById(R.id.front);
			if (front == null || running.containsKey(front) || (swiping && front == downFront))
				continue;
			int state = opened.get(first + i);
			front.setTranslationX(state == 0 ? 0 : openTranslation(front, state > 0));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			downSeen = true;
			break;
		case MotionEvent.ACTION_MOVE:
			track(ev);
			if (startSwipe(ev))
				return true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// a child took this gesture (no tap of ours); a quick swipe may still open the row
			track(ev);
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && !swiping)
				startSwipe(ev);
			boolean swiped = swiping;
			if (swiped) {
				drag(ev);
				release(ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
			}
			endGesture();
			if (swiped)
				return true;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			if (!downSeen)
				down(ev);
			downSeen = false;
			return super.onTouchEvent(ev);
		}
		track(ev);
		if (!swiping && action != MotionEvent.ACTION_CANCEL)
			startSwipe(ev);
		if (swiping) {
			drag(ev);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				release(action == MotionEvent.ACTION_CANCEL);
				endGesture();
			}
			return true;
		}
		boolean handled = super.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP && isTap(ev))
			tap(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			endGesture();
		return handled;
	}

	private void down(MotionEvent ev) {
		endGesture();
		downX = ev.getX();
		downY = ev.getY();
		downPosition = pointToPosition((int) downX, (int) downY);
		if (downPosition != INVALID_POSITION) {
			downRow = getChildAt(downPosition - getFirstVisiblePosition());
			downFront = downRow != null ? downRow.findViewById(R.id.front) : null;
		}
		velocity = VelocityTracker.obtain();
		velocity.addMovement(ev);
		if (openOnLongPress && downFront != null && opened.get(downPosition) == 0)
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
	}

	private void track(MotionEvent ev) {
		if (velocity != null)
			velocity.addMovement(ev);
	}

	/** Starts a swipe once the finger went sideways past the touch slop; true while swiping. */
	private boolean startSwipe(MotionEvent ev) {
		if (swiping || ignored || longPressed || downFront == null)
			return swiping;
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
			// the list scrolls
			ignored = true;
			removeCallbacks(longPress);
			return false;
		}
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy))
			return false;
		removeCallbacks(longPress);
		boolean toRight = dx > 0;
		int state = opened.get(downPosition);
		if (running.containsKey(downFront) || (state != 0 && (state > 0) == toRight)) {
			// a row still moving, or an open row pushed further
			ignored = true;
			return false;
		}
		if (state != 0) {
			closing = true;
			swipeToRight = state > 0;
			listener.onStartClose(downPosition, swipeToRight);
		}
		else {
			if (!canSwipe(toRight) || !listener.onCanOpen(downPosition, toRight, downRow)) {
				ignored = true;
				return false;
			}
			closing = false;
			swipeToRight = toRight;
			listener.onStartOpen(downPosition, toRight ? swipeActionRight : swipeActionLeft, toRight);
		}
		swiping = true;
		startTranslation = downFront.getTranslationX();
		ViewParent parent = getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(true);
		// the list forgets the press it had started on the row
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	private void drag(MotionEvent ev) {
		float target = openTranslation(downFront, swipeToRight);
		float x = startTranslation + ev.getX() - downX;
		x = Math.max(Math.min(x, Math.max(0, target)), Math.min(0, target));
		downFront.setTranslationX(x);
		listener.onMove(downPosition, x);
	}

	/** The finger left: the row opens or closes after a fling or past half of its way. */
	private void release(boolean cancelled) {
		final int position = downPosition;
		final boolean toRight = swipeToRight;
		float target = openTranslation(downFront, toRight);
		float x = downFront.getTranslationX();
		velocity.computeCurrentVelocity(1000, maxFling);
		float vx = velocity.getXVelocity();
		boolean fling = Math.abs(vx) >= minFling && Math.abs(vx) > Math.abs(velocity.getYVelocity());
		boolean open;
		if (closing)
			open = cancelled || !(fling ? (vx > 0) != toRight : Math.abs(x) < Math.abs(target) / 2);
		else
			open = !cancelled && (fling ? (vx > 0) == toRight : Math.abs(x) > Math.abs(target) / 2);

		if (open && !closing)
			open(position, downFront, toRight);
		else if (open)
			slide(downFront, target, null);
		else if (closing) {
			opened.delete(position);
			slide(downFront, 0, new Runnable() {
				@Override
				public void run() {
					listener.onClosed(position, toRight);
				}
			});
		}
		else
			slide(downFront, 0, null);
	}

	private void open(final int position, View front, final boolean toRight) {
		opened.put(position, toRight ? 1 : -1);
		slide(front, openTranslation(front, toRight), new Runnable() {
			@Override
			public void run() {
				listener.onOpened(position, toRight);
			}
		});
	}

	private boolean isTap(MotionEvent ev) {
		return !ignored && !longPressed && downRow != null
				&& Math.abs(ev.getX() - downX) <= touchSlop && Math.abs(ev.getY() - downY) <= touchSlop
				&& pointToPosition((int) ev.getX(), (int) ev.getY()) == downPosition;
	}

	private void tap(MotionEvent ev) {
		if (opened.get(downPosition) != 0 && downFront != null) {
			// the front view of an open row may still show its offset: a tap there is on the front
			float x = ev.getX() - downRow.getLeft();
			float left = downFront.getLeft() + downFront.getTranslationX();
			boolean onFront = x >= left && x < left + downFront.getWidth();
			if (!onFront && downRow.findViewById(R.id.back) != null) {
				listener.onClickBackView(downPosition);
				return;
			}
		}
		listener.onClickFrontView(downPosition);
	}

	private void endGesture() {
		removeCallbacks(longPress);
		if (velocity != null) {
			velocity.recycle();
			velocity = null;
		}
		downPosition = INVALID_POSITION;
		downRow = null;
		downFront = null;
		downSeen = false;
		swiping = false;
		ignored = false;
		longPressed = false;
		closing = false;
	}

	private boolean canSwipe(boolean toRight) {
		int mode = toRight ? SWIPE_MODE_RIGHT : SWIPE_MODE_LEFT;
		int action = toRight ? swipeActionRight : swipeActionLeft;
		return (swipeMode == SWIPE_MODE_BOTH || swipeMode == mode) && action == SWIPE_ACTION_REVEAL;
	}

	/** translationX of a front view opened to that side: the row's width less the offset. */
	private float openTranslation(View front, boolean toRight) {
		return toRight ? front.getWidth() - offsetRight : -(front.getWidth() - offsetLeft);
	}

	private void slide(final View front, float x, final Runnable end) {
		Animator previous = running.remove(front);
		if (previous != null)
			previous.cancel();
		ObjectAnimator animator = ObjectAnimator.ofFloat(front, View.TRANSLATION_X, x);
		animator.setDuration(animationTime);
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (running.get(front) == animation)
					running.remove(front);
				if (!cancelled && end != null)
					end.run();
			}
		});
		running.put(front, animator);
		animator.start();
	}
}
