package com.mugen;

/** Part of the com.mugen replacement: what the list asks before and when it loads more. */
public interface MugenCallbacks {
    void onLoadMore();

    boolean isLoading();

    boolean hasLoadedAllItems();
}
