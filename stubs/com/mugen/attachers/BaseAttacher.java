package com.mugen.attachers;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mugen.MugenCallbacks;

/**
 * Part of the com.mugen replacement: follows a RecyclerView's scrolling and calls onLoadMore when
 * its last row is shown, unless the callbacks say it is loading or has loaded all items.
 */
public class BaseAttacher extends RecyclerView.OnScrollListener {
    private final RecyclerView recyclerView;
    private final MugenCallbacks callbacks;

    public BaseAttacher(RecyclerView recyclerView, MugenCallbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
    }

    public BaseAttacher start() {
        recyclerView.addOnScrollListener(this);
        return this;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        LinearLayoutManager manager = (LinearLayoutManager) view.getLayoutManager();
        if (manager.findLastVisibleItemPosition() == manager.getItemCount() - 1
                && !callbacks.isLoading() && !callbacks.hasLoadedAllItems())
            callbacks.onLoadMore();
    }
}
