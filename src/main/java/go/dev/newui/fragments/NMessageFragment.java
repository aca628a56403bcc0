/*
 * Shows the user's message sessions in a paged RecyclerView, with pull-to-refresh, endless
 * scrolling, single and bulk deletion, and an ad slot. onCreateView wires the views, builds the
 * adapter over the shared messageSessionList and issues the first request. makeRequest fetches a
 * page through MessageProcess and appends the parsed sessions. The adapter's callbacks route
 * deletions and footer toggling back into this fragment. onResume sets up the ad once and, after
 * the first response has arrived, reloads the list on every resume.
 */
package go.dev.newui.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.adapters.NMessageRecycleAdapter;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SlideAnimation;
import go.dev.newui.services.MessageProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.EndlessRecyclerOnScrollListener;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMessageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Guards showTopAd so the ad setup runs at most once per fragment instance, even if ads turn
     * out to be disabled.
     */
    private boolean onceAdRequested = false;

    private RelativeLayout layoutFooter;
    private LinearLayout btnAllDelete;

    private RecyclerView listViewMessageList;
    private NMessageRecycleAdapter adapter;

    private SwipeRefreshLayout swipeContainer;
    private TextView txtEmptyData;

    private List<NMessageSession> messageSessionList;

    /**
     * Count from the last parsed response; a missing or zero value is stored as 1.
     */
    private int recordCount;
    /**
     * currentPageNumber is the next page to fetch and is advanced only after a page parses;
     * makeRequest stops once it exceeds totalPageCount.
     */
    private int currentPageNumber,totalPageCount;
    /**
     * Becomes false once any response arrives, which lets onResume tell a first display from a
     * return to the screen.
     */
    private boolean isFirstRequest = true;
    private boolean loadingMore = false;
    private boolean loadingMoreIsActive = false;

    private SlideAnimation slideAnimation;

    private CallBackWithArgument<Integer> onRemoveMessageCallBack;
    private CallBackWithArgument<Boolean> onAllClearMessageCallBack;

    /**
     * Static handle to the most recently created instance, assigned in onCreateView.
     */
    public static NMessageFragment fragInstance;

    public RelativeLayout adContainer;
    public LinearLayout adViewHolder,adOverlay;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);

        //region getWidget
        txtEmptyData = view.findViewById(R.id.txtEmptyData);
        txtEmptyData.setVisibility(View.GONE);

        listViewMessageList = view.findViewById(R.id.listViewMessageList);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        layoutFooter = view.findViewById(R.id.layoutFooter);

        btnAllDelete = view.findViewById(R.id.btnAllDelete);
        btnAllDelete.setOnClickListener(this);
        //endregion

        messageSessionList = new ArrayList<>();
        fragInstance = this;

        // Must run before the adapter is built, because the adapter receives the two callback
        // fields and would otherwise get nulls.
        loadCallBack();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(BaseActivity.instance);
        adapter = new NMessageRecycleAdapter(BaseActivity.instance, messageSessionList, onRemoveMessageCallBack, onAllClearMessageCallBack);
        listViewMessageList.setAdapter(adapter);
        listViewMessageList.setLayoutManager(layoutManager);

        // Paging state is reset here so that a recreated view starts again from page one.
        currentPageNumber = 1;
        totalPageCount = 1;
        isFirstRequest = true;
        loadingMore = false;
        loadingMoreIsActive = false;

        listViewMessageList.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                // Both flags false, so the next page is appended rather than replacing the list.
                makeRequest(false, false);
            }
        });

        // The footer holding the delete-all button starts hidden and is slid open or closed by the
        // adapter's callback.
        slideAnimation = new SlideAnimation.AnimBuilder(BaseActivity.instance)
                .setAnimLayout(layoutFooter)
                .setDefaultOpen(false)
                .load();

        makeRequest(true, true);

        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light);
        // Refresh passes isPullRequest true, so after the response the list also scrolls back to
        // the top.
        swipeContainer.setOnRefreshListener(() -> makeRequest(true, true));

        //region getAD Control
        adContainer = view.findViewById(R.id.adContainer);
        adViewHolder = view.findViewById(R.id.adViewHolder);
        adOverlay = view.findViewById(R.id.adOverlay);
        //endregion

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == btnAllDelete) {
            removeAllSession();
        }
    }

    private void loadCallBack()
    {
        onRemoveMessageCallBack = new CallBackWithArgument<Integer>() {
            @Override
            public void Invoke(Integer position) {
                // The position comes from the adapter and must index messageSessionList, or get
                // throws.
                removeMessageAt(position);
            }
        };

        onAllClearMessageCallBack = new CallBackWithArgument<Boolean>() {
            @Override
            public void Invoke(Boolean show) {
                slideAnimation.slideBy(show);
            }
        };
    }

    @Override
    public void reloadPage() {
        BaseActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears and reloads from page one, but without isPullRequest, so the scroll
                // position is not reset.
                makeRequest(false, true);
            }
        });
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * isPullRequest or isClear restarts at page one and replaces the list; both false fetches the
     * next page and appends it.
     */
    private void makeRequest(final boolean isPullRequest, final boolean isClear) {

        // Before the request, this stops the refresh spinner, closes any swiped rows and hides the
        // footer.
        BaseActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeContainer.setRefreshing(false);
                adapter.closeAllItems();
                slideAnimation.slideDown();
            }
        });

        // A pull or clear request starts again from the first page
        if (isPullRequest || isClear) {
            currentPageNumber = 1;
        }else {
            loadingMore = true;
        }

        // Example: with totalPageCount 3, three parsed pages leave currentPageNumber at 4, so
        // further scroll requests return here without calling the server.
        if (currentPageNumber > totalPageCount){
            return;
        }

        MessageProcess.messageSessionList(null, isPullRequest, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject argument) {

                // Clearing inside the callback keeps the old rows on screen until the new page
                // arrives.
                if (isPullRequest || isClear)
                    messageSessionList.clear();

                NUserData.getInstance().loadUserInfo(argument);

                try {
                    // getInt is read twice; for example, a recordCount of 0 or null becomes 1,
                    // while 25 stays 25.
                    recordCount = (!argument.isNull("recordCount") && argument.getInt("recordCount") != 0) ? argument.getInt("recordCount") : 1;
                    totalPageCount = (!argument.isNull("pageCount") && argument.getInt("pageCount") != 0) ? argument.getInt("pageCount") : 1;

                    JSONArray sessionList = argument.getJSONArray("sessionList");
                    for (int i = 0; i < sessionList.length(); i++) {
                        // A missing key throws JSONException and skips the rest of the page;
                        // sessions already added stay in the list, but the adapter is not notified
                        // and the page number is not advanced.
                        JSONObject jObj = (JSONObject) sessionList.get(i);
                        NMessageSession session = new NMessageSession();
                        session.id = jObj.getLong("id");
                        session.userID = jObj.getString("user_id");
                        session.userName = jObj.getString("user_name");
                        session.photoUrl = jObj.getString("photo");
                        session.date = jObj.getString("timelabel");
                        session.content = jObj.getString("content");
                        // Only the string "1" marks a session as new, and type is true only for
                        // "in".
                        session.isNew = jObj.getString("new").equals("1");
                        session.type = jObj.getString("type").equals("in");

                        messageSessionList.add(session);
                    }

                    adapter.notifyDataSetChanged();

                    // Because this comes after the loop, a page that failed to parse is requested
                    // again on the next call.
                    currentPageNumber++;

                    if (messageSessionList.size() > 0)
                        txtEmptyData.setVisibility(View.GONE);
                    else
                        txtEmptyData.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    AppUtil.printError(e);

                } finally {
                    // The finally block runs after both success and parse failure, so the spinner
                    // and loading flags are reset for every response received.
                    swipeContainer.setRefreshing(false);
                    loadingMoreIsActive = true;
                    loadingMore = false;
                    isFirstRequest = false;

                    if (isPullRequest)
                        listViewMessageList.smoothScrollToPosition(0);
                }
            }
        });

    }

    private void removeMessageAt(int position) {

        // The server is told which session to remove by the session's user_id value, not its id,
        // so the value is read before the row is removed.
        String userID = messageSessionList.get(position).userID;
        messageSessionList.remove(position);
        adapter.notifyDataSetChanged();

        if (messageSessionList.size() > 0)
            txtEmptyData.setVisibility(View.GONE);
        else
            txtEmptyData.setVisibility(View.VISIBLE);



        Map<String,String> params = new HashMap<>();
        params.put("id", userID);

        // The local row is already gone; the response is used only to refresh the user data, and
        // nothing puts the row back.
        MessageProcess.removeSession(params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject argument) {

                NUserData.getInstance().loadUserInfo(argument);
            }
        });
    }

    private void removeAllSession()
    {
        // The list is cleared and the special id "all" is sent only after the user confirms the
        // dialog.
        NDialog.show(getString(R.string.message_session_all_delete_ask), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {

                messageSessionList.clear();
                adapter.notifyDataSetChanged();
                txtEmptyData.setVisibility(View.VISIBLE);


                Map<String,String> params = new HashMap<>();
                params.put("id", "all");

                MessageProcess.removeSession(params, new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject argument) {

                        NUserData.getInstance().loadUserInfo(argument);

                    }
                });
            }
        });
    }

    private void showTopAd() {
        if (onceAdRequested) return;
        onceAdRequested = true;

        // The overlay stays visible from here until onAdLoaded adds the view, so a failed load
        // leaves it showing.
        adOverlay.setVisibility(View.VISIBLE);
        String unitId = BaseActivity.instance.getResources().getString(R.string.ADMOB_NOTIFICATION_LIST_ID);
        AdSize adSize = AdSize.BANNER;

        JSONObject settings = NUserData.getInstance().getAdvertisement().getUnitInfo("message_list");
        boolean adEnabled = NUserData.getInstance().getFinance().isShowAd();

        // When ads are disabled the container is hidden and setup stops, and because
        // onceAdRequested is already set it is not retried on later resumes.
        adContainer.setVisibility(adEnabled ? View.VISIBLE : View.GONE);
        if (!adEnabled) return;

        // The server settings override the resource unit id; if reading "type" throws, the new
        // unitId is kept while adSize stays BANNER.
        if (settings.has("auid")) {
            try {
                unitId = settings.getString("auid");
                adSize = settings.getString("type").equals("mrec") ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) adViewHolder.getLayoutParams();
        // Sizes the holder to the standard ad sizes: 320x50 dp for a banner, otherwise 300x250 dp
        // for a medium rectangle.
        rp.width = AppUtil.dpToPx(adSize == AdSize.BANNER ? 320 : 300);
        rp.height = AppUtil.dpToPx(adSize == AdSize.BANNER ? 50 : 250);
        adViewHolder.setGravity(Gravity.CENTER);
        adViewHolder.setLayoutParams(rp);

        AdView adView = new AdView(getActivity());
        adView.setAdSize(adSize);
        adView.setAdUnitId(unitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The AdView is attached only once an ad has loaded, which keeps the empty view
                // out of the layout.
                adViewHolder.addView(adView);
                adOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });

        // Skips loading if the holder already has a child ad view.
        if (adViewHolder.getChildCount() < 1)
            adView.loadAd(new AdRequest.Builder().build());

    }

    @Override
    public void onResume() {
        // The ad is requested before the list reload; the reload runs only after the first
        // response, since onCreateView has already made the initial request.
        showTopAd();

        if (!isFirstRequest)
            reloadPage();

        super.onResume();
    }
}
