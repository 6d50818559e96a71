/*
 * Detects edge swipes and a five-finger touch from raw MotionEvents that the caller feeds into
 * onPointerEvent, and reports them through Callbacks. The constructor sizes the edge band from the
 * title bar height. On each down, captureDown and findIndex record the pointer's start position
 * and time in parallel arrays. On each move, detectSwipe compares that start with the historical
 * and current positions. A gesture fires at most one swipe callback, because mSwipeFireable is
 * cleared when a swipe is found and set again only on the next ACTION_DOWN.
 */
package ru.selnevia.android.util;

import android.app.Activity;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;

import ru.selnevia.android.R;

public class MySystemGesturesPointerEventListener {

    private static final String TAG = LogUtils.makeLogTag("MySystemGesturesPointerEventListener");

    private static final int SWIPE_NONE = 0;
    private static final int SWIPE_FROM_TOP = 1;
    private static final int SWIPE_FROM_BOTTOM = 2;
    private static final int SWIPE_FROM_RIGHT = 3;

    /**
     * Screen size in pixels, used to place the bottom and right edge bands. Nothing in this class
     * assigns these fields, so they hold 0 until set from outside.
     */
    protected int screenWidth;
    protected int screenHeight;
    /**
     * Both flags are set on ACTION_DOWN and cleared on UP or CANCEL. Each one ensures its callback
     * fires at most once per gesture.
     */
    private boolean mSwipeFireable;
    private boolean mDebugFireable;

    private final Callbacks mCallbacks;

    /**
     * Both values are equal. The first is the width of the edge band a swipe must start in; the
     * second is the minimum distance it must travel.
     */
    private final int mSwipeStartThreshold;
    private final int mSwipeDistanceThreshold;

    private static final long SWIPE_TIMEOUT_MS = 500;
    private static final int MAX_TRACKED_POINTERS = 32;  // max per input system
    private static final int UNTRACKED_POINTER = -1;

    /**
     * Parallel arrays indexed by tracking slot. mDownPointers counts the slots in use; stale
     * entries past that count are ignored.
     */
    private final int[] mDownPointerId = new int[MAX_TRACKED_POINTERS];
    private final float[] mDownX = new float[MAX_TRACKED_POINTERS];
    private final float[] mDownY = new float[MAX_TRACKED_POINTERS];
    private final long[] mDownTime = new long[MAX_TRACKED_POINTERS];
    private int mDownPointers;

    public MySystemGesturesPointerEventListener(@NonNull final Activity activity,
            @NonNull final Callbacks callbacks) {

        this.mCallbacks = callbacks;

        Rect contentViewRect = new Rect();
        Window window = activity.getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(contentViewRect);
        final int statusBarHeight = contentViewRect.top;
        final int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        // Example: a content top of 128 with a 48 px status bar gives an 80 px threshold. When the
        // result is zero, for example with no title bar, the swipeable_size dimension is used
        // instead.
        final int titleBarHeight = contentViewTop - statusBarHeight;
        // Если высота заголовка не определена, берём значение из ресурсов
        mSwipeStartThreshold = titleBarHeight != 0 ?
                titleBarHeight : activity.getResources().getDimensionPixelSize(
                        R.dimen.swipeable_size);
        mSwipeDistanceThreshold = mSwipeStartThreshold;

        sLog("mSwipeStartThreshold=" + mSwipeStartThreshold +
                " mSwipeDistanceThreshold=" + mSwipeDistanceThreshold
        );

    }

    public void onPointerEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwipeFireable = true;
                mDebugFireable = true;

                // Resetting the count drops the previous gesture's slots, so pointer ids from
                // earlier gestures are not matched.
                mDownPointers = 0;
                captureDown(event, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSwipeFireable = false;
                mDebugFireable = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwipeFireable) {

                    final int swipe = detectSwipe(event);
                    // After a swipe fires, later moves in the same gesture are ignored.
                    mSwipeFireable = swipe == SWIPE_NONE;

                    if (swipe == SWIPE_FROM_TOP) {
                        sLog("Firing onSwipeFromTop");
                        mCallbacks.onSwipeFromTop();
                    } else if (swipe == SWIPE_FROM_BOTTOM) {
                        sLog("Firing onSwipeFromBottom");
                        mCallbacks.onSwipeFromBottom();
                    } else if (swipe == SWIPE_FROM_RIGHT) {
                        sLog("Firing onSwipeFromRight");
                        mCallbacks.onSwipeFromRight();
                    }

                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                captureDown(event, event.getActionIndex());
                if (mDebugFireable) {
                    // getPointerCount includes the finger just added, so onDebug fires when the
                    // fifth pointer goes down.
                    mDebugFireable = event.getPointerCount() < 5;
                    if (!mDebugFireable) {
                        sLog("Firing debug");
                        mCallbacks.onDebug();
                    }
                }
                break;
            default:
                sLog("Ignoring " + event);
        }
    }

    private void captureDown(MotionEvent event, int pointerIndex) {
        final int pointerId = event.getPointerId(pointerIndex);
        // findIndex also allocates a new slot for an id it has not seen.
        final int i = findIndex(pointerId);
        sLog("pointer " + pointerId
                        + " down pointerIndex=" + pointerIndex + " trackingIndex=" + i
        );
        if (i != UNTRACKED_POINTER) {
            mDownX[i] = event.getX(pointerIndex);
            mDownY[i] = event.getY(pointerIndex);
            mDownTime[i] = event.getEventTime();
            sLog("pointer " + pointerId
                    + " down x=" + mDownX[i] + " y=" + mDownY[i]);
        }
    }

    private int findIndex(int pointerId) {
        for (int i = 0; i < mDownPointers; i++) {
            if (mDownPointerId[i] == pointerId) {
                return i;
            }
        }
        // When all 32 slots are used, or the id is invalid, the pointer goes untracked and its
        // moves are skipped.
        if (mDownPointers == MAX_TRACKED_POINTERS || pointerId == MotionEvent.INVALID_POINTER_ID) {
            return UNTRACKED_POINTER;
        }
        mDownPointerId[mDownPointers++] = pointerId;
        return mDownPointers - 1;
    }

    private int detectSwipe(MotionEvent move) {
        final int historySize = move.getHistorySize();
        final int pointerCount = move.getPointerCount();
        int ret;
        // Moves with more than one finger down never count as a swipe.
        if (pointerCount > 1) return SWIPE_NONE;
        for (int p = 0; p < pointerCount; p++) {
            final int pointerId = move.getPointerId(p);
            final int i = findIndex(pointerId);
            if (i != UNTRACKED_POINTER) {
                // Batched historical samples are checked oldest first, each with its own
                // timestamp. A swipe completed between delivered events is therefore still caught
                // within the timeout.
                for (int h = 0; h < historySize; h++) {
                    final long time = move.getHistoricalEventTime(h);
                    final float x = move.getHistoricalX(p, h);
                    final float y = move.getHistoricalY(p, h);
                    ret = detectSwipe(i, time, x, y);
                    if (ret != SWIPE_NONE) return ret;
                }
                ret = detectSwipe(i, move.getEventTime(), move.getX(p), move.getY(p));
                if (ret != SWIPE_NONE) return ret;
            }
        }
        return SWIPE_NONE;
    }

    private int detectSwipe(int i, long time, float x, float y) {
        float fromX = mDownX[i];
        float fromY = mDownY[i];
        long elapsed = time - mDownTime[i];
        sLog("pointer " + mDownPointerId[i] + " moved (" + fromX + "->" + x
                + "," + fromY + "->" + y + ") in " + elapsed);

        // Checks run top, then bottom, then right, and the first match wins. Example: with a
        // threshold of 80, a down at y=40 and a move to y=130 within 500 ms gives SWIPE_FROM_TOP,
        // because 130 > 40 + 80.
        if (fromY <= mSwipeStartThreshold
                && y > (fromY + mSwipeDistanceThreshold)  // абсолютное
                && elapsed < SWIPE_TIMEOUT_MS) {
            return SWIPE_FROM_TOP;
        } else if (fromY >= (screenHeight - mSwipeStartThreshold)
                && y < (fromY - mSwipeDistanceThreshold) // абсолютное
                && elapsed < SWIPE_TIMEOUT_MS) {
            return SWIPE_FROM_BOTTOM;
        } else if (fromX >=  (screenWidth - mSwipeStartThreshold)
                && x < (fromX - mSwipeDistanceThreshold)
                && elapsed < SWIPE_TIMEOUT_MS) {
            return SWIPE_FROM_RIGHT;
        } else {
            return SWIPE_NONE;
        }
    }

    public interface Callbacks {
        void onSwipeFromTop();

        void onSwipeFromBottom();

        void onSwipeFromRight();

        void onDebug();
    }

    /**
     * Discards its message, so none of the log calls produce output.
     */
    private void sLog(String log) {
    }

}
