/*
 * Builds purchase tiles for a list view based on ArrayAdapter: each getView inflates a row from
 * the given layout, sets the image height to imageHeight and sends the tapped pack's id to the
 * callback. imageHeight is 0 until setImageHeight is called, and the new value applies only to
 * rows created after that.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import go.dev.matchandtalk.R;
import go.dev.newui.models.ItemPack;

import alsarex.callback.CallBackWithArgument;

import java.util.List;

public class PurchaseListAdapterEski extends ArrayAdapter<ItemPack> {

    int resource;
    int parentHeight;
    CallBackWithArgument<String> callBackWithArgument;
    private int imageHeight;

    public PurchaseListAdapterEski(Context context, int resource, List<ItemPack> objects, int parentHeight, CallBackWithArgument<String> callBackWithArgument) {
        super(context, resource, objects);
        this.resource = resource;
        this.parentHeight = parentHeight;
        this.callBackWithArgument = callBackWithArgument;
        imageHeight = 0;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The passed convertView is overwritten with a new inflation, so recycled rows are never
        // reused.
        convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resource, parent, false);
        ImageView imgItem = convertView.findViewById(R.id.imgItem);
        // Requires the image to sit directly inside a LinearLayout in the row layout, or the cast
        // throws.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imgItem.getLayoutParams();
        layoutParams.height = imageHeight;
        imgItem.setLayoutParams(layoutParams);

        ItemPack item = getItem(position);

        Glide.with(getContext()).load("").into(imgItem);

        imgItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is fetched from the adapter again when tapped, so the id reflects the
                // list contents at that moment.
                callBackWithArgument.Invoke(getItem(position).getId());
            }
        });
        return convertView;
    }


    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
