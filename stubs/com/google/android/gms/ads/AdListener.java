package com.google.android.gms.ads;

/** Stand-in for the ad service's listener: only the callback the app uses. */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
