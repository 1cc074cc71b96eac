/*
 * Shows a vertically scrolling list of video items of type "latest", fetched one page at a time on
 * an AsyncTask and stored by page number in the adapter's map. Swipe-to-refresh reloads page 1,
 * and Mugen asks for the next page when the list nears its end. Tapping an item copies its fields
 * into single-element arrays, packs them as extras of a VideoPlay intent, and starts that activity
 * behind an interstitial ad when the network is available. Scrolling up or down hides or shows the
 * host's action bar, and the first load is delayed by a timer.
 */
package com.miroza.pangakosayobest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.listener.AnimateFirstDisplayListener;
import com.example.util.JsonUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mugen.Mugen;
import com.mugen.MugenCallbacks;
import com.mugen.attachers.BaseAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own refresh listener and as the scroll callbacks of the recycler view, so a
 * pull-down and each end of a drag come back to this class.
 */
public class TheLatest extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Passed as the search term to every load; nothing in this class assigns it, so every load
     * uses the initial value.
     */
    private String query = "";
    RepoAdapter mRepoAdapter;
    /**
     * Scratch list that getItem rebuilds on every lookup; clearData reads its size.
     */
    List<GitHubClient.Repo> repoList;
    final int DEFAULT_PER_PAGE = 25;
    /**
     * Page number of the last load that finished, set in onPostExecute even when the result was
     * null; Mugen's onLoadMore asks for currentPage + 1.
     */
    int currentPage = 1;
    /**
     * Replaced in onCreateView by a value derived from the screen height, so the default only
     * holds until then.
     */
    int perPage = DEFAULT_PER_PAGE;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ObservableRecyclerView mRecyclerView;
    private InterstitialAd mInterstitial;
    /**
     * Set on the worker thread in doInBackground and cleared in onPostExecute; Mugen polls it so
     * it does not start a second page load while one is running.
     */
    boolean isLoading = false;
    /**
     * Holds the host activity only if it implements OnLoadingListener, otherwise null, which is
     * why every call through it is null-checked.
     */
    OnLoadingListener mListener;
    /**
     * Only read in onPostExecute; it is set to false in onCreateView and onRefresh, and while
     * false a failed load shows no toast.
     */
    private boolean isSearch;
    private BaseAttacher mBaseAttacher;
    private String the_query;
    /**
     * Parallel lists, one per item field, refilled with the tapped item's values in onClick; they
     * are created in the RepoAdapter constructor, so they exist once onCreateView has built the
     * adapter.
     */
    ArrayList<String> allListVideo;
    ArrayList<String> allListVideoCatName;
    ArrayList<String> allListVideoCatId;
    ArrayList<String> allListVideoId;
    ArrayList<String> allListVideoUrl;
    ArrayList<String> allListVideoName;
    ArrayList<String> allListVideoDuration;
    ArrayList<String> allListVideoDesc;
    ArrayList<String> allListImageUrl;
    ArrayList<String> allSongProduction;

    /**
     * Array forms of the lists above, used as intent extras; toArray fills an array passed in only
     * when it is large enough and otherwise returns a new one sized to the list.
     */
    String[] allArrayVideo;
    String[] allArrayVideoCatName;
    String[] allArrayVideoId;
    String[] allArrayVideoCatId;
    String[] allArrayVideourl;
    String[] allArrayVideoName;
    String[] allArrayVideoDuration;
    String[] allArrayVideoDesc;
    String[] allArrayImageUrl;
    String[] allArraySongProduction;

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * At the end of a drag, hides the action bar after an upward scroll and shows it after a
     * downward one; any other state leaves it as it is, and the isShowing checks skip calls that
     * would change nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // The cast needs the host to be an AppCompatActivity; the null check covers a fragment
        // that is not attached.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                if (scrollState == ScrollState.UP) {
                    if (ab.isShowing())
                        ab.hide();
                } else if (scrollState == ScrollState.DOWN) {
                    if (!ab.isShowing())
                        ab.show();
                }
            }
        }
    }

    /**
     * Lets the host activity react when a page load or an ad display starts and ends; loadData and
     * showInterAds each call onLoadingStarted first and onLoadingFinished later.
     */
    interface OnLoadingListener {
        void onLoadingStarted();

        void onLoadingFinished();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnLoadingListener)
            mListener = (OnLoadingListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);
        final Activity parentActivity = getActivity();
        setHasOptionsMenu(true);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = rootView.findViewById(R.id.lsv_latest);
        LinearLayoutManager manager = new LinearLayoutManager(parentActivity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setScrollViewCallbacks(this);


        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mRepoAdapter = new RepoAdapter());
        isSearch = false;
        // Replaces the default page size before Mugen starts, so the first load and
        // hasLoadedAllItems use the same value.
        perPage = getPerPage(rootView.getContext());
        // Mugen watches the recycler view and calls onLoadMore near the end of the list, but only
        // while isLoading and hasLoadedAllItems both return false.
        mBaseAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadData(query, "latest", currentPage + 1, perPage);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public boolean hasLoadedAllItems() {
                // A page shorter than perPage marks the end. With perPage 15 and currentPage 2, 27
                // items gives 27 < 30, so loading stops, while 30 items allows page 3. Before the
                // first load, 0 < 15 is true, so nothing loads early.
                return mRepoAdapter.getItemCount() < currentPage * perPage;
            }
        }).start();
        // A new ad object is built each time the view is created and is loaded right away, so it
        // may be ready by the first tap.
        mInterstitial = new InterstitialAd(parentActivity);
        mInterstitial.setAdUnitId(getResources().getString(R.string.admob_intertestial_id));
// Initiate a generic request to load it with an ad.
        requestNewInterstitial();
        // Delays the first load by 1000 ms. TimerTask runs on a background thread, so the load
        // is posted back to the UI thread. The timer is then cancelled so that its thread ends,
        // and the load is skipped if the fragment has left its activity by then.
        final Timer waitTimer = new Timer();
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                waitTimer.cancel();
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded())
                            loadData(query,"latest",currentPage,perPage);
                    }
                });
            }
        }, 1000);
        return rootView;
    }

    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Rows that fit on the screen plus 3. Integer division floors: a 1920 px screen with 160 px
     * rows gives 12 + 3 = 15, so one page more than fills the screen and the list can scroll far
     * enough to reach its end.
     */
    private int getPerPage(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels
                / context.getResources().getDimensionPixelSize(R.dimen.repo_item_height) + 3;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads one page of the given type; the page number goes to the task as params[0] for the
     * request and is also captured as page to key the result and update currentPage.
     */
    private void loadData(final String query,final String type, final int page, final int perPage) {
        new AsyncTask<Integer, Void, List<GitHubClient.Repo>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (mListener != null)
                    mListener.onLoadingStarted();
            }

            @Override
            protected List<GitHubClient.Repo> doInBackground(Integer... params) {
                String q = String.format(Locale.ENGLISH, query);
                isLoading = true;
                // With no network the task returns null, which onPostExecute handles like an empty
                // response.
                if (JsonUtils.isNetworkAvailable(getActivity())) {
                    // Requests page params[0] in descending order with perPage items, and returns
                    // the repos field of the response.
                    return GitHubClient.getClient().searchRepos(
                            type, q, "desc", params[0], perPage).repos;
                } else {
                    // Toasts must be shown from the UI thread
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Offline Mode");
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<GitHubClient.Repo> repos) {
                isLoading = false;

                // A non-null result is stored under its page number; a null one leaves the adapter
                // untouched.
                if (repos != null) {
                    mRepoAdapter.onNext(repos, page);
                } else {
                    if (isSearch) showToast("No data found from web!!!");
                }
                if (mListener != null)
                    mListener.onLoadingFinished();
                // Set even when the load failed, so after a refresh currentPage goes back to 1 and
                // the next load-more asks for page 2 again, replacing that entry in the map.
                currentPage = page;
                // Stops the pull-down spinner started by onRefresh; it is called after every load.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }.execute(page);
    }

    @Override
    public void onRefresh() {
        isSearch = false;
        loadData(query,"latest",1, perPage);
    }
    /**
     * Empties every parallel list so that each tap sends only the tapped item. The arrays keep
     * their length, and toArray reuses them once they hold one slot.
     */
    private void ClearAllData(){
        allListVideo.clear();
        allListVideoCatName.clear();
        allListVideoId.clear();
        allListVideoCatId.clear();
        allListVideoUrl.clear();
        allListVideoName.clear();
        allListVideoDuration.clear();
        allListVideoDesc.clear();
        allListImageUrl.clear();
        allSongProduction.clear();
    }
    // Request for interstitial ad
    private void requestNewInterstitial() {

        // Starts an asynchronous load; isLoaded in showInterAds is true only once the load has
        // finished.
        mInterstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ad if one is loaded and leaves the launch of intplay to onAdClosed; otherwise it
     * ends the loading state and starts the activity at once. In both cases it then asks for a new
     * ad.
     */
    public void showInterAds(final Intent intplay) {
        if (mListener != null)
            mListener.onLoadingStarted();
        if (mInterstitial != null && mInterstitial.isLoaded()) {
            mInterstitial.show();
        }else{
            if (mListener != null)
                mListener.onLoadingFinished();
            startActivity(intplay);
        }
        // The listener is replaced on each call and captures that call's intent, so closing the ad
        // launches the most recent tap's activity.
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                if (mListener != null)
                    mListener.onLoadingFinished();
                startActivity(intplay);

            }
        });
        requestNewInterstitial();
    }

    /**
     * Binds one list row and handles taps on it; the row view is its own click target.
     */
    private class RepoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageThumbnail;
        CardView cv;
        TextView textTitle;
        TextView textCategory;
        TextView textStars;
        TextView textForks;
        TextView textProd;

        private final Context context;
        private DisplayImageOptions options;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public RepoHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            cv = itemView.findViewById(R.id.card_view);
            imageThumbnail = itemView.findViewById(R.id.picture);
            textTitle = itemView.findViewById(R.id.text);
            textCategory = itemView.findViewById(R.id.text_category);
            textProd = itemView.findViewById(R.id.text_production);
            itemView.setOnClickListener(this);
// Thumbnails are shown as circles with a white border
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.blank_logo)
                    .showImageForEmptyUri(R.drawable.blank_logo)
                    .showImageOnFail(R.drawable.blank_logo)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
                    .build();
        }

        /**
         * Text fields are set as given, and the image request is made only for a non-null,
         * non-empty thumbnail URL.
         */
        public void loadRepo(GitHubClient.Repo repo) {

            textTitle.setText(repo.video_title);
            textCategory.setText(repo.category_name);
            textProd.setText(repo.song_production);
            String imgUrl = repo.video_thumbnail;

            if (imgUrl != null && !imgUrl.equals(""))
                ImageLoader.getInstance().displayImage(imgUrl, imageThumbnail, options, animateFirstListener);

        }

        @Override
        public void onClick(View view) {
            // Clearing first keeps each list, and so each array extra, at one element.
            ClearAllData();
            int pos = getAdapterPosition();
            GitHubClient.Repo repo = mRepoAdapter.getItem(pos);
            allListVideo.add(repo.video_id);
            // The first tap replaces the empty array from the constructor with a new one-slot
            // array; later taps reuse that slot.
            allArrayVideo = allListVideo.toArray(allArrayVideo);

            allListVideoCatName.add(repo.category_name);
            allArrayVideoCatName = allListVideoCatName.toArray(allArrayVideoCatName);

            allListVideoId.add( String.valueOf(repo.id));
            allArrayVideoId = allListVideoId.toArray(allArrayVideoId);

            allListVideoCatId.add( String.valueOf(repo.cat_id));
            allArrayVideoCatId = allListVideoCatId.toArray(allArrayVideoCatId);

            allListVideoUrl.add( String.valueOf(repo.video_url));
            allArrayVideourl = allListVideoUrl.toArray(allArrayVideourl);

            allListVideoName.add( String.valueOf(repo.video_title));
            allArrayVideoName = allListVideoName.toArray(allArrayVideoName);

            allListVideoDuration.add( String.valueOf(repo.video_duration));
            allArrayVideoDuration = allListVideoDuration.toArray(allArrayVideoDuration);

            allListVideoDesc.add( repo.video_description);
            allArrayVideoDesc = allListVideoDesc.toArray(allArrayVideoDesc);

            allListImageUrl.add(repo.video_thumbnail);
            allArrayImageUrl = allListImageUrl.toArray(allArrayImageUrl);

            allSongProduction.add(repo.song_production);
            allArraySongProduction = allSongProduction.toArray(allArraySongProduction);

            Intent intplay = new Intent(context, VideoPlay.class);
            // POSITION is the item's place in the whole list, while each array extra holds only
            // the tapped item, at index 0.
            intplay.putExtra("POSITION", pos);
            intplay.putExtra("VIDEO_ID", allArrayVideo);
            intplay.putExtra("VIDEO_CATNAME",allArrayVideoCatName);
            intplay.putExtra("VIDEO_CATID",allArrayVideoCatId);
            intplay.putExtra("VIDEO_URL", allArrayVideourl);
            intplay.putExtra("VIDEO_NAME",allArrayVideoName);
            intplay.putExtra("VIDEO_CID",allArrayVideoId);
            intplay.putExtra("VIDEO_DURATION", allArrayVideoDuration);
            intplay.putExtra("VIDEO_DESCRIPTION",allArrayVideoDesc);
            intplay.putExtra("VIDEO_IMAGE_URL",allArrayImageUrl);
            intplay.putExtra("SONG_PRODUCTION",allArraySongProduction);
            // Offline, nothing is launched and the tap has no visible effect.
            if (JsonUtils.isNetworkAvailable(getActivity())) {
                showInterAds(intplay);
            }
        }
    }

    /**
     * Keeps pages in a LinkedHashMap keyed by page number; the item count is the sum of page sizes
     * and positions run across pages in the map's iteration order.
     */
    private class RepoAdapter extends RecyclerView.Adapter<RepoHolder> {

        LinkedHashMap<Integer, List<GitHubClient.Repo>> repoMap;

        public RepoAdapter() {
            // Iteration follows the order in which keys were first inserted, and replacing a page
            // keeps its slot, so positions match page order when pages arrive in sequence.
            repoMap = new LinkedHashMap<>();


            allListVideo=new ArrayList<>();
            allListVideoCatName=new ArrayList<>();
            allListVideoCatId=new ArrayList<>();
            allListVideoId=new ArrayList<>();
            allListVideoName=new ArrayList<>();
            allListVideoUrl=new ArrayList<>();
            allListVideoDuration=new ArrayList<>();
            allListVideoDesc=new ArrayList<>();
            allListImageUrl=new ArrayList<>();
            allSongProduction=new ArrayList<>();

            // Zero-length seed arrays, so each toArray call in onClick knows the element type.
            allArrayVideo = new String[allListVideo.size()];
            allArrayVideoCatName = new String[allListVideoCatName.size()];
            allArrayVideoId = new String[allListVideoId.size()];
            allArrayVideoCatId = new String[allListVideoCatId.size()];
            allArrayVideourl = new String[allListVideoUrl.size()];
            allArrayVideoName = new String[allListVideoName.size()];
            allArrayVideoDuration = new String[allListVideoDuration.size()];
            allArrayVideoDesc = new String[allListVideoDesc.size()];
            allArrayImageUrl = new String[allListImageUrl.size()];
            allArraySongProduction = new String[allSongProduction.size()];
        }

        @Override
        public RepoHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.lsv_thelatest, viewGroup, false);
            return new RepoHolder(view);
        }

        @Override
        public void onBindViewHolder(RepoHolder repoHolder, int i) {
            // getItem returns null when no page is stored, and such rows are left unbound.
            final GitHubClient.Repo repo = getItem(i);
            if (repo != null) {
                repoHolder.loadRepo(repo);
            }

        }


        /**
         * Rebuilds repoList from scratch on every call. It walks the pages in insertion order and
         * stops after the page that contains position. For example, with two pages of 25, position
         * 30 copies page 1 (total 25, not past 30), then page 2 (total 50), and returns element
         * 30.
         */
        private GitHubClient.Repo getItem(int position) {
            int listSize = 0;
            repoList = new ArrayList<>();
            if (repoList.size() <= position) {
                for (List<GitHubClient.Repo> w : repoMap.values()) {
                    repoList.addAll(w);
                    listSize = listSize + w.size();
                    // Stops once the pages copied so far reach past position, so later pages are
                    // not copied.
                    if (listSize > position)
                        break;
                }
                // An empty map gives null; otherwise position must lie within the pages copied.
                return repoList.size() > 0 ? repoList.get(position) : null;
            } else {
                return repoList.get(position);
            }
        }

        @Override
        public int getItemCount() {
            // Summed on every call from the stored pages, so it always matches the map after
            // onNext.
            int count = 0;
            for (List<GitHubClient.Repo> w : repoMap.values()) {
                count = count + w.size();
            }
            return count;
        }

        public void onNext(List<GitHubClient.Repo> repos, int page) {

            if (repos != null) {
                // A page already present is overwritten, not added, so reloading a page does not
                // duplicate its rows.
                repoMap.put(page, repos);
                // Rebinds all visible rows, because a replaced page can change rows in the middle
                // of the list.
                notifyDataSetChanged();
            }
        }

        /**
         * Toasts the current size of repoList, then removes its head element that many times and
         * reports that many rows removed from the top.
         */
        public void clearData() {
            int size = repoList.size();
            showToast(String.valueOf(size));
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    repoList.remove(0);
                    repoMap.remove(0);
                }
                this.notifyItemRangeRemoved(0, size);
            }
        }
    }
}
