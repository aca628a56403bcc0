/*
 * Shows a swipeable list of notifications mixed with two kinds of ad rows, Facebook native banners
 * and AdMob banners. The base class calls the three view factories to build rows, and
 * onBindViewHolder fills each row according to its holder type. Notification rows read from the
 * same list handed to the base class, open a gift dialog or a profile screen when tapped, and
 * clear their unread highlight in place. Deleting goes through a confirm dialog and then hands the
 * position to the caller's remove callback; the adapter itself never removes an item from the
 * list.
 */
package go.dev.newui.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.NMainActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.fragments.NNotificationFragment;
import go.dev.newui.models.NNotification;
import go.dev.newui.objects.HFSwipeRecyclerView;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;
import alsarex.utility.AppControl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NNotificationRecycleAdapter extends HFSwipeRecyclerView<NNotification>
{
    /**
     * Used for Glide loads, color lookups and the gift database; dialogs and activity starts go
     * through BaseActivity.instance or the active activity instead.
     */
    public Context mContext;
    /**
     * Same list object passed to the base constructor; getItemCount and every notification bind
     * read it directly.
     */
    private List<NNotification> mDataset;
    /**
     * Receives the adapter position of a row whose deletion the user confirmed.
     */
    private CallBackWithArgument<Integer> onRemoveNotifyCallBack;
    /**
     * Called with true when a row's swipe menu opens and with false on each notification bind, so
     * the owner hears false again after the next bind.
     */
    private CallBackWithArgument<Boolean> onAllClearNotifyCallBack;

    public NNotificationRecycleAdapter(Context c, List<NNotification> notifyList, CallBackWithArgument<Integer> onRemoveNotifyCallBack, CallBackWithArgument<Boolean> onAllClearNotifyCallBack)
    {
        super(notifyList);
        this.mContext = c;
        this.mDataset = notifyList;
        this.onRemoveNotifyCallBack = onRemoveNotifyCallBack;
        this.onAllClearNotifyCallBack = onAllClearNotifyCallBack;
    }
    @Override
    protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notification_list, parent, false);
        SimpleViewHolder holder = new SimpleViewHolder(itemView);
        // Added once per row, not on each bind, so a reused row does not call it many times.
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener()
        {
            @Override
            public void onOpen(SwipeLayout swipeLayout)
            {
                // Reports the open swipe menu, then plays a Tada shake on the trash icon after a
                // 100 ms delay, lasting 500 ms.
                onAllClearNotifyCallBack.Invoke(true);
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .delay(100)
                        .playOn(swipeLayout.findViewById(R.id.trashIcon));
            }
        });
        return holder;
    }

    /**
     * Native ad rows get only an empty container here; the ad content is inflated into it on each
     * bind.
     */
    @Override
    protected RecyclerView.ViewHolder getNativeAdView(LayoutInflater inflater, ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_native_layout, parent, false);
        return new NativeAdViewHolder(itemView);
    }

    /**
     * AdMob rows do all their setup, including the ad request, in the holder constructor, so the
     * request happens when the holder is created, not when it is bound.
     */
    @Override
    protected RecyclerView.ViewHolder getAdmobView(LayoutInflater inflater, ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.admob_ad_container, parent, false);
        return new AdmobViewHolder(itemView);
    }

    /**
     * Dispatches on the holder's class, because the base class creates three different holder
     * types for the same list.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        if (holder instanceof SimpleViewHolder)
        {
            SimpleViewHolder simpleholder = (SimpleViewHolder) holder;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) simpleholder.swipeLayout.getLayoutParams();
            // Only the last record gets a 30 dp bottom margin; every other row is set back to 0 so
            // a reused holder does not keep the gap. With 5 records, only position 4 gets the
            // margin. The count comes from the fragment's record count, not from mDataset.size().
            if (position == NNotificationFragment.fragInstance.getRecordCount() - 1) {
                params.bottomMargin = AppUtil.dp2px(30f); // dp
            }else{
                params.bottomMargin = AppUtil.dp2px(0f); // dp
            }
            simpleholder.swipeLayout.setLayoutParams(params);

            final NNotification model = mDataset.get(position);
            onAllClearNotifyCallBack.Invoke(false);
            simpleholder.txtContent.setText(model.text);
            simpleholder.txtUserName.setText(model.userName);
            simpleholder.txtDate.setText(model.date);
            Glide.with(mContext).load(model.photoUrl).into(simpleholder.imgProfile);

            // Unread rows get the highlight color and a bold name; the else branch restores both
            // so a recycled row does not keep them.
            if(model.isNew){
                simpleholder.front.setBackgroundColor(mContext.getResources().getColor(R.color.list_not_read_bgcolor));
                simpleholder.txtUserName.setTypeface(null, Typeface.BOLD);
            }else{
                simpleholder.front.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                simpleholder.txtUserName.setTypeface(null, Typeface.NORMAL);
            }

            // When the unlocked flag is set, tapping the content area only shows lockedMessage,
            // whose OK opens the purchase screen. It then returns before anything else, so the
            // unread state stays. Otherwise gift notifications open the gift dialog and all others
            // open the sender's profile.
            simpleholder.llGiftContent.setOnClickListener(v->
            {
                if(model.unlocked){
                    NDialog.show(model.lockedMessage, NDialog.DialogTypeMultiOptions.OkeyCancel, new CallBack() {
                        @Override
                        public void Invoke() {
                            BaseActivity.instance.startActivity(NPurchaseActivity.class);
                        }
                    });
                    return;
                }
                if (model.type == AppParameters.RecordStatusType.gift){
                    openGift(model);
                }
                else{
                    // open user detail
                    Intent new_intent = new Intent(BaseActivity.instance, NProfileActivity.class);
                    new_intent.putExtra("userID", model.userID);
                    BaseActivity.instance.startActivity(new_intent);
                }

                // Marks the shared model as read and rebinds all rows, which swaps the highlight
                // and bold name for the normal look.
                if(model.isNew)
                {
                    model.isNew = false;
                    notifyDataSetChanged();
                }
            });

            // The avatar tap runs the same unlocked check but always opens the profile, never the
            // gift dialog.
            simpleholder.imgProfile.setOnClickListener(v-> {
                if(model.unlocked){
                    NDialog.show(model.lockedMessage, NDialog.DialogTypeMultiOptions.OkeyCancel, new CallBack() {
                        @Override
                        public void Invoke() {
                            BaseActivity.instance.startActivity(NPurchaseActivity.class);
                        }
                    });
                    return;
                }

                // open user detail
                Intent new_intent = new Intent(BaseActivity.instance, NProfileActivity.class);
                new_intent.putExtra("userID", model.userID);
                BaseActivity.instance.startActivity(new_intent);
                if(model.isNew)
                {
                    model.isNew = false;
                    notifyDataSetChanged();
                }
            });



            // LayDown keeps the trash view fixed underneath while the front view slides away over
            // it.
            simpleholder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

            // The position captured at this bind is what the delete confirmation later passes to
            // the remove callback.
            simpleholder.trash.setOnClickListener(v->
            {
                notifyDeleteMessage(simpleholder.swipeLayout, position);
            });
            // Registers this row and its position with the base class's item manager, whose
            // closeAllItems runs after a confirmed delete.
            mItemManger.bindView(simpleholder.itemView, position);

        }

        else if (holder instanceof NativeAdViewHolder)
        {
            NativeAdViewHolder nativeAdViewHolder = (NativeAdViewHolder) holder;

            // The ad comes from the main activity; with no ad the row keeps whatever content it
            // showed last, or stays empty.
            NativeBannerAd ad = NMainActivity.instance.getNativeBannerAd();
            if(ad == null)
                return;

            // The same ad object may still be registered to a view from an earlier bind, so it is
            // released before a new view is registered.
            ad.unregisterView();
            LinearLayout adView = (LinearLayout) LayoutInflater.from(NMainActivity.instance).inflate(R.layout.native_banner_ad_layout, nativeAdViewHolder.nativeAdLayout, false);
            // It takes the place of an earlier bind's ad view.
            nativeAdViewHolder.nativeAdLayout.removeAllViews();
            nativeAdViewHolder.nativeAdLayout.addView(adView);
            RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
            // The AdOptionsView is built against the ad and the outer NativeAdLayout and placed at
            // index 0 of the choices container.
            AdOptionsView adOptionsView = new AdOptionsView(NMainActivity.instance, ad, nativeAdViewHolder.nativeAdLayout);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
            TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
            TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
            TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
            AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
            Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
            nativeAdCallToAction.setText(ad.getAdCallToAction());
            // INVISIBLE rather than GONE keeps the button's space when the ad has no call to
            // action.
            nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdTitle.setText(ad.getAdvertiserName());
            nativeAdSocialContext.setText(ad.getAdSocialContext());
            sponsoredLabel.setText(ad.getSponsoredTranslation());
            // Only the title and the call-to-action button take clicks; the icon view is passed
            // separately as the ad's icon.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);
            ad.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
        }

        else if (holder instanceof AdmobViewHolder)
        {
            // Nothing to bind: the AdMob holder set up and requested its ad when it was created.
            AdmobViewHolder admobViewHolder = (AdmobViewHolder) holder;
        }
    }

    /**
     * The row count is the size of the shared list, the same one the base class was built with.
     */
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Every position uses the same id, matching the SwipeLayout that each SimpleViewHolder looks
     * up.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Holds a notification row's views, looked up once when the row is created and reused across
     * binds.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Package-private; the adapter reads it for layout params, show mode, listeners and the
         * item manager.
         */
        SwipeLayout swipeLayout;
        public TextView txtUserName, txtContent, txtDate;
        public ImageView imgProfile, imgType;

        public LinearLayout front, trash, llGiftContent;

        public SimpleViewHolder(View itemView)
        {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe);
            txtUserName = itemView.findViewById(R.id.txtUserName);
            txtContent = itemView.findViewById(R.id.txtContent);
            txtDate = itemView.findViewById(R.id.txtDate);
            imgProfile = itemView.findViewById(R.id.imgProfile);
            imgType = itemView.findViewById(R.id.imgType);
            front = itemView.findViewById(R.id.front);
            trash = itemView.findViewById(R.id.trash);
            llGiftContent = itemView.findViewById(R.id.llGiftContent);
            itemView.setOnClickListener(v->
            {

            });
        }
    }

    /**
     * Builds and requests its own AdMob banner when constructed, sized from the per-placement
     * settings in the user data. An overlay stays visible until a load succeeds.
     */
    public static class AdmobViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout adViewHolder;
        LinearLayout adOverlay;
        AdmobViewHolder(View itemView)
        {
            super(itemView);

            adViewHolder = itemView.findViewById(R.id.adViewHolder);
            adOverlay = itemView.findViewById(R.id.adOverlay);
            adOverlay.setVisibility(View.VISIBLE);

            // Defaults are the unit id from resources and a standard banner size.
            String unitid = BaseActivity.instance.getResources().getString(R.string.ADMOB_NOTIFICATION_LIST_ID);
            AdSize adSize = AdSize.BANNER;
            JSONObject unitObj = NUserData.getInstance().getAdvertisement().getUnitInfo("notification_list");
            // When the notification_list unit info has an auid, that id replaces the default, and
            // a type of mrec switches to a medium rectangle. If reading type throws, the new id is
            // kept with the banner size.
            if(unitObj.has("auid")){
                try {
                    unitid = unitObj.getString("auid");
                    if(unitObj.getString("type").equals("mrec"))
                        adSize = AdSize.MEDIUM_RECTANGLE;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The container is sized to the ad in dp: 320 by 50 for a banner, 300 by 250 for the
            // medium rectangle.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adViewHolder.getLayoutParams();
            params.width = AppUtil.dpToPx(adSize == AdSize.BANNER ? 320 : 300);
            params.height = AppUtil.dpToPx(adSize == AdSize.BANNER ? 50 : 250);
            adViewHolder.setGravity(Gravity.CENTER);
            adViewHolder.setLayoutParams(params);

            AdView adView = new AdView(NMainActivity.instance);
            adView.setAdSize(adSize);
            adView.setAdUnitId(unitid);
            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdOpened()
                {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                    // The view is added only after a successful load, so a failed request leaves
                    // the overlay showing. A refreshed ad is already in the holder.
                    if (adView.getParent() == null) adViewHolder.addView(adView);
                    adOverlay.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked()
                {
                    super.onAdClicked();
                }

                @Override
                public void onAdImpression()
                {
                    super.onAdImpression();
                }
            });
            // Requests an ad only while the container holds no child view.
            if(adViewHolder.getChildCount() < 1){
                adView.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Keeps only the empty native ad container; the ad view is inflated into it during each bind.
     */
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder
    {
        NativeAdLayout nativeAdLayout;

        public NativeAdViewHolder(View itemView)
        {
            super(itemView);
            nativeAdLayout = itemView.findViewById(R.id.native_banner_ad_container);

        }
    }

    /**
     * Asks for confirmation. On Yes it closes any open swipe rows, passes the position to
     * onRemoveNotifyCallBack, and closes rows once more through the item manager.
     */
    private void notifyDeleteMessage(SwipeLayout swipeView, final int position)
    {
        NDialog.show(BaseActivity.instance.getString(R.string.NotifyDeleteConfirm), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke()
            {
                closeAllItems();
                onRemoveNotifyCallBack.Invoke(position);
                mItemManger.closeAllItems();
            }
        });
    }

    /**
     * Shows a full-width gift dialog with the gift's name, its price followed by the coin word,
     * the notification text, and an image found by name, so gift id 7 loads gift_7.
     */
    private void openGift(NNotification notify)
    {
        try
        {
            Dialog dialog = new Dialog(AppControl.ActiveActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_giftdialog);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            ImageView imgGift = dialog.findViewById(R.id.imgGift);
            TextView txtGiftName = dialog.findViewById(R.id.txtGift);
            TextView txtGiftPrice = dialog.findViewById(R.id.txtGiftPrice);
            TextView txtGiftContent = dialog.findViewById(R.id.txtGiftContent);
            Button btnOk = dialog.findViewById(R.id.btnUpdate);

            // With no gift for this id the method returns before show, so the tap opens nothing.
            DBModel.Gift gift = MatDB.getInstance(mContext).getGiftByID(notify.giftID);
            if(gift == null)
                return;

            txtGiftName.setText(gift.name);
            txtGiftPrice.setText(gift.price + " " + BaseActivity.instance.getString(R.string.coin));
            txtGiftContent.setText(notify.text);
            imgGift.setImageResource(AppUtil.getDrawableByName(mContext, "gift_" + gift.id));

            btnOk.setOnClickListener(v-> {
                dialog.dismiss();
            });

            dialog.show();
        }
        catch (Exception e)
        {
            // Any failure while building or filling the dialog is caught and logged here instead
            // of reaching the click listener.
            AppUtil.printError(e);
        }
    }
}
