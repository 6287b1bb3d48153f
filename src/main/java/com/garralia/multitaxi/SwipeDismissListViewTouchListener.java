/*
 * Turns a ListView's touches into sideways swipe-to-dismiss gestures. onTouch records the row
 * under ACTION_DOWN and makes that row follow the finger once a sideways drag passes the touch
 * slop. On ACTION_UP or ACTION_CANCEL it either slides the row out or springs it back. The scroll
 * listener from makeScrollListener sets the shared paused flag, which blocks new swipes while the
 * list is dragged. The down row, its position, the starting raw X and the velocity tracker belong
 * to one gesture and are reset when it ends.
 */
package com.garralia.multitaxi;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;

import static com.nineoldandroids.view.ViewPropertyAnimator.animate;

/**
 * Lets a list row be swiped away sideways. A row dragged past half the list's width, or flung
 * sideways, slides out and its position goes to the callback; a shorter drag springs back. Touches
 * that are not a sideways drag reach the list as before, so a tap still clicks the row.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Receives the dismissed positions; slideOut, the only caller here, always passes a
     * one-element array.
     */
    public interface OnDismissCallback {
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final OnDismissCallback mCallback;
    /**
     * Sideways distance in pixels the finger must pass before a drag counts as a swipe.
     */
    private final int mSlop;
    /**
     * Sixteen times the platform's scaled minimum fling velocity, compared against velocities in
     * pixels per second from computeCurrentVelocity(1000); for example, a platform minimum of 50
     * gives 800.
     */
    private final int mMinFlingVelocity;
    /**
     * Duration shared by the slide-out and the spring-back animations.
     */
    private final long mAnimationTime;

    /**
     * True while the list is being dragged to scroll; a gesture that starts or moves then is
     * ignored.
     */
    private boolean mPaused;
    /**
     * Set once the current gesture passes the slop; from then on the row follows the finger and
     * moves are consumed.
     */
    private boolean mSwiping;
    /**
     * Screen X of the finger at ACTION_DOWN; every move and the release measure their distance
     * from it.
     */
    private float mDownX;
    /**
     * Adapter position and child view of the row under the finger; mDownView stays null when no
     * gesture is being tracked.
     */
    private int mDownPosition;
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        mSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallback = callback;
    }

    /** Keeps swipes off while the list scrolls. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the touch-scroll state pauses; a fling or idle state lets swipes start
                // again.
                mPaused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownView = null;
                // Uses list-local coordinates and yields INVALID_POSITION when the touch is not on
                // a row.
                mDownPosition = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (!mPaused && mDownPosition != ListView.INVALID_POSITION) {
                    // Child indexes count from the first visible row, e.g. position 7 with first
                    // visible 5 is child 2.
                    mDownView = mListView.getChildAt(mDownPosition - mListView.getFirstVisiblePosition());
                    mDownX = event.getRawX();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                // Returning false leaves the down to the list, so it can still become a click.
                return false;

            case MotionEvent.ACTION_MOVE:
                // Covers touches that did not start on a row and gestures that started or continue
                // during a touch scroll.
                if (mDownView == null || mPaused) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    // Keeps the list and its parents from intercepting the rest of this gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list must not take this touch for a tap or a long press.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    ViewHelper.setTranslationX(mDownView, deltaX);
                    // Opacity falls linearly with distance: at a quarter of the list's width the
                    // row is 75% opaque, and it reaches zero at the full width.
                    ViewHelper.setAlpha(mDownView, Math.max(0f, 1f - Math.abs(deltaX) / mListView.getWidth()));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDownView == null) {
                    return false;
                }
                // Saved because mSwiping is reset before the return.
                boolean swiped = mSwiping;
                if (swiped) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float distance = event.getRawX() - mDownX;
                    float velocityX = mVelocityTracker.getXVelocity();
                    // A fling needs enough speed, more horizontal than vertical speed, and the
                    // same sign as the drag, so a flick back toward the start does not dismiss.
                    boolean flung = Math.abs(velocityX) >= mMinFlingVelocity
                            && Math.abs(velocityX) > Math.abs(mVelocityTracker.getYVelocity())
                            && velocityX * distance > 0;
                    // A cancel never dismisses. Example: on a 400 px list, a 250 px drag passes
                    // the 200 px half-width and dismisses even without a fling.
                    boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                            && (Math.abs(distance) > mListView.getWidth() / 2 || flung);
                    if (dismiss) {
                        // Slides one full list width toward the side the row was dragged.
                        slideOut(mDownView, mDownPosition, distance > 0 ? mListView.getWidth() : -mListView.getWidth());
                    } else {
                        animate(mDownView).translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                    }
                }
                // A non-null mDownView means the tracker obtained with it at ACTION_DOWN exists.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownView = null;
                mSwiping = false;
                // The release is consumed only after a swipe, so an unswiped touch reaches the
                // list as a click.
                return swiped;
        }
        return false;
    }

    private void slideOut(final View row, final int position, int toX) {
        animate(row).translationX(toX).alpha(0).setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The row view is recycled for another order once the list changes.
                        ViewHelper.setTranslationX(row, 0);
                        ViewHelper.setAlpha(row, 1);
                        // Called after the reset, so the callback sees a row with normal
                        // translation and opacity.
                        mCallback.onDismiss(mListView, new int[]{position});
                    }
                });
    }
}
