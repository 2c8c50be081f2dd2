/*
 * Stand-in for android.support.wearable.view.WearableRecyclerView of the Wear support library: a
 * RecyclerView for round Wear screens whose ChildLayoutManager lets a subclass place each child
 * (updateChild) whenever the list is laid out or scrolled.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WearableRecyclerView extends RecyclerView {

    public WearableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class ChildLayoutManager extends LinearLayoutManager {

        private WearableRecyclerView mParent;

        public ChildLayoutManager(Context context) {
            super(context, VERTICAL, false);
        }

        public abstract void updateChild(View child, WearableRecyclerView parent);

        @Override
        public void onAttachedToWindow(RecyclerView view) {
            super.onAttachedToWindow(view);
            mParent = view instanceof WearableRecyclerView ? (WearableRecyclerView) view : null;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            super.onLayoutChildren(recycler, state);
            updateChildren();
        }

        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
            int scrolled = super.scrollVerticallyBy(dy, recycler, state);
            updateChildren();
            return scrolled;
        }

        private void updateChildren() {
            if (mParent == null) {
                return;
            }
            for (int i = 0; i < getChildCount(); i++) {
                updateChild(getChildAt(i), mParent);
            }
        }
    }
}
