/*
 * Lists coin packages with a coin icon chosen by position, the coin count, the price with its
 * currency and an optional discount badge, passing the tapped package to an optional listener.
 * Rows are inflated from a caller-supplied layout. Each bind resets the visibility and layout
 * rules it changes, so a reused holder starts from the same state.
 */
package go.dev.newui.adapters;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import go.dev.matchandtalk.R;
import go.dev.newui.models.ItemPack;

import java.text.DecimalFormat;
import java.util.List;

public class NPackageSingleNewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    List<ItemPack> itemPacks;
    int resource;
    /**
     * May be null; taps are then ignored.
     */
    OnClickListener onClickListener;
    public interface OnClickListener{
        void onClick(ItemPack pack);
    }

    public NPackageSingleNewAdapter(List<ItemPack> itemPacks, int resource, OnClickListener onClickListener)
    {
        this.resource = resource;
        this.itemPacks = itemPacks;
        this.onClickListener = onClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout productHolder;
        ImageView productImage;
        TextView coinNormalValue, coinValue, productPrice, discountValue;
        RelativeLayout discountContainer;

        public ViewHolder(View itemView)
        {
            super(itemView);

            this.productHolder = itemView.findViewById(R.id.productHolder);
            this.productImage = itemView.findViewById(R.id.productImage);
            this.coinNormalValue = itemView.findViewById(R.id.coinNormalValue);
            this.coinValue = itemView.findViewById(R.id.coinValue);
            this.productPrice = itemView.findViewById(R.id.productPrice);
            this.discountValue = itemView.findViewById(R.id.discountValue);
            this.discountContainer = itemView.findViewById(R.id.discountContainer);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int position)
    {
        ViewHolder holder = (ViewHolder) holder1;
        final ItemPack pack = itemPacks.get(position);

        // Positions 1 to 4 get icons 2 to 5; position 0 and any position past 4 keep the first
        // icon, so position 7 shows icon_coin_1.
        int resId = R.drawable.icon_coin_1;
        if(position == 1)
            resId = R.drawable.icon_coin_2;
        else if(position == 2)
            resId = R.drawable.icon_coin_3;
        else if(position == 3)
            resId = R.drawable.icon_coin_4;
        else if(position == 4)
            resId = R.drawable.icon_coin_5;

        // The crossed-out normal count starts hidden on every bind and shows only when the pack
        // has a bonus. The strike flag is OR-ed in, so setting it again changes nothing.
        holder.coinNormalValue.setVisibility(View.GONE);
        holder.coinNormalValue.setPaintFlags(holder.coinNormalValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // The coin count's rules are cleared and rebuilt from top alignment on each bind. With a
        // bonus it is also aligned to the bottom, so it stretches to the parent's full height.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.coinValue.getLayoutParams();
        lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        if(pack.getBonusRatio() > 0){
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            holder.coinNormalValue.setVisibility(View.VISIBLE);
        }

        holder.productImage.setImageResource(resId);
        holder.coinNormalValue.setText("" + pack.getCoinsnormal());
        holder.coinValue.setText("" + pack.getCoinswithbonus());
        // The price is the currency string followed by the value with two decimals, so 4.5 becomes
        // 4.50.
        holder.productPrice.setText(pack.getCurrency() + new DecimalFormat("##.00").format(pack.getPriceValue()));
        // The badge follows isDiscount(), not the bonus ratio, while its text is the bonus ratio
        // with a leading percent sign.
        holder.discountContainer.setVisibility(pack.isDiscount() ? View.VISIBLE : View.GONE);
        holder.discountValue.setText("%" + pack.getBonusRatio());

        holder.productHolder.setOnClickListener(v->
        {
            if(onClickListener != null){
                onClickListener.onClick(pack);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemPacks.size();
    }
}
