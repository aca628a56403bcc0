/*
 * Shows profile photos in a RecyclerView as square tiles sized to a quarter of the list's measured
 * width, loads each with Glide and reports taps by position to an AdapterView.OnItemClickListener.
 * onAttachedToRecyclerView stores the host list, which onBindViewHolder reads for its width, so
 * binding relies on the adapter being attached first.
 */
package go.dev.newui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.models.NPhoto;

import java.util.List;

public class ProfileUpdateAlbumAdapter extends RecyclerView.Adapter<ProfileUpdateAlbumAdapter.PhotoListHolder>  {
    RecyclerView recyclerView;
    List<NPhoto> photoList;
    AdapterView.OnItemClickListener clickListener;

    public ProfileUpdateAlbumAdapter(List<NPhoto> photoList, AdapterView.OnItemClickListener clickListener) {
        this.photoList = photoList;
        this.clickListener = clickListener;
    }

    @Override
    public PhotoListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root drops the root layout params from the row XML, which is why
        // the tile size is set in code when binding.
        return new PhotoListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_update_profile_photo,null));
    }

    @Override
    public void onBindViewHolder(PhotoListHolder holder, int position) {

        NPhoto photo = photoList.get(position);

        // For example, a list 1080 px wide gives 270 px tiles, so four fit per row before padding.
        int size = (int) (recyclerView.getMeasuredWidth()/4.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,size);
        holder.imgPhoto.setLayoutParams(params);

        if(position + 1 != 0) {
            holder.imgPhoto.setPadding(0,0,10,10);
        }
        // Glide is tied to the static BaseActivity.instance rather than to the row's own context.
        Glide.with(BaseActivity.instance).load(photo.url).into(holder.imgPhoto);
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent, view and id arguments are always null, null and 0; only the position
                // carries meaning for the listener.
                clickListener.onItemClick(null, null, position, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that binding can size tiles from the list's width.
        this.recyclerView = recyclerView;
    }

    public class PhotoListHolder extends RecyclerView.ViewHolder {
        public ImageView imgPhoto;

        public PhotoListHolder(View itemView) {
            super(itemView);
            imgPhoto = itemView.findViewById(R.id.imgProfile);
        }
    }
}
