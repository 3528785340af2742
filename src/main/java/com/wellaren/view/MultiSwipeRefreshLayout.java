/*
 * Lets one refresh layout wrap several alternative children, such as a list and an empty view, by
 * checking each id given to setSwipeableChildren. Without ids it keeps the default check.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.core.widget.ListViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull starts only when none of the named visible children can scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            // Missing or hidden children are skipped. If none are visible, the method returns
            // false, so the pull always starts.
            if (child == null || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            // A direction of -1 asks whether the child can scroll up. ListViews go through
            // ListViewCompat and other views use canScrollVertically.
            boolean canScroll = child instanceof ListView
                    ? ListViewCompat.canScrollList((ListView) child, -1)
                    : child.canScrollVertically(-1);
            if (canScroll) {
                return true;
            }
        }
        return false;
    }
}
