/*
 * Stand-in for AnchorBottomSheetBehavior (com.trafi.anchorbottomsheetbehavior): only what this
 * app uses. It is material's BottomSheetBehavior (states 3 expanded, 4 collapsed, 5 hidden, as in
 * material) whose callbacks are told both the old and the new state.
 */
package com.trafi.anchorbottomsheetbehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

public class AnchorBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    private final List<StateTracker> trackers = new ArrayList<>();

    public AnchorBottomSheetBehavior() {
        super();
    }

    public AnchorBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The behaviour set on the view's CoordinatorLayout.LayoutParams (from the layout's app:layout_behavior). */
    @SuppressWarnings("unchecked")
    public static <V extends View> AnchorBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof AnchorBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with AnchorBottomSheetBehavior");
        }
        return (AnchorBottomSheetBehavior<V>) behavior;
    }

    public void addBottomSheetCallback(@NonNull BottomSheetCallback callback) {
        StateTracker tracker = new StateTracker(callback, getState());
        trackers.add(tracker);
        addBottomSheetCallback(tracker);
    }

    /** Before the sheet is laid out material changes the state without callbacks; the trackers follow it. */
    @Override
    public void setState(int state) {
        super.setState(state);
        for (StateTracker tracker : trackers) {
            tracker.lastState = getState();
        }
    }

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int oldState, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }

    /** Material's callback that remembers the last state, to hand on old and new state. */
    private static final class StateTracker extends BottomSheetBehavior.BottomSheetCallback {
        private final BottomSheetCallback callback;
        private int lastState;

        StateTracker(BottomSheetCallback callback, int state) {
            this.callback = callback;
            this.lastState = state;
        }

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            int oldState = lastState;
            lastState = newState;
            callback.onStateChanged(bottomSheet, oldState, newState);
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            callback.onSlide(bottomSheet, slideOffset);
        }
    }
}
