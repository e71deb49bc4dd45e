/*
 * Lets a pull-to-refresh layout ask a separately registered view, given through setScrollingView,
 * whether a downward swipe should refresh or scroll.
 */
package com.pelritec.haccpleeti;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
* 스크롤 가능한 컨텐츠가 있을 경우의 SwipeRefreshLayout 처리
*/
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    private View mScrollingView;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        //noinspection SimplifiableIfStatement
        if (mScrollingView != null) {
            // A negative direction asks about scrolling toward the top; while this is true the
            // swipe scrolls content instead of refreshing, and with no view set a refresh is
            // always allowed.
            return ViewCompat.canScrollVertically(mScrollingView, -1);
        }

        return false;
    }

    public void setScrollingView(final View scrollView) {
        mScrollingView = scrollView;
    }
}
