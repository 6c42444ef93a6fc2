/*
 * Stand-in for com.paging.listview.PagingListView (not served by any registry): a ListView that asks
 * its Pagingable for more when it is scrolled (or laid out) to its end while it has more items and
 * is not already loading. The app's adapter grows itself, so onFinishLoading adds no items.
 */
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.List;

public class PagingListView extends ListView {

    public interface Pagingable {
        void onLoadMoreItems();
    }

    private boolean isLoading;
    private boolean hasMoreItems;
    private Pagingable pagingableListener;

    public PagingListView(Context context) {
        super(context);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // ListView reports onScroll after every layout too, so an empty list asks once it is laid out.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isLoading && hasMoreItems && pagingableListener != null
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    isLoading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems) {
        this.hasMoreItems = hasMoreItems;
        isLoading = false;
    }
}
