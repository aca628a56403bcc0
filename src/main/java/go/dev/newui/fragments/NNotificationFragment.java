/*
 * Shows the server's notification list with pull-to-refresh, endless scrolling, single and bulk
 * deletion, and a banner ad. makeRequest sends page and limit parameters to
 * NotificationProcess.notificationList, and its callback parses the JSON into NNotification
 * objects in notifyList. notifyList is the same list the adapter displays, so every change is
 * followed by adapter.notifyDataSetChanged(). currentPageNumber and totalPageCount together decide
 * whether another page is requested. The adapter reports item removal and footer open or close
 * through the two callbacks built in loadCallBack. onResume marks everything read and sets up the
 * ad once per fragment instance.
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

import androidx.annotation.Nullable;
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
import go.dev.newui.adapters.NNotificationRecycleAdapter;
import go.dev.newui.models.NNotification;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SlideAnimation;
import go.dev.newui.services.NotificationProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.EndlessRecyclerOnScrollListener;
import go.dev.newui.utility.MyPreference;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NNotificationFragment extends BaseFragment implements View.OnClickListener
{
    private RecyclerView listViewNotifyList;
    private List<NNotification> notifyList ;
    private SwipeRefreshLayout swipeContainer;
    private RelativeLayout layoutFooter;

    /**
     * Next page to fetch. It is reset to 1 for refresh or new requests and incremented only after
     * a page parses fully.
     */
    private int currentPageNumber ;
    /**
     * Set when a load-more starts and cleared in the response's finally block.
     */
    private boolean loadingMore ;
    private boolean loadingMoreIsActive;

    private CallBackWithArgument<Integer> onRemoveNotifyCallBack;
    private CallBackWithArgument<Boolean> onAllClearNotifyCallBack;
    private SlideAnimation slideAnimation;
    private MyPreference myPreference;
    /**
     * Taken from the server's "pageCount" and forced to at least 1. For example, with pageCount 3,
     * pages 1 to 3 load; after the third, currentPageNumber is 4, so load-more returns early.
     */
    private int totalPageCount;
    private NNotificationRecycleAdapter adapter;
    private TextView txtEmptyData;
    private LinearLayout btnAllDelete;


    /**
     * Static reference to the most recently created view's fragment, assigned in onCreateView.
     */
    public static NNotificationFragment fragInstance;

    public RelativeLayout adContainer;
    public LinearLayout adViewHolder;
    public LinearLayout adOverlay;

    /**
     * Server "recordCount", replaced by 1 when the field is null or 0.
     */
    private int recordCount = 0;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable  Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.fragment_notification_list, container, false );

        txtEmptyData = rootView.findViewById( R.id.txtEmptyData);
        listViewNotifyList= rootView.findViewById(R.id.listViewNotifyList);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        layoutFooter = rootView.findViewById(R.id.layoutFooter);
        btnAllDelete = rootView.findViewById(R.id.btnAllDelete);
        btnAllDelete.setOnClickListener(this);
        myPreference= MyPreference.getInstance();

        notifyList = new ArrayList<NNotification>();

        // Must run before the adapter is built, because the adapter receives these callback
        // fields; otherwise it would get nulls.
        loadCallBack();

        LinearLayoutManager layoutManager = new LinearLayoutManager(BaseActivity.instance);
        adapter = new NNotificationRecycleAdapter( BaseActivity.instance, notifyList , onRemoveNotifyCallBack, onAllClearNotifyCallBack);
        listViewNotifyList.setAdapter( adapter );
        listViewNotifyList.setLayoutManager( layoutManager );

        NNotificationFragment.fragInstance = this;
        currentPageNumber = 1;
        totalPageCount = 1;
        loadingMore = false;
        loadingMoreIsActive = false;

        txtEmptyData.setText( getString(R.string.notif_not_found));
        txtEmptyData.setVisibility( View.GONE );

        listViewNotifyList.addOnScrollListener( new EndlessRecyclerOnScrollListener( layoutManager )
        {
            // current_page from the listener is ignored; paging relies on this fragment's own
            // currentPageNumber.
            @Override
            public void onLoadMore( int current_page )
            {
                makeRequest( false, false);
            }
        } );

        // The footer holds the bulk-delete button. It starts closed and is opened or closed by the
        // adapter through onAllClearNotifyCallBack.
        slideAnimation = new SlideAnimation.AnimBuilder( BaseActivity.instance ).setAnimLayout( layoutFooter )
                .setDefaultOpen( false )
                .load();

        makeRequest( true, true );

        swipeContainer.setColorSchemeResources( android.R.color.holo_red_light );
        // Pull-to-refresh restarts at page 1, replaces the list and scrolls to the top.
        swipeContainer.setOnRefreshListener( () -> makeRequest( true, true ) );


        adContainer = rootView.findViewById( R.id.adContainer );
        adViewHolder = rootView.findViewById( R.id.adViewHolder );
        adOverlay = rootView.findViewById( R.id.adOverlay );

        return rootView;
    }

    @Override
    public void onClick( View view )
    {
        if ( view == btnAllDelete )
        {
            removeAllNotify();
        }
    }


    private void loadCallBack()
    {
        onRemoveNotifyCallBack = new CallBackWithArgument<Integer>() {
            @Override
            public void Invoke( Integer index ) {
                removeNotifyAt( index );
            }
        };
        onAllClearNotifyCallBack = new CallBackWithArgument<Boolean>() {
            @Override
            public void Invoke( Boolean isOpen ) {
                slideAnimation.slideBy( isOpen );
            }
        };
    }

    @Override
    public void reloadPage()
    {
        // Posted to the UI thread because makeRequest touches views. It reloads page 1 but without
        // the refresh flag, so there is no scroll to top.
        BaseActivity.instance.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                makeRequest( false, true );
            }
        });
    }

    public int getRecordCount(){
        return this.recordCount;
    }

    /**
     * Either flag restarts at page 1 and makes the response replace the list. isRefresh is also
     * forwarded to NotificationProcess and triggers the scroll to top. With both false, the next
     * page is appended.
     */
    private void makeRequest(boolean isRefresh, boolean isNewRequest )
    {
        swipeContainer.setRefreshing( false );

        // Swiped-open rows and the footer are closed first, so no open state is left on rows that
        // are about to change.
        adapter.closeAllItems();
        slideAnimation.slideDown();

        if ( isRefresh || isNewRequest )
        {
            currentPageNumber = 1;
        }
        else
        {
            loadingMore = true;
        }

        // All known pages are loaded, so nothing is sent; loadingMore stays true until the next
        // response.
        if ( currentPageNumber > totalPageCount )
        {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("page", currentPageNumber + "");
        params.put("limit", "20");

        NotificationProcess.notificationList( params, isRefresh, object ->
        {
            // The list is cleared inside the callback, so old items stay visible until new data
            // arrives.
            if ( isRefresh || isNewRequest )
            {
                notifyList.clear();
            }

            NUserData.getInstance().loadUserInfo(object);

            try
            {

                recordCount = object.isNull("recordCount") || object.getInt("recordCount") == 0 ? 1 : object.getInt( "recordCount" ) ;
                totalPageCount = object.isNull("pageCount") || object.getInt("pageCount") == 0 ? 1 : object.getInt( "pageCount" ) ;

                // A missing key throws here, and the catch below skips the whole page. No items
                // are added and currentPageNumber is not advanced.
                String lockedMessage = object.getString( "subscriptionMessage" );
                JSONArray array = object.getJSONArray( "notificationList" );

                for ( int i = 0; i < array.length(); i++ )
                {
                    JSONObject item = ( JSONObject ) array.get(i);
                    NNotification notify = new NNotification();

                    notify.userID = item.getString( "user_id" );
                    notify.userName = item.getString( "user_name" );
                    notify.recordID = item.getString( "record_id" );
                    notify.photoUrl = item.getString( "photo" );
                    notify.date = item.getString( "timelabel" );
                    notify.giftID = item.getString( "gift_id" );
                    notify.text = item.getString( "text" );
                    // Only the exact string "1" counts as new.
                    notify.isNew = item.getString( "new" ).equals( "1" );
                    notify.unlocked = item.getInt( "unlocked" ) == 0;
                    // Every item of the page shares the one subscription message from the response
                    // root.
                    notify.lockedMessage = lockedMessage;

                    try
                    {
                        // An unknown or missing type leaves notify.type null; removeNotifyAt then
                        // sends an empty "type".
                        notify.type =  AppParameters.RecordStatusType.valueOf( item.getString( "type" ) );
                    }
                    catch ( Exception ex )
                    {
                    }

                    notifyList.add( notify );
                }

                adapter.notifyDataSetChanged();

                // Reached only when the whole page parsed, so a failed page is requested again on
                // the next load-more.
                currentPageNumber++;

                if ( notifyList.size() > 0 )
                    txtEmptyData.setVisibility( View.GONE );

                else
                    txtEmptyData.setVisibility( View.VISIBLE );
            }
            catch ( Exception ex )
            {
                AppUtil.printError( ex );
            }
            finally
            {
                swipeContainer.setRefreshing( false );
                // The finally block runs even when parsing failed, so the spinner and loading
                // flags never stay stuck.
                loadingMoreIsActive = true;
                loadingMore = false;

                if ( isRefresh )
                {
                    listViewNotifyList.smoothScrollToPosition( 0 );
                }
            }
        });
    }

    /**
     * Removes the item locally first for instant feedback, then tells the server. The reply only
     * refreshes user info. index comes from the adapter and must be in range, or get throws.
     */
    private void removeNotifyAt( int index )
    {
        NNotification item = notifyList.get( index );

        notifyList.remove( index );
        adapter.notifyDataSetChanged();

        if ( notifyList.size() > 0 )
            txtEmptyData.setVisibility( View.GONE );

        else
            txtEmptyData.setVisibility( View.VISIBLE );

        Map<String, String > params = new HashMap<>();
        params.put("id" , item.recordID );
        params.put("type" , item.type == null ? "" : item.type.toString() );

        NotificationProcess.removeNotification( params, new CallBackWithArgument<JSONObject>()
        {
            @Override
            public void Invoke( JSONObject object )
            {
                NUserData.getInstance().loadUserInfo( object );
            }
        });
    }


    private void removeAllNotify()
    {
        // Nothing changes unless the user confirms. On Yes, the list is emptied locally and the
        // server is sent id "all".
        NDialog.show(
            BaseActivity.instance.getString( R.string.notify_all_delete_ask ),
                NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                @Override
                public void Invoke() {
                    notifyList.clear();
                    adapter.notifyDataSetChanged();
                    txtEmptyData.setVisibility( View.VISIBLE );

                    Map<String, String > params = new HashMap<>();
                    params.put("id" , "all" );

                    NotificationProcess.removeNotification( params, new CallBackWithArgument<JSONObject>() {
                        @Override
                        public void Invoke( JSONObject object ) {
                            NUserData.getInstance().loadUserInfo( object );
                        }
                    });
                }
            });
    }



    /**
     * Marks every notification read on the server; the response is ignored.
     */
    private void readAllNotify()
    {
        Map<String, String > params = new HashMap<>();
        params.put("id" , "all" );

        NotificationProcess.readAllNotification( params, object -> {
        });
    }


    /**
     * Limits ad setup to once per fragment instance, even across repeated onResume calls.
     */
    private boolean onceAdRequested = false;
    private void showTopAd()
    {
        if ( onceAdRequested ) return;
        onceAdRequested = true;
        // The overlay covers the ad area until an ad actually loads.
        adOverlay.setVisibility( View.VISIBLE );

        String adUnitID = BaseActivity.instance.getResources().getString(R.string.ADMOB_NOTIFICATION_LIST_ID);
        AdSize adSize = AdSize.BANNER;

        JSONObject info = NUserData.getInstance().getAdvertisement().getUnitInfo("notification_list");

        boolean showAd = NUserData.getInstance().getFinance().isShowAd();

        adContainer.setVisibility( showAd ? View.VISIBLE : View.GONE );

        if ( !showAd ) return;

        // Server unit info overrides the default unit ID and size: "mrec" gives a 300x250 medium
        // rectangle, and anything else gives a 320x50 banner. If "type" is missing, the new unit
        // ID is kept with the banner size.
        if ( info.has("auid") )
        {
            try
            {
                adUnitID = info.getString("auid");
                adSize = info.getString("type").equals("mrec") ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER;
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
        }
        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) adViewHolder.getLayoutParams();
        // The holder is sized in dp to exactly match the chosen ad format.
        para.width = AppUtil.dpToPx( adSize == AdSize.BANNER ? 320 : 300 );
        para.height = AppUtil.dpToPx( adSize == AdSize.BANNER ? 50 : 250 );

        adViewHolder.setGravity( Gravity.CENTER );
        adViewHolder.setLayoutParams( para );

        AdView adView = new AdView( getActivity() );
        adView.setAdSize( adSize );

        adView.setAdUnitId( adUnitID );
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The AdView is attached only after a successful load, so a failed ad leaves the
                // holder empty and the overlay visible.
                adViewHolder.addView(adView);

                adOverlay.setVisibility( View.GONE );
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

        // Requests an ad only while the holder has no child view.
        if ( adViewHolder.getChildCount() < 1 )
        {
            adView.loadAd( new AdRequest.Builder().build() );
        }

    }


    @Override
    public void onResume()
    {
        // Opening the screen marks all notifications read before the ad is prepared.
        readAllNotify();

        showTopAd();

        super.onResume();
    }
}
