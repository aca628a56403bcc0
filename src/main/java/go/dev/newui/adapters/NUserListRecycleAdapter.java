/*
 * Binds a list of NUser records into card rows of a RecyclerView, turning each user's flags and
 * status values into icons, visibility and text. onCreateViewHolder inflates row_nuser_list, and
 * the ViewHolder looks up its child views once; onBindViewHolder then fills those views for one
 * position and attaches fresh click listeners. Likes, favorites, profile taps, gifts and notify-me
 * taps go back to the caller through the callbacks given to the constructor. Message and call
 * buttons act directly through BaseActivity.instance. The adapter keeps the caller's list by
 * reference, so its size and contents are read live on every count and bind.
 */
package go.dev.newui.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.NMessageActivity;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.NLiveLayout;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBackWithArgument;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NUserListRecycleAdapter extends RecyclerView.Adapter<NUserListRecycleAdapter.ViewHolder>{

    /**
     * Caches the child views of one row so that binding needs no repeated lookups. Every id must
     * exist in row_nuser_list; otherwise findViewById returns null and the later calls on that
     * field fail.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView imgProfile;
        public CheckBox checkNotifyMe;
        public TextView txtName;
        public TextView txtAge;
        public TextView txtLocation;
        public ImageButton btnMessage;
        public ImageButton btnCamera;
        public ImageButton btnMicrophone;
        public ImageButton btnFavorite;
        public ImageButton btnLike;
        public ImageButton btnGift;
        public LinearLayout layoutLocation;
        public NLiveLayout liveLayout;

        public ViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.card_view);
            imgProfile = view.findViewById(R.id.imgProfile);
            checkNotifyMe = view.findViewById(R.id.checkNotifyMe);
            txtName = view.findViewById(R.id.txtName);
            txtAge = view.findViewById(R.id.txtAge);
            txtLocation = view.findViewById(R.id.txtLocation);
            btnGift = view.findViewById(R.id.btnGift);
            btnFavorite = view.findViewById(R.id.btnFavorite);
            btnLike = view.findViewById(R.id.btnLike);
            btnMessage = view.findViewById(R.id.btnMessage);
            btnMicrophone = view.findViewById(R.id.btnMicrophone);
            btnCamera = view.findViewById(R.id.btnCamera);
            layoutLocation = view.findViewById(R.id.layoutLocation);
            liveLayout = view.findViewById(R.id.liveLayout);

            // Clears any bitmap the layout may carry, so the row shows no picture until Glide
            // fills it. The card is also flattened to zero elevation.
            imgProfile.setImageBitmap(null);
            cardView.setCardElevation(0);
        }
    }

    /**
     * Shared with the caller, not copied, so the caller's changes show up here only after the
     * RecyclerView is told to refresh.
     */
    List<NUser> userList;
    /**
     * Callbacks typed Integer receive the adapter position of the tapped row; those typed String
     * receive the user's id.
     */
    CallBackWithArgument<Integer> onLikeCallBack;
    CallBackWithArgument<Integer> onFavoriteCallBack;
    CallBackWithArgument<String> onClickUserProfile;
    CallBackWithArgument<String> onClickToGift;
    CallBackWithArgument<Integer> onNotifyMeCallBack;

    /**
     * The first String callback is the profile-tap handler. The argument order differs from the
     * field order, so callers must pass the like, favorite, gift and notify-me handlers in exactly
     * this sequence.
     */
    public NUserListRecycleAdapter (List<NUser> userList, CallBackWithArgument<String> onClickUserProfile, CallBackWithArgument<Integer> _onLikeCallBack, CallBackWithArgument<Integer> _onFavoriteCallBack, CallBackWithArgument<String> _onClickToGift, CallBackWithArgument<Integer> _onNotifyMeCallBack) {
        this.userList = userList;
        this.onLikeCallBack = _onLikeCallBack;
        this.onFavoriteCallBack = _onFavoriteCallBack;
        this.onClickUserProfile = onClickUserProfile;
        this.onClickToGift = _onClickToGift;
        this.onNotifyMeCallBack = _onNotifyMeCallBack;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so that the layout's params are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_nuser_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions past the end of the list, or holding null, are skipped, and the holder keeps
        // whatever it showed before.
        if (position < userList.size() && userList.get(position) != null) {
            NUser user = userList.get(position);
            holder.txtName.setText(user.name);
            holder.txtAge.setText(user.age);
            holder.txtLocation.setText(user.location);

            // A location that is empty, null or the literal text "null" hides the whole location
            // row. For example, a user whose location arrived as the string "null" shows no
            // location line.
            if (StringUtils.isEmpty(user.location) || user.location.equals("null")) {
                holder.layoutLocation.setVisibility(View.GONE);
            } else {
                holder.layoutLocation.setVisibility(View.VISIBLE);
            }

            if (user.isMessageOpen)
                holder.btnMessage.setImageResource(R.mipmap.ic_message);
            else
                holder.btnMessage.setImageResource(R.mipmap.ic_message_off);

            // Uses a three-way choice: online and offline each get their own icon, and any other
            // status, null included, gets the busy icon. The microphone below follows the same
            // rule.
            if (user.cameraStatus == NUser.LiveStatus.online)
                holder.btnCamera.setImageResource(R.mipmap.ic_camera);
            else if (user.cameraStatus == NUser.LiveStatus.offline)
                holder.btnCamera.setImageResource(R.mipmap.ic_camera_off);
            else
                holder.btnCamera.setImageResource(R.mipmap.ic_camera_busy);

            if (user.microphoneStatus == NUser.LiveStatus.online)
                holder.btnMicrophone.setImageResource(R.mipmap.ic_microphone);
            else if (user.microphoneStatus == NUser.LiveStatus.offline)
                holder.btnMicrophone.setImageResource(R.mipmap.ic_microphone_off);
            else
                holder.btnMicrophone.setImageResource(R.mipmap.ic_microphone_busy);

            if (user.isFavorite)
                holder.btnFavorite.setImageResource(R.mipmap.ic_favorite_full);
            else
                holder.btnFavorite.setImageResource(R.mipmap.ic_favorite);

            if (user.isLike)
                holder.btnLike.setImageResource(R.mipmap.ic_like_full);
            else
                holder.btnLike.setImageResource(R.mipmap.ic_like);


            // Listeners capture this bind's user and position, and each bind sets new ones, so a
            // rebound holder reports its current row. A like is reported only while the user is
            // not yet liked, so taps on an already-liked row do nothing.
            holder.btnLike.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!user.isLike) {
                        onLikeCallBack.Invoke(new Integer(position));
                    }
                }
            });

            // When messaging is open, opens NMessageActivity with a serializable session holding
            // the user's id, name and photo URL under the key "message_session". When messaging is
            // closed, the tap is ignored.
            holder.btnMessage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (user.isMessageOpen) {
                        NMessageSession messageSession = new NMessageSession();
                        messageSession.userID = user.id;
                        messageSession.userName = user.name;
                        messageSession.photoUrl = user.photoUrl;

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("message_session", messageSession);
                        BaseActivity.instance.startActivity(NMessageActivity.class, bundle);
                    }
                }
            });

            holder.btnFavorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onFavoriteCallBack.Invoke(new Integer(position));
                }
            });

            holder.btnGift.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickToGift.Invoke(user.id);
                }
            });

            holder.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickUserProfile.Invoke(user.id);
                }
            });

            // The camera and microphone buttons start a call of type "video" or "voice" through
            // BaseActivity.instance, whatever status icon is shown.
            holder.btnCamera.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    BaseActivity.instance.callToUser(user, "video");
                }
            });

            holder.btnMicrophone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BaseActivity.instance.callToUser(user, "voice");
                }
            });

            holder.checkNotifyMe.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The notify-me callback is optional. When none was given, the tap only
                    // toggles the check box.
                    if(onNotifyMeCallBack != null) onNotifyMeCallBack.Invoke(position);
                }
            });

            // Offline users show the notify-me check box, restored from isNotifyMe. Any other live
            // status hides the check box and passes the status to NLiveLayout instead.
            if(user.liveStatus == NUser.LiveStatus.offline){
                holder.liveLayout.setVisibility(View.GONE);
                holder.checkNotifyMe.setVisibility(View.VISIBLE);
                holder.checkNotifyMe.setChecked(user.isNotifyMe);
            } else {
                holder.checkNotifyMe.setVisibility(View.GONE);
                holder.liveLayout.setVisibility(View.VISIBLE);
                holder.liveLayout.setLiveStatus(user.liveStatus);
            }

            // Exceptions thrown while starting the Glide load are logged and do not interrupt
            // binding; every other field is already set by this point.
            try {
                Glide.with(BaseActivity.instance).load(user.photoUrl).into(holder.imgProfile);
            } catch (Exception ex) {
                AppUtil.printError(ex);
            }
        }

    }

    @Override
    public int getItemCount() {
        // Counts every entry, including null ones, which get a row that onBindViewHolder leaves
        // unfilled.
        return userList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
