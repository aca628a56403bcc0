/*
 * Binds a list of message sessions to a RecyclerView through the swipe-capable base
 * HFSwipeRecyclerView, which asks this adapter for three kinds of row: a swipeable message row, a
 * native banner ad row and an AdMob banner row. Message rows show name, preview, date, avatar and
 * read state. Tapping a message row opens NMessageActivity with its session. The row's trash
 * button asks for confirmation before handing the position to onRemoveNotifyCallBack.
 * onAllClearNotifyCallBack receives true when a row's swipe opens and false on every message-row
 * bind. The list passed in is shared with the base class and read directly for counts and binding,
 * so the caller owns its changes.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import go.dev.newui.NMessageActivity;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.objects.HFSwipeRecyclerView;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NMessageRecycleAdapter extends HFSwipeRecyclerView<NMessageSession> {
	/**
	 * The same list object passed to the base constructor. getItemCount returns its size and
	 * message rows read their session from it by adapter position, so every row counts as one
	 * entry, ad rows included.
	 */
	private List<NMessageSession> mDataset;
	public Context mContext;
	/**
	 * Receives the adapter position of a row whose deletion the user confirmed; the adapter itself
	 * removes nothing from the list.
	 */
	private CallBackWithArgument<Integer> onRemoveNotifyCallBack;
	/**
	 * Told true when a message row's swipe finishes opening and false each time a message row is
	 * bound.
	 */
	private CallBackWithArgument<Boolean> onAllClearNotifyCallBack;

	/**
	 * Holds the views of one row_mymessage row. llSelect is the front surface that takes taps, and
	 * trash is the delete control that the swipe reveals.
	 */
	public static class SimpleViewHolder extends RecyclerView.ViewHolder {
		public SwipeLayout swipeLayout;
		public ImageView imgProfile;
		public TextView txtUserName;
		public TextView txtContent;
		public TextView txtDateTime;
		public ImageView imgType;
		public LinearLayout llSelect;
		public LinearLayout trash;

		public SimpleViewHolder(View itemView) {
			super(itemView);
			swipeLayout =  itemView.findViewById(R.id.swipe);
			llSelect =  itemView.findViewById(R.id.front);
			txtUserName = itemView.findViewById(R.id.txtUserName);
			txtContent = itemView.findViewById(R.id.txtContent);
			txtDateTime = itemView.findViewById(R.id.txtDateTime);
			imgProfile = itemView.findViewById(R.id.imgItemProfile);
			imgType = itemView.findViewById(R.id.imgType);
			trash = itemView.findViewById(R.id.trash);
		}
	}

	/**
	 * Wraps the container into which each bind places a freshly inflated native banner layout.
	 */
	public static class NativeAdViewHolder extends RecyclerView.ViewHolder {
		NativeAdLayout nativeAdLayout;
		public NativeAdViewHolder(View holder) {
			super(holder);
			this.nativeAdLayout = holder.findViewById(R.id.native_banner_ad_container);
		}
	}
	/**
	 * Builds and loads an AdMob banner once, when the holder is created. onBindViewHolder does
	 * nothing further for this type, so a recycled holder keeps its ad.
	 */
	public static class AdmobViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Field initializers run after super(view), so itemView is already set here.
		 */
		LinearLayout adViewHolder = itemView.findViewById(R.id.adViewHolder) ;
		LinearLayout adOverlay;
		AdmobViewHolder(View view) {
			super(view);
			adOverlay = itemView.findViewById(R.id.adOverlay) ;
			// The overlay covers the slot until an ad arrives; only onAdLoaded hides it, so a
			// failed load leaves it showing.
			adOverlay.setVisibility(View.VISIBLE);
			// The default unit comes from resources and the default size is a banner. The
			// "message_list" entry of the advertisement settings can override the unit with "auid"
			// and switch to a 300x250 medium rectangle when "type" is "mrec".
			String currentAdUnitID = BaseActivity.instance.getResources().getString(R.string.ADMOB_MESSAGE_LIST_ID);
			AdSize adSize = AdSize.BANNER;
			JSONObject unitInfo = NUserData.getInstance().getAdvertisement().getUnitInfo("message_list");
			if (unitInfo.has("auid")){
				try {
					currentAdUnitID = unitInfo.getString("auid");
					if (unitInfo.getString("type").equals("mrec")) {
						adSize = AdSize.MEDIUM_RECTANGLE;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Sizes the slot in dp to match the ad: 320x50 for a banner, 300x250 otherwise. The
			// parent of adViewHolder in admob_ad_container must be a RelativeLayout for this cast
			// to hold.
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) adViewHolder.getLayoutParams();
			rl.width = AppUtil.dpToPx(adSize == AdSize.BANNER ? 320 : 300);
			rl.height = AppUtil.dpToPx(adSize == AdSize.BANNER ? 50 : 250);
			adViewHolder.setGravity(Gravity.CENTER);
			adViewHolder.setLayoutParams(rl);

			AdView adView = new AdView(NMainActivity.instance);
			adView.setAdSize(adSize);
			adView.setAdUnitId(currentAdUnitID);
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

					// The AdView is attached only after a successful load, so an unfilled request
					// adds nothing to the slot; a refreshed ad is already in it.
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
			// A new holder's slot is empty, so the request is sent; the check stops a slot that
			// already holds a view from loading again.
			if(adViewHolder.getChildCount()<1) {
				adView.loadAd(new AdRequest.Builder().build());
			}

		}

	}

	public NMessageRecycleAdapter(Context context, List<NMessageSession> myDataset, CallBackWithArgument<Integer> onRemoveNotifyCallBack, CallBackWithArgument<Boolean> onAllClearNotifyCallBack) {
		super(myDataset);
		mContext = context;
		mDataset = myDataset;
		this.onRemoveNotifyCallBack = onRemoveNotifyCallBack;
		this.onAllClearNotifyCallBack = onAllClearNotifyCallBack;
	}

	@Override
	protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
		// Inflates from the parent's context and ignores the inflater argument; attachToRoot false
		// leaves attaching the row to the RecyclerView.
		View v =
				LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_mymessage, parent, false);
		SimpleViewHolder vh = new SimpleViewHolder(v);
		// Added once per row, not on each bind, so a reused row does not call it many times.
		vh.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
				@Override
				public void onOpen(SwipeLayout view) {
					// Tells the owner that a row is open, then plays a 500 ms Tada on the trash
					// icon after a 100 ms delay.
					onAllClearNotifyCallBack.Invoke(true);
					YoYo.with(Techniques.Tada)
							.duration(500)
							.delay(100)
							.playOn(view.findViewById(R.id.trashIcon));
				}
			});
		return vh;
	}

	@Override
	protected RecyclerView.ViewHolder getNativeAdView(LayoutInflater inflater, ViewGroup parent) {
		View v =
				LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_native_layout, parent, false);
		return new NativeAdViewHolder(v);
	}

	@Override
	protected RecyclerView.ViewHolder getAdmobView(LayoutInflater inflater, ViewGroup parent) {
		View v =
				LayoutInflater.from(parent.getContext())
						.inflate(R.layout.admob_ad_container, parent, false);
		return new AdmobViewHolder(v);
	}
	/**
	 * Gives the swipe item manager the id of the SwipeLayout inside each row.
	 */
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof SimpleViewHolder) {
			SimpleViewHolder viewHolder = (SimpleViewHolder) holder;

			// Setting the swipe layout's own params back on it requests a fresh layout pass for
			// the reused row.
			final RecyclerView.LayoutParams lpSwipe = (RecyclerView.LayoutParams)viewHolder.swipeLayout.getLayoutParams();
			viewHolder.swipeLayout.setLayoutParams(lpSwipe);

			NMessageSession session = mDataset.get(position);

			// Reports false on every message-row bind, before mItemManger.bindView below deals
			// with the row's swipe.
			onAllClearNotifyCallBack.Invoke(false);
			viewHolder.txtContent.setText(session.content);
			viewHolder.txtUserName.setText(session.userName);
			viewHolder.txtDateTime.setText(session.date);
			Glide.with(mContext).load(session.photoUrl).into(viewHolder.imgProfile);
			// Both branches set both the background and the typeface, because a recycled row may
			// still carry the other read state.
			if(session.isNew) {
				viewHolder.llSelect.setBackgroundColor(mContext.getResources().getColor(R.color.list_not_read_bgcolor));
				viewHolder.txtUserName.setTypeface(null, Typeface.BOLD);
			}else{
				viewHolder.llSelect.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
				viewHolder.txtUserName.setTypeface(null, Typeface.NORMAL);
			}
			if(session.type){
				viewHolder.imgType.setImageResource(R.mipmap.ic_record_income);
			}else{
				viewHolder.imgType.setImageResource(R.mipmap.ic_record_outcome);
			}
			// Opens the chat when the finger lifts. Returning true consumes every touch on the
			// front surface, down and move included.
			viewHolder.llSelect.setOnTouchListener((v, event) -> {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Bundle bundle = new Bundle();
					// The session travels as a Serializable extra under the key "message_session".
					bundle.putSerializable("message_session", session);
					BaseActivity.instance.startActivity(NMessageActivity.class, bundle);


				}
				return true;
			});
			viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

			// The position captured at this bind is the one the delete dialog passes on.
			viewHolder.trash.setOnClickListener(v -> notifyDeleteMessage(viewHolder.swipeLayout, position));
			mItemManger.bindView(viewHolder.itemView, position);
		}else if(holder instanceof NativeAdViewHolder){
			// Native rows all draw the single ad held by NMainActivity. If none has loaded, the
			// row keeps whatever the holder last showed.
			NativeBannerAd nativeBannerAd = NMainActivity.instance.getNativeBannerAd() ;
			if (nativeBannerAd == null) {
				return;
			}

			// Because one ad object serves every native row, it is detached from its previous
			// views before being bound to this one.
			NativeAdViewHolder viewHolder = (NativeAdViewHolder) holder;
			// Unregister last ad
			nativeBannerAd.unregisterView();

			// Inflate the Ad view and put it into the ad container, in place of an earlier bind's.
			LayoutInflater inflater = LayoutInflater.from(NMainActivity.instance);
			LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_layout, viewHolder.nativeAdLayout, false);
			viewHolder.nativeAdLayout.removeAllViews();
			viewHolder.nativeAdLayout.addView(adView);

			// Add the AdChoices icon
			RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
			// The new AdChoices view replaces any earlier one, and index 0 puts it first in its
			// container.
			AdOptionsView adOptionsView = new AdOptionsView(NMainActivity.instance, nativeBannerAd, viewHolder.nativeAdLayout);
			adChoicesContainer.removeAllViews();
			adChoicesContainer.addView(adOptionsView, 0);

			// Create native UI using the ad metadata.
			TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
			TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
			TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
			AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
			Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

			// Set the Text.
			nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
			// INVISIBLE rather than GONE keeps the button's space, so the row does not reflow when
			// an ad has no call to action.
			nativeAdCallToAction.setVisibility(
					nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
			nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
			nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
			sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

			// Create a list of clickable views
			List<View> clickableViews = new ArrayList<>();
			clickableViews.add(nativeAdTitle);
			clickableViews.add(nativeAdCallToAction);

			// Register the Title and CTA button to listen for clicks.
			nativeBannerAd.registerViewForInteraction(
					adView, nativeAdIconView, clickableViews);
		}else if(holder instanceof AdmobViewHolder){
			// AdMob rows need no binding, because the holder started its load when it was created.
			AdmobViewHolder admobViewHolder = (AdmobViewHolder) holder;

		}
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	/**
	 * Shows a yes/cancel dialog. Only on yes are open swipes closed, the position handed to
	 * onRemoveNotifyCallBack, and mItemManger's open items cleared again afterwards.
	 */
	private void notifyDeleteMessage(SwipeLayout swipeLayout, int position){
		NDialog.show(BaseActivity.instance.getString(R.string.NotifyDeleteConfirm), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
			@Override
			public void Invoke() {
				closeAllItems();
				onRemoveNotifyCallBack.Invoke(position);
				mItemManger.closeAllItems();
			}
		});
	}
}
