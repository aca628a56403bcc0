/*
 * Lists coin packages from a caller-supplied list, inflating each row from a layout resource the
 * caller chooses and passing the tapped package to an optional click listener. Each bind shows the
 * normal and bonus coin counts, the price and the bonus rate, hiding the bonus parts when the rate
 * is zero. The first package is styled apart from the rest.
 */
package go.dev.newui.adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.models.ItemPack;

import java.util.List;

public class NPackageSingleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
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

    public NPackageSingleAdapter(List<ItemPack> itemPacks, int resource, OnClickListener onClickListener)
    {
        this.resource = resource;
        this.itemPacks = itemPacks;
        this.onClickListener = onClickListener;
    }

    /**
     * Strike-through on the normal coin count is set once here, so it stays on for every package
     * the holder shows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        CardView cardView;
        TextView txtNormalCoin, txtBonusCoin, txtPrice, txtBonusRate, btnBuy;
        LinearLayout layoutBorder, layoutBonus;

        public ViewHolder(View itemView)
        {
            super(itemView);

            this.cardView = itemView.findViewById(R.id.card_view);
            this.txtNormalCoin = itemView.findViewById(R.id.txt_normal_coins);
            this.txtBonusCoin = itemView.findViewById(R.id.txt_bonus_coins);
            this.txtPrice = itemView.findViewById(R.id.txt_price);
            this.txtBonusRate = itemView.findViewById(R.id.txt_bonus_rate);
            this.layoutBorder = itemView.findViewById(R.id.layout_border);
            this.layoutBonus = itemView.findViewById(R.id.layout_bonus);
            this.btnBuy = itemView.findViewById(R.id.btn_buy);
            this.txtNormalCoin.setPaintFlags(this.txtNormalCoin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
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

        holder.txtNormalCoin.setText(pack.getCoinsnormal() + " " + BaseActivity.instance.getString(R.string.coins));
        holder.txtBonusCoin.setText(pack.getCoinswithbonus() + " " + BaseActivity.instance.getString(R.string.coins));
        holder.txtPrice.setText(pack.getPrice() + "");
        // With a bonus ratio of 0 the crossed-out count goes INVISIBLE and keeps its space, while
        // the bonus block goes GONE and frees its space.
        holder.txtNormalCoin.setVisibility(pack.getBonusRatio() == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.layoutBonus.setVisibility(pack.getBonusRatio() == 0 ? View.GONE : View.VISIBLE);
        // The rate is shown with a leading percent sign, so 20 reads %20.
        holder.txtBonusRate.setText("%" + pack.getBonusRatio());

        LinearLayout.LayoutParams borderParams = (LinearLayout.LayoutParams)holder.layoutBorder.getLayoutParams();

        // The first package gets a 15 px inset on all sides, since setMargins takes pixels, plus
        // the filled button with white text. Every other row resets to no margin and the
        // single-style button with green text, because holders are reused.
        if (position == 0)
        {
            borderParams.setMargins(15, 15, 15, 15);
            holder.btnBuy.setBackgroundResource(R.drawable.rounded_purchase_button);
            holder.btnBuy.setTextColor(Color.parseColor("#FFFFFF"));
        }
        else
        {
            borderParams.setMargins(0, 0, 0, 0);
            holder.btnBuy.setBackgroundResource(R.drawable.rounded_purchase_single_button);
            holder.btnBuy.setTextColor(Color.parseColor("#77d601"));
        }
        holder.layoutBorder.setLayoutParams(borderParams);

        holder.cardView.setOnClickListener(v->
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
