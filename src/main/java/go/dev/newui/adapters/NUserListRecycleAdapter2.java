/*
 * Shows users as cards on top of HFRecyclerView, which receives the same list, and also provides
 * ad rows in banner or medium-rectangle size. getItemView builds user rows and getNativeAdView
 * builds ad rows; each ad holder configures and requests its own AdView when constructed.
 * onBindViewHolder first reports every position to the OnChangeUserListener, with no null check,
 * so a listener must be set through addOnChangeUserListener before any row is bound. It then fills
 * only user holders. Favorite, like, notify-me and card taps go back through the constructor's
 * callbacks, while messaging and video calls act through BaseActivity.instance.
 */
package go.dev.newui.adapters;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.NMainActivity;
import go.dev.newui.NMessageActivity;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.HFRecyclerView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBackWithArgument;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NUserListRecycleAdapter2 extends HFRecyclerView<NUser> {
    /**
     * The same list handed to the base class, kept here as well for binding and counting.
     */
    List<NUser> userList;

    CallBackWithArgument<Integer> onLikeCallBack;
    CallBackWithArgument<Integer> onFavoriteCallBack;
    CallBackWithArgument<String> onClickUserProfile;
    CallBackWithArgument<String> onClickToGift;
    CallBackWithArgument<Integer> onNotifyMeCallBack;
    /**
     * Single listener slot, filled by addOnChangeUserListener.
     */
    OnChangeUserListener onChangeUserListener;

    public NUserListRecycleAdapter2(List<NUser> originList, CallBackWithArgument<String> onClickUserProfile, CallBackWithArgument<Integer> _onLikeCallBack, CallBackWithArgument<Integer> _onFavoriteCallBack, CallBackWithArgument<String> _onClickToGift, CallBackWithArgument<Integer> _onNotifyMeCallBack) {
        super(originList);
        this.userList = originList;
        this.onLikeCallBack = _onLikeCallBack;
        this.onFavoriteCallBack = _onFavoriteCallBack;
        this.onClickUserProfile = onClickUserProfile;
        this.onClickToGift = _onClickToGift;
        this.onNotifyMeCallBack = _onNotifyMeCallBack;
    }

    @Override
    protected RecyclerView.ViewHolder getItemView(LayoutInflater mInflater, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_nuser_list2, parent, false);
        // User rows come from row_nuser_list2, and their ViewHolder turns recycling off for each
        // row.
        return new ViewHolder(view);
    }

    @Override
    protected RecyclerView.ViewHolder getNativeAdView(LayoutInflater mInflater, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.admob_ad_container, parent, false);

        // The ad holder builds its AdView in its constructor, so each ad row created here sets up
        // a new ad.
        return new ViewHolderNativeAd(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Runs for every position, ad rows included, before the holder type is checked.
        onChangeUserListener.onUserChanged(position);

        // Ad holders are left as their constructor built them; only user rows are bound below.
        if(!(holder instanceof ViewHolderNativeAd)) {
            ViewHolder holderReal = (ViewHolder)holder;
            if (position < userList.size() && userList.get(position) != null) {
                final NUser user = userList.get(position);
                // Name and age share one line, so the name "Sam" with age 27 shows "Sam, 27".
                holderReal.txtName.setText(user.name + ", " + user.age);

                if (user.isMessageOpen)
                    holderReal.btnMessage.setImageResource(R.drawable.ic_message);
                else
                    holderReal.btnMessage.setImageResource(R.drawable.ic_message_offline);

                // Notify-me is hidden first and shown again only for offline users, so state from
                // an earlier bind does not carry over.
                holderReal.layoutNotifyMe.setVisibility(View.GONE);
                // cameraStatus alone drives both the camera icon and the status badge's text,
                // background and leading dot. Online and offline each have their own set, and any
                // other value, null included, falls to the busy set.
                if(user.cameraStatus == NUser.LiveStatus.online) {
                    holderReal.btnCamera.setImageResource(R.drawable.ic_video_call);
                    holderReal.txtStatus.setText(R.string.live_status_online);
                    holderReal.txtStatus.setBackgroundResource(R.drawable.user_status_online);
                    holderReal.txtStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(BaseActivity.instance.getResources().getDrawable(R.drawable.ic_user_status_point_online), null, null, null);
                }
                else if (user.cameraStatus == NUser.LiveStatus.offline) {
                    // Only offline users can ask to be notified; the check box is restored from
                    // isNotifyMe.
                    holderReal.layoutNotifyMe.setVisibility(View.VISIBLE);
                    holderReal.checkNotifyMe.setChecked(user.isNotifyMe);
                    holderReal.btnCamera.setImageResource(R.drawable.ic_video_call_offline);
                    holderReal.txtStatus.setText(R.string.live_status_offline);
                    holderReal.txtStatus.setBackgroundResource(R.drawable.user_status_offline);
                    holderReal.txtStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(BaseActivity.instance.getResources().getDrawable(R.drawable.ic_user_status_point_offline), null, null, null);
                }
                else {
                    holderReal.btnCamera.setImageResource(R.drawable.ic_video_call_busy);
                    holderReal.txtStatus.setText(R.string.live_status_busy);
                    holderReal.txtStatus.setBackgroundResource(R.drawable.user_status_busy);
                    holderReal.txtStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(BaseActivity.instance.getResources().getDrawable(R.drawable.ic_user_status_point_busy), null, null, null);
                }

                // The picture counter appears only when a user has more than one photo: 3 shows
                // "3", while 0 or 1 hides it. Joining with the empty string gives setText text
                // rather than a number it would treat as a resource id.
                if(user.photoCount > 1) {
                    holderReal.layoutPictures.setVisibility(View.VISIBLE);
                    holderReal.txtPicCount.setText("" + user.photoCount);
                } else
                    holderReal.layoutPictures.setVisibility(View.GONE);


                if (user.isFavorite)
                    holderReal.btnFavorite.setImageResource(R.mipmap.ic_list_fav_active);
                else
                    holderReal.btnFavorite.setImageResource(R.mipmap.ic_list_fav_empty);

                // Each bind replaces these listeners, so they report this bind's position and
                // user. Favorite taps are reported in either state, but like taps only while the
                // user is not yet liked.
                holderReal.btnFavorite.setOnClickListener(view -> onFavoriteCallBack.Invoke(position));


                if (user.isLike)
                    holderReal.btnLike.setImageResource(R.drawable.ic_profile_like_full);
                else
                    holderReal.btnLike.setImageResource(R.drawable.ic_profile_like_empty);

                holderReal.btnLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!user.isLike)
                            onLikeCallBack.Invoke(position);
                    }
                });

                // When messaging is closed, the tap is ignored. Otherwise a session with the
                // user's id, name and photo URL is passed to NMessageActivity under
                // "message_session".
                holderReal.btnMessage.setOnClickListener(view -> {
                    if (user.isMessageOpen) {
                        NMessageSession messageSession = new NMessageSession();
                        messageSession.userID = user.id;
                        messageSession.userName = user.name;
                        messageSession.photoUrl = user.photoUrl;

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("message_session", messageSession);
                        BaseActivity.instance.startActivity(NMessageActivity.class, bundle);
                    }
                });


                holderReal.cardView.setOnClickListener(view -> onClickUserProfile.Invoke(user.id));

                // Starts a video call for this row's user through BaseActivity.instance, whatever
                // badge is shown.
                holderReal.btnCamera.setOnClickListener(view -> BaseActivity.instance.callToUser(user, "video"));

                // The callback is invoked with no null check, so a handler must be given to the
                // constructor whenever offline users can appear.
                holderReal.checkNotifyMe.setOnClickListener((View v) -> onNotifyMeCallBack.Invoke(position));

                // Exceptions thrown while starting the Glide load are logged; the rest of the row
                // stays bound.
                try {
                    Glide.with(BaseActivity.instance).load(user.photoUrl).into( holderReal.imgProfile);
                } catch (Exception ex) {
                    AppUtil.printError(ex);
                }
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Keeps the base class's view type unchanged and only logs it to standard output.
        int viewType = super.getItemViewType(position);
        System.out.println("userlist_item_type = " + viewType);
        return viewType;
    }

    @Override
    public int getItemCount() {
        // Ad rows add nothing to this count, so every ad row takes a position inside userList's
        // range.
        return userList.size();
    }

    /**
     * Holder for user rows; every id must exist in row_nuser_list2.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView imgProfile;
        public TextView txtName;
        public TextView txtPicCount;
        public ImageButton btnMessage;
        public ImageButton btnCamera;
        public ImageButton btnFavorite;
        public ImageButton btnLike;
        public View layoutPictures;
        public View layoutNotifyMe;
        public TextView txtStatus;
        public CheckBox checkNotifyMe;

        public ViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.card_view);
            imgProfile = view.findViewById(R.id.imgProfile);
            txtName = view.findViewById(R.id.txtName);
            txtPicCount = view.findViewById(R.id.tv_pic_count);
            btnFavorite = view.findViewById(R.id.btnFavorite);
            btnMessage = view.findViewById(R.id.btnMessage);
            btnCamera = view.findViewById(R.id.btnCamera);
            layoutPictures = view.findViewById(R.id.layout_pictures);
            layoutNotifyMe = view.findViewById(R.id.layoutNotifyMe);
            txtStatus = view.findViewById(R.id.txt_status);
            checkNotifyMe = view.findViewById(R.id.checkNotifyMe);
            btnLike = view.findViewById(R.id.btnLike);

            imgProfile.setImageBitmap(null);
            // A holder that is not recyclable is discarded rather than reused once it leaves the
            // screen, so rows scrolled back into view get freshly inflated views.
            setIsRecyclable(false);
        }
    }

    /**
     * Holder for ad rows; all ad setup and the load request happen once, here in the constructor,
     * and nothing runs on bind.
     */
    public static class ViewHolderNativeAd extends RecyclerView.ViewHolder {
        LinearLayout adViewHolder;
        LinearLayout adOverlay;

        public ViewHolderNativeAd(View itemView) {
            super(itemView);
            adViewHolder = itemView.findViewById(R.id.adViewHolder);
            adOverlay = itemView.findViewById(R.id.adOverlay);
            adOverlay.setVisibility(View.VISIBLE);

            AdSize adSize = AdSize.BANNER;

            // The defaults are banner size and the unit id from resources. Both can be replaced
            // when the "user_list" unit info from NUserData contains "auid".
            String adUnitID = BaseActivity.instance.getResources().getString(R.string.ADMOB_USER_LIST_ID);

            JSONObject adInfo = NUserData.getInstance().getAdvertisement().getUnitInfo("user_list");
            if (adInfo.has("auid")) {
                try {
                    // The id is stored before "type" is read, so a missing or non-string "type"
                    // throws after the id is already replaced, and the size stays banner. A type
                    // of "mrec" switches to medium rectangle.
                    adUnitID = adInfo.getString("auid");
                    if(adInfo.getString("type").equals("mrec")) {
                        adSize = AdSize.MEDIUM_RECTANGLE;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Size the holder to match the ad format
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adViewHolder.getLayoutParams();
            // Banner is 320 by 50 dp and medium rectangle 300 by 250 dp, both converted to pixels.
            // The cast above requires adViewHolder's parent in admob_ad_container to be a
            // RelativeLayout.
            params.width = AppUtil.dpToPx(adSize == AdSize.BANNER ? 320 : 300);
            params.height = AppUtil.dpToPx(adSize == AdSize.BANNER ? 50 : 250);

            adViewHolder.setGravity(Gravity.CENTER);
            adViewHolder.setLayoutParams(params);

            // The AdView's context is NMainActivity.instance, so that activity must exist whenever
            // an ad row is created.
            final AdView adView = new AdView(NMainActivity.instance);

            adView.setAdSize(adSize);
            adView.setAdUnitId(adUnitID);

            // Only onAdLoaded adds behavior; every other override just passes on to AdListener.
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

                    // The ad view joins the layout only after it first loads. The overlay covers
                    // the empty holder until then.
                    if (adView.getParent() == null) adViewHolder.addView(adView);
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
            // The request is sent only when the container has no child view yet.
            if (adViewHolder.getChildCount() < 1) {

                adView.loadAd(new AdRequest.Builder().build());
            }
        }

    }

    /**
     * Replaces any earlier listener, since there is one slot.
     */
    public void addOnChangeUserListener(OnChangeUserListener listener) {
        onChangeUserListener = listener;
    }

    /**
     * Receives each bound position, ad rows included, before the row is filled.
     */
    public interface OnChangeUserListener {
        void onUserChanged(int position);
    }
}
