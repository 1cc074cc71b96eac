/*
 * Robolectric tests that run the real MainActivity and its TheLatest list against a VideoServer on
 * a free local port, reached through GitHubClient.baseUrl. Fetches run on real background threads,
 * so the helpers alternate between advancing the paused main looper and sleeping until a condition
 * holds. tearDown stops the server and destroys the shared ImageLoader so each test starts fresh.
 */
package com.miroza.pangakosayobest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import server.VideoServer;

/** Each test starts the launcher activity against the server stand-in and uses the list. */
@RunWith(RobolectricTestRunner.class)
public class TheLatestTest {
    /**
     * Expected to hold the twelve videos listed in NEWEST_FIRST; the refresh test edits only a
     * copy of it.
     */
    private static final File SAMPLE = new File("stubs/server/videos.json");
    // 8 rows a page: the 470 px high test screen / 80 px rows + 3.
    private static final String[] NEWEST_FIRST = {"Pag-ibig", "Pangarap", "Bukas", "Tala", "Dagat",
            "Hangin", "Bituin", "Sayaw", "Ulan", "Tag-araw", "Liwanag", "Unang Awit"};

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private VideoServer server;
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Destroying the loader makes isInited false, so MainActivity initialises it again in the next
     * test.
     */
    @After
    public void tearDown() {
        server.stop();
        ImageLoader.getInstance().destroy();
    }

    /**
     * Port 0 lets the system pick a free port. baseUrl is set before setup so the activity's first
     * load reaches this server.
     */
    private void start(File videos) throws Exception {
        server = new VideoServer(videos, 0);
        GitHubClient.baseUrl = server.url();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.lsv_latest);
        // Returns once row 0 shows a title, meaning page one has arrived and been bound.
        await(() -> title(0) != null);
    }

    /**
     * Tries up to 300 times: 20 ms of looper time lets posted results run, and 20 ms of real sleep
     * lets background fetches finish. That gives about 6 s before the test fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 300) fail("timed out");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Scrolling and idling give the position a laid-out holder; gives null when none exists, such
     * as before the items have loaded.
     */
    private View row(int position) {
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private String title(int position) {
        View row = row(position);
        return row == null ? null : ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private int loadingVisibility() {
        return activity.findViewById(R.id.loading).getVisibility();
    }

    /**
     * Down at fromY, then ten moves 10 ms apart in even steps; for example, 400 to 100 passes 370,
     * 340 and so on. The final 1 s idle lets scrolling and animations settle.
     */
    private void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE,
                    100, fromY + (toY - fromY) * i / 10, 0));
        // Held still before it is lifted, so that no fling follows.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 310, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Pulls the list down, which starts the spinner. The layout calls its listener when the
     * spinner's animation ends, which Robolectric does not draw: the test calls it then.
     */
    private SwipeRefreshLayout pull() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // A 400 px pull from near the top, which must be far enough to start refreshing, as the
        // next line checks.
        drag(swipe, 50, 450);
        assertTrue(swipe.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        return swipe;
    }

    /** Taps a row: the ad shows with the loading indicator on; once it closes VideoPlay starts. */
    private Intent tap(int position) {
        // The row must already be bound, or this throws.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertEquals(View.VISIBLE, loadingVisibility());
        // Runs the onAdClosed that the ad stub posted from show.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, loadingVisibility());
        // Removes the intent from Robolectric's queue, so a later call no longer sees it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlay.class.getName(), intent.getComponent().getClassName());
        assertEquals(NEWEST_FIRST[position], intent.getStringArrayExtra("VIDEO_NAME")[0]);
        return intent;
    }

    @Test
    public void startShowsPageOneNewestFirst() throws Exception {
        start(SAMPLE);
        assertEquals(8, list.getAdapter().getItemCount());
        View first = row(0);
        assertEquals("Pag-ibig", title(0));
        assertEquals("Pop", ((TextView) first.findViewById(R.id.text_category)).getText().toString());
        assertEquals("Ivory Music", ((TextView) first.findViewById(R.id.text_production)).getText().toString());
        assertEquals(View.GONE, loadingVisibility());
        ImageView picture = first.findViewById(R.id.picture);
        // The thumbnail arrives through ImageLoader in the background, so the test waits for the
        // circle drawable.
        await(() -> picture.getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable);
    }

    @Test
    public void leavingWithinTheFirstSecondDoesNotCrashTheDelayedLoad() throws Exception {
        // Crashes from threads without their own handler are collected here instead of ending the
        // run. The list is copy-on-write because background threads may add to it while the test
        // reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            server = new VideoServer(SAMPLE, 0);
            GitHubClient.baseUrl = server.url();
            // The activity is torn down at once, before any response or delayed load has run.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            // 75 turns of 20 ms give 1.5 s of looper and real time, past the first second, so work
            // scheduled after the activity died still runs.
            for (int i = 0; i < 75; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void pullToRefreshReloadsPageOneAndStopsTheSpinner() throws Exception {
        Path videos = temporaryFolder.newFile().toPath();
        // Works on a copy so SAMPLE stays unchanged for the other tests.
        Files.copy(SAMPLE.toPath(), videos, StandardCopyOption.REPLACE_EXISTING);
        start(videos.toFile());
        // Inserts a video with id 13, higher than the rest, so newest first it becomes row 0. The
        // server rereads the file on each request, so only a reload can show it.
        Files.writeString(videos, Files.readString(videos).replaceFirst("\\[",
                "[{\"id\": 13, \"video_title\": \"Bago\"},"));
        SwipeRefreshLayout swipe = pull();
        await(() -> "Bago".equals(title(0)) && !swipe.isRefreshing());
    }

    @Test
    public void scrollToTheEndAppendsTheNextPageAndItsRowsOpenTheirOwnVideo() throws Exception {
        start(SAMPLE);
        TheLatest fragment = (TheLatest) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        list.scrollBy(0, 10000);
        // 12 is page one's 8 plus the 4 rows left for page two.
        await(() -> list.getAdapter().getItemCount() == 12);
        for (int i = 0; i < 12; i++)
            assertEquals(NEWEST_FIRST[i], title(i));
        // A second trip to the end has no third page to fetch, so currentPage must stay 2.
        list.scrollBy(0, 10000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, fragment.currentPage);
        // Dragged back up, rows of page 1 are bound again while a row of page 2 still shows.
        drag(list, 100, 380);
        // Row 8 is the first row of page two. The expected URL shows that the server prefixed the
        // relative video_url with its own address.
        assertEquals(server.url() + "videos/v04.mp4", tap(8).getStringArrayExtra("VIDEO_URL")[0]);
    }

    @Test
    public void tapShowsTheAdThenVideoPlayPlaysThatRow() throws Exception {
        start(SAMPLE);
        Intent intent = tap(0);
        assertEquals("v12", intent.getStringArrayExtra("VIDEO_ID")[0]);
        VideoPlay play = Robolectric.buildActivity(VideoPlay.class, intent).setup().get();
        assertEquals("Pag-ibig", play.getTitle().toString());
        // The VideoView is the content frame's only child, because setContentView was given it
        // directly.
        VideoView video = (VideoView) ((ViewGroup) play.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(server.url() + "videos/v12.mp4", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    @Test
    public void upwardScrollHidesTheActionBarAndDownwardShowsIt() throws Exception {
        start(SAMPLE);
        // The finger moves up 300 px, so the list scrolls toward later rows and the bar must hide.
        drag(list, 400, 100);
        assertFalse(activity.getSupportActionBar().isShowing());
        drag(list, 100, 400);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void offlineALoadShowsOfflineModeKeepsTheListAndATapDoesNothing() throws Exception {
        start(SAMPLE);
        // Makes getActiveNetworkInfo return null, which isNetworkAvailable reads as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        pull();
        await(() -> "Offline Mode".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Pag-ibig", title(0));
        // Uses row instead of tap because tap would assert the ad and a started activity, and
        // neither may happen here.
        row(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, loadingVisibility());
    }
}
