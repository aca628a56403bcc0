/*
 * Binds NUser rows: name, age, location, a photo, a live-status view and icons reflecting message,
 * camera, microphone, favorite and like states. Taps are routed in two ways. Like and favorite
 * hand the row position to constructor callbacks, and gift and row taps hand the user id to them.
 * Message, camera and microphone taps act directly through BaseActivity.instance, either opening
 * NMessageActivity or calling the user. Row views are cached in a UserHolder tag, and every
 * listener is set again on each bind so it captures the row's current user and position.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class NUserListAdapter extends ArrayAdapter<NUser> {
    private int resourceId;
    /**
     * Position-based callbacks: the receiver must look the user up in the adapter's list.
     */
    CallBackWithArgument<Integer> onLikeCallBack;
    CallBackWithArgument<Integer> onFavoriteCallBack;
    /**
     * Id-based callbacks, given the user's id rather than a position.
     */
    CallBackWithArgument<String> onClickUserProfile;
    CallBackWithArgument<String> onClickToGift;
    public NUserListAdapter(Context context, int resourceId, List<NUser> list, CallBackWithArgument<String> onClickUserProfile, CallBackWithArgument<Integer> onLikeCallBack, CallBackWithArgument<Integer> onFavoriteCallBack, CallBackWithArgument<String> onClickToGift) {
        super(context, resourceId, list);
        this.resourceId = resourceId;
        this.onLikeCallBack = onLikeCallBack;
        this.onFavoriteCallBack = onFavoriteCallBack;
        this.onClickUserProfile = onClickUserProfile;
        this.onClickToGift = onClickToGift;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent){
        UserHolder holder;

        if(convertView==null){
            LayoutInflater inflater=((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            convertView=inflater.inflate(resourceId,parent,false);

            holder = new UserHolder();
            holder.root = convertView.findViewById(R.id.root);
            holder.imgProfile = convertView.findViewById(R.id.imgProfile);
            holder.txtName = convertView.findViewById(R.id.txtName);
            holder.txtAge = convertView.findViewById(R.id.txtAge);
            holder.txtLocation = convertView.findViewById(R.id.txtLocation);

            holder.btnGift = convertView.findViewById(R.id.btnGift);
            holder.btnFavorite = convertView.findViewById(R.id.btnFavorite);
            holder.btnLike = convertView.findViewById(R.id.btnLike);
            holder.btnMessage = convertView.findViewById(R.id.btnMessage);
            holder.btnMicrophone = convertView.findViewById(R.id.btnMicrophone);
            holder.btnCamera = convertView.findViewById(R.id.btnCamera);

            holder.layoutLocation = convertView.findViewById(R.id.layoutLocation);
            holder.liveLayout = convertView.findViewById(R.id.liveLayout);

            // Clears the image of a newly inflated row before Glide fills it.
            holder.imgProfile.setImageBitmap(null);
            convertView.setTag(holder);
        }
        else {
            holder = (UserHolder)convertView.getTag();
        }

        if(position<getCount() && getItem(position)!=null){
            final NUser user = getItem(position);
            holder.txtName.setText(user.name);
            holder.txtAge.setText( user.age);
            holder.txtLocation.setText(user.location);

            // The location line is hidden when the value is empty, null or the literal text
            // "null", and shown otherwise, which also resets recycled rows.
            if(StringUtils.isEmpty(user.location) || user.location.equals("null"))
                holder.layoutLocation.setVisibility(View.GONE);
            else
                holder.layoutLocation.setVisibility(View.VISIBLE);

            if(user.isMessageOpen) holder.btnMessage.setImageResource(R.mipmap.ic_message);else  holder.btnMessage.setImageResource(R.mipmap.ic_message_off);
            // Camera and microphone icons take three states: online and offline get their own
            // icons, and any other status falls through to the busy icon.
            if(user.cameraStatus == NUser.LiveStatus.online) holder.btnCamera.setImageResource(R.mipmap.ic_camera); else if(user.cameraStatus == NUser.LiveStatus.offline)  holder.btnCamera.setImageResource(R.mipmap.ic_camera_off);else holder.btnCamera.setImageResource(R.mipmap.ic_camera_busy);
            if(user.microphoneStatus == NUser.LiveStatus.online) holder.btnMicrophone.setImageResource(R.mipmap.ic_microphone);else if(user.microphoneStatus == NUser.LiveStatus.offline) holder.btnMicrophone.setImageResource(R.mipmap.ic_microphone_off);else  holder.btnMicrophone.setImageResource(R.mipmap.ic_microphone_busy);
            if(user.isFavorite) holder.btnFavorite.setImageResource(R.mipmap.ic_favorite_full);else holder.btnFavorite.setImageResource(R.mipmap.ic_favorite);
            if(user.isLike) holder.btnLike.setImageResource(R.mipmap.ic_like_full);else  holder.btnLike.setImageResource(R.mipmap.ic_like);

            holder.btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A like is sent only when the user is not already liked, so tapping a liked
                    // row does nothing.
                    if(!user.isLike)
                        onLikeCallBack.Invoke(position);
                }
            });

            holder.btnMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing when messaging is not open for this user.
                    if(!user.isMessageOpen)
                        return;

                    // The chat screen gets a session built from the user's id, name and photo,
                    // passed as a Serializable under "message_session".
                    NMessageSession session = new NMessageSession();
                    session.userID =  user.id;
                    session.userName = user.name;
                    session.photoUrl = user.photoUrl;

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("message_session", session);
                    BaseActivity.instance.startActivity(NMessageActivity.class, bundle);
                }
            });

            holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fires on every tap whatever isFavorite is; the receiver decides what the tap
                    // does.
                    onFavoriteCallBack.Invoke(position);
                }
            });

            holder.btnGift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickToGift.Invoke(user.id);
                }
            });

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickUserProfile.Invoke(user.id);
                }
            });

            holder.btnCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Camera taps place a "video" call and microphone taps a "voice" call,
                    // whatever the shown status icon is.
                    BaseActivity.instance.callToUser(user, "video");
                }
            });
            holder.btnMicrophone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.instance.callToUser(user, "voice");
                }
            });

            // The live indicator is refreshed on every bind so recycled rows show the current
            // user's status.
            holder.liveLayout.setLiveStatus(user.liveStatus);

            // Errors from Glide are logged through AppUtil.printError and do not stop the row from
            // being returned.
            try {
                Glide.with(BaseActivity.instance).load(user.photoUrl).into(holder.imgProfile);
            }
            catch (Exception e){
                AppUtil.printError(e);
            }
        }

        return convertView;
    }


    /**
     * Cached in the row's tag; fields are filled once when the row is first inflated.
     */
    static class UserHolder{
        public RelativeLayout root;
        public ImageView imgProfile;
        public TextView txtName, txtAge, txtLocation;
        public ImageButton btnGift, btnFavorite, btnLike, btnMessage, btnMicrophone, btnCamera;
        public LinearLayout layoutLocation;
        public NLiveLayout liveLayout;
    }
}
