/*
 * Lists ItemPack purchase items in a RecyclerView as image tiles inflated from a layout the caller
 * supplies, and passes the tapped pack's id to a callback. Whether the user has a subscription is
 * read once from NUserData when the adapter is built. That flag fixes each image's height to
 * imageHeight, or else its width to a third of width. Both sizes start at 0 until setImageHeight
 * or setWidth is called, so they must be set before rows bind.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import go.dev.matchandtalk.R;
import go.dev.newui.models.ItemPack;
import go.dev.newui.objects.NUserData;

import alsarex.callback.CallBackWithArgument;

import java.util.List;

public class PurchaseListAdapter extends RecyclerView.Adapter<PurchaseListAdapter.MyViewHolder> {

    Context context;
    int resource;
    private List<ItemPack> objects;
    CallBackWithArgument<String> callBackWithArgument;
    private int width;
    private int imageHeight;
    private final boolean isSubscription;

    public PurchaseListAdapter(Context context, int resource, List<ItemPack> list, CallBackWithArgument<String> webServiceCallBack) {
        this.context = context;
        this.objects = list;
        this.resource = resource;
        this.callBackWithArgument = webServiceCallBack;
        imageHeight = 0;
        // Read only once, so a change in subscription state is not seen by this adapter instance.
        isSubscription = NUserData.getInstance().getFinance().isSubscription();
    }

    @NonNull
    @Override
    public PurchaseListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PurchaseListAdapter.MyViewHolder holder, int position) {

        int tempWidth = width;
        int tempImageHeight = imageHeight;


        if(isSubscription){
            // The cast needs the image's parent in the row layout to be a LinearLayout; any other
            // parent throws ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imgItem.getLayoutParams();
            layoutParams.height = tempImageHeight;
            holder.imgItem.setLayoutParams(layoutParams);
        }
        else{
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imgItem.getLayoutParams();
            // For example, width 900 gives a 300 px image; if setWidth was never called the width
            // is 0.
            layoutParams.width = tempWidth/3;
            holder.imgItem.setLayoutParams(layoutParams);
        }


        ItemPack item = objects.get(position);


        Glide.with(context).load("").into(holder.imgItem);

        holder.imgItem.setOnClickListener(v -> {

            // The id is looked up from the list at tap time using the position captured when the
            // row was bound.
            callBackWithArgument.Invoke(objects.get(position).getId());

        });
    }

    /**
     * Only stores the value; rows already bound keep their old size until they are bound again.
     */
    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * Same as setImageHeight: existing rows are not rebound by this call.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
       ImageView imgItem;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            imgItem = itemView.findViewById(R.id.imgItem);
        }
    }
}
