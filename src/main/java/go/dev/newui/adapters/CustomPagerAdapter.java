/*
 * Pages through a list of ItemPack purchase offers, inflating one card per position. Each card
 * shows the price, coin count, period, an optional discount badge and, for six- and twelve-month
 * periods, a per-month price. The card's buy button hands that card's pack to the OnClickListener.
 * When multiple is not 1, the card's text sizes, several margins and the badge size are scaled by
 * it.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import go.dev.matchandtalk.R;
import go.dev.newui.models.ItemPack;

import java.text.DecimalFormat;
import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {


    public interface OnClickListener {
        public void onClick(ItemPack itemPack);
    }


    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private OnClickListener listener;
    /**
     * Scale factor for text sizes and some dimensions; a value of exactly 1 skips all scaling and
     * keeps the layout's own values.
     */
    private float multiple;
    /**
     * Held by reference, so changes to the caller's list appear after notifyDataSetChanged.
     */
    private List<ItemPack> itemPack ;


    public CustomPagerAdapter(Context context, List<ItemPack> itemPack,float multiple,OnClickListener listener) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.multiple = multiple;
        this.itemPack = itemPack;
        this.listener = listener;

    }

    @Override
    public int getCount() {
        return itemPack.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the view itself, so comparing it to the view
        // is enough.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.item_viewpager, container, false);

        ItemPack pack = itemPack.get(position);
        ((TextView)itemView.findViewById(R.id.tv_package_total)).setText(pack.getPrice());

        ((TextView) itemView.findViewById(R.id.tv_package_title)).setText("+" + pack.getCoins() + "\n" + mContext.getString(R.string.coins_gift));
        // Stays empty for monthly or unknown periods, which leaves textView5 blank below.
        String perMonthPrice = "";
        if (pack.getPeriod() == ItemPack.Period.ONE_YEARLY) {
            ((TextView)itemView.findViewById(R.id.tv_package_period)).setText(R.string.one_yearly);
            // The per-month price is the total over 12, with at most two decimals and no trailing
            // zeros; e.g. 59.99 gives 4.9991…, which is shown as "5" followed by " / " and the
            // month string.
            perMonthPrice = new DecimalFormat("##.##").format(pack.getPriceValue() / 12.0) + " / " + mContext.getString(R.string.month);
            itemView.findViewById(R.id.textView5).setVisibility(View.VISIBLE);

        }
        else if (pack.getPeriod() == ItemPack.Period.SIX_MONTHLY){
            ((TextView)itemView.findViewById(R.id.tv_package_period)).setText(R.string.six_monthly);
            // Same as the yearly case but divided by 6; e.g. a price value of 30 gives "5 / "
            // followed by the month string.
            perMonthPrice = new DecimalFormat("##.##").format(pack.getPriceValue() / 6.0) + " / " + mContext.getString(R.string.month);
            itemView.findViewById(R.id.textView5).setVisibility(View.VISIBLE);

        }
        else if (pack.getPeriod() == ItemPack.Period.ONE_MONTHLY){
            ((TextView)itemView.findViewById(R.id.tv_package_period)).setText(R.string.one_monthly);
            // Monthly packs have no per-month line, so the view is hidden, not just left empty.
            itemView.findViewById(R.id.textView5).setVisibility(View.GONE);

        }
        else
            ((TextView)itemView.findViewById(R.id.tv_package_period)).setText("");

        // The discount is shown as "%" before the ratio, e.g. ratio 20 gives "%20"; without a
        // discount only the badge image is hidden, and tv_package_discount keeps its layout text.
        if (pack.isDiscount()){
            itemView.findViewById(R.id.imageView3).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.tv_package_discount)).setText("%" + pack.getDiscountRatio());
        }
        else
            itemView.findViewById(R.id.imageView3).setVisibility(View.GONE);

        ((TextView)itemView.findViewById(R.id.textView5)).setText(perMonthPrice);

        // The lambda captures this position's pack, so each card reports its own offer; a null
        // listener makes the button do nothing.
        itemView.findViewById(R.id.btn_buy).setOnClickListener(v -> {
            if (listener != null) listener.onClick(pack);
        });

        // Base sizes are multiplied by the factor; e.g. multiple 1.5 sets the title to 30 in
        // setTextSize's default scaled-pixel unit.
        if(multiple != 1){
            ((TextView)itemView.findViewById(R.id.tv_package_title)).setTextSize(20 * multiple);
            ((TextView) itemView.findViewById(R.id.tv_package_discount)).setTextSize(16 * multiple);
            ((TextView) itemView.findViewById(R.id.tv_package_period)).setTextSize(20 * multiple);
            ((TextView) itemView.findViewById(R.id.textView5)).setTextSize(14 * multiple);
            ((TextView) itemView.findViewById(R.id.tv_package_total)).setTextSize(20 * multiple);
            ((TextView) itemView.findViewById(R.id.tv_text_1)).setTextSize(16 * multiple);
            ((TextView) itemView.findViewById(R.id.tv_text_2)).setTextSize(16 * multiple);
            ((TextView) itemView.findViewById(R.id.tv_text_3)).setTextSize(16 * multiple);

            // The badge's width and height are scaled in place. The casts require imageView3,
            // tv_package_period, tv_package_title, textView5 and layout1 to sit in a
            // ConstraintLayout, and tv_text_2 and tv_text_3 in a LinearLayout, or a
            // ClassCastException is thrown.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) itemView.findViewById(R.id.imageView3).getLayoutParams();
            params.width *= multiple;
            params.height *= multiple;
            itemView.findViewById(R.id.imageView3).setLayoutParams(params);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) itemView.findViewById(R.id.tv_text_2).getLayoutParams();
            params2.setMargins(0, 0, 0, (int) (0 * multiple));
            itemView.findViewById(R.id.tv_text_2).setLayoutParams(params2);

            LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams) itemView.findViewById(R.id.tv_text_3).getLayoutParams();
            params5.setMargins(0, 0, 0, (int) (0 * multiple));
            itemView.findViewById(R.id.tv_text_3).setLayoutParams(params5);

            ConstraintLayout.LayoutParams params4 = (ConstraintLayout.LayoutParams) itemView.findViewById(R.id.tv_package_period).getLayoutParams();
            params4.setMargins(0, 0, 0, (int) (5 * multiple));
            itemView.findViewById(R.id.tv_package_period).setLayoutParams(params4);

            ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) itemView.findViewById(R.id.tv_package_title).getLayoutParams();
            // The top margin stays a fixed 20 pixels, while the bottom is half of the scaled 10;
            // e.g. multiple 1.5 gives 7.5, cut to 7 by the int cast.
            params3.setMargins(0, 20, 0, (int) (10 * multiple / 2.0));
            itemView.findViewById(R.id.tv_package_title).setLayoutParams(params3);

            ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) itemView.findViewById(R.id.textView5).getLayoutParams();
            params1.setMargins(0, 0, 0, (int) (0 * multiple));
            itemView.findViewById(R.id.textView5).setLayoutParams(params1);

            ConstraintLayout.LayoutParams params6 = (ConstraintLayout.LayoutParams) itemView.findViewById(R.id.layout1).getLayoutParams();
            // Only the top margin is scaled; e.g. multiple 1.5 gives 36 pixels.
            params6.setMargins(0, (int) (24 * multiple), 0, 0);
            itemView.findViewById(R.id.layout1).setLayoutParams(params6);

        }

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so it can be removed from the
        // container directly.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as gone when notifyDataSetChanged is called, so each visible card is
        // destroyed and inflated again from the current list.
        return POSITION_NONE;
    }
}
