/*
 * Launcher screen. It sets up the process-wide image loader once, inflates its layout and adds
 * TheLatest into the container only on a fresh start. Its two listener callbacks then show and
 * hide the loading view.
 */
package com.miroza.pangakosayobest;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Launcher activity: hosts TheLatest and shows a loading indicator while it loads. */
public class MainActivity extends AppCompatActivity implements TheLatest.OnLoadingListener {
    private View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded because the loader is shared by the whole process and may already be set up, for
        // example when the activity is recreated.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        setContentView(R.layout.activity_main);
        // Must come after setContentView; before it, findViewById finds nothing and the callbacks
        // would fail.
        loading = findViewById(R.id.loading);
        // On recreation the fragment manager restores TheLatest itself, and adding it again would
        // stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new TheLatest()).commit();
    }

    @Override
    public void onLoadingStarted() {
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFinished() {
        loading.setVisibility(View.GONE);
    }
}
