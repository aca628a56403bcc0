/*
 * Binds a list of ItemPack coin packages into cards inflated from package_product_item_2, one card
 * per entry, and highlights the card at selectedPosition. onBindViewHolder reads the pack and the
 * shared selectedPosition to choose margins, scale and background, then fills the coin, price,
 * period and discount texts. A tap on an unselected card stores its position in selectedPosition
 * and hands the pack to the OnClickListener. The context comes from the constructor or, failing
 * that, from the parent in onCreateViewHolder, so it is set before the first bind.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import go.dev.matchandtalk.R;
import go.dev.newui.models.ItemPack;
import go.dev.newui.utility.AppUtil;

import java.text.DecimalFormat;
import java.util.List;

public class CustomPagerNewAdapter extends RecyclerView.Adapter<CustomPagerNewAdapter.MyViewHolder> {


    RecyclerView.OnScrollListener onScrollListener;

    /**
     * Looks up each view of one card by id once, so binding does not search the view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView tv_package_title, monthly, tv_package_period, tv_package_discount, tv_package_total;

        public LinearLayout packageContainer, footer, footerContainer;
        public LinearLayout discountContainer, topText;
        public RelativeLayout root;

        public ConstraintLayout backgroundContainer;

        public MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            packageContainer = view.findViewById(R.id.packageContainer);
            footer = view.findViewById(R.id.footer);
            footerContainer = view.findViewById(R.id.footerContainer);
            root = view.findViewById(R.id.root);
            backgroundContainer = view.findViewById(R.id.backgroundContainer);
            discountContainer = view.findViewById(R.id.discountContainer);

            tv_package_discount = view.findViewById(R.id.tv_package_discount);
            tv_package_title = view.findViewById(R.id.tv_package_title);
            tv_package_period = view.findViewById(R.id.tv_package_period);
            monthly = view.findViewById(R.id.monthly);
            tv_package_total = view.findViewById(R.id.tv_package_total);
        }
    }

    public interface OnClickListener {
        void onClick(ItemPack item);
    }

    /**
     * Starts at 1, so with a single pack (position 0) no card is highlighted until it is tapped;
     * taps write it and every bind reads it.
     */
    public int selectedPosition = 1;

    private int deviceWidth = 0, itemWidth = 0, widthDiff = 0;

    private Context context;

    private OnClickListener listener;

    private List<ItemPack> itemPack;

    public CustomPagerNewAdapter(Context context, List<ItemPack> itemPack) {
        this.itemPack = itemPack;
        this.context = context;
    }

    /**
     * Splits the default display's pixel width evenly between the packs; pagerMargin is not read.
     * Integer division happens before Math.round, so 1080 px over 7 packs gives itemWidth 154 and
     * widthDiff 1080 - 1078 = 2.
     */
    public CustomPagerNewAdapter(Context context, List<ItemPack> itemPack, float pagerMargin, OnClickListener listener) {
        this.itemPack = itemPack;
        this.context = context;
        this.listener = listener;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        deviceWidth = displaymetrics.widthPixels;

        // getItemCount is 0 for a null or empty list, which would divide by zero; itemWidth then
        // stays 0 and widthDiff becomes the full width.
        if (getItemCount() > 0) {
            itemWidth = Math.round(deviceWidth / getItemCount());
        }

        widthDiff = deviceWidth - (itemWidth * getItemCount());
    }


    /**
     * Leaves listener unset, and the context is the list's. Without a listener, taps on a card do
     * nothing.
     */
    public CustomPagerNewAdapter(List<ItemPack> itemPack) {
        this.itemPack = itemPack;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.package_product_item_2, parent, false);
        // An adapter built without a context takes the RecyclerView's here, so the resource
        // lookups in onBindViewHolder have one.
        if (context == null) context = parent.getContext();

        return new MyViewHolder(itemView);
    }

    /**
     * A recycled holder keeps what its previous bind set, so scale, margins, background,
     * visibility and texts are all set again for this pack. The selected card gets zero vertical
     * margins and full scale; every other card gets 25 dp margins, 0.9 scale and the passive
     * background.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final ItemPack item = itemPack.get(position);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.root.getLayoutParams();

        holder.packageContainer.setScaleX(1f);
        holder.packageContainer.setScaleY(1f);
        holder.footerContainer.setScaleX(1f);
        holder.footerContainer.setScaleY(1f);

        float normalSize = (float) 0.9;
        Drawable dr = context.getResources().getDrawable(R.drawable.rounded_package_active_bg);
        if (item.isSubPack()) {
        }
        if (position == selectedPosition) {

            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            holder.footer.setBackground(null);


        } else {

            // unselected items are shrunk and pushed down
            layoutParams.topMargin = Math.round(convertDpToPixel(25, context));
            layoutParams.bottomMargin = Math.round(convertDpToPixel(25, context));
            dr = context.getResources().getDrawable(R.drawable.rounded_package_passive_bg);

            holder.packageContainer.setScaleX(normalSize);
            holder.packageContainer.setScaleY(normalSize);
            holder.footerContainer.setScaleX(normalSize);
            holder.footerContainer.setScaleY(normalSize);
            holder.footer.setBackground(null);
        }

        //set discount view margins
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.discountContainer.getLayoutParams();
        // The discount badge gets this 10 dp top margin whether or not its card is selected.
        int margin10dp = AppUtil.dp2px(10);
        int topMargin = selectedPosition == position ? margin10dp : 0;
        lp.topMargin = margin10dp;
        holder.discountContainer.setLayoutParams(lp);
        holder.backgroundContainer.setBackground(dr);

        holder.root.setLayoutParams(layoutParams);

        // The lambda keeps this bind's position. The new selection is stored before the listener
        // runs; other cards are restyled only when they are bound again.
        holder.root.setOnClickListener((v) -> {
            if (listener != null && position != selectedPosition) {
                selectedPosition = position;
                listener.onClick(item);
            }
        });

        holder.tv_package_total.setText(item.getPrice());
        // A pack of 500 coins shows "500" over the coins label, or "+500" over the gift label when
        // it is a sub pack.
        if (!item.isSubPack()) {
            holder.tv_package_title.setText(item.getCoins() + "\n" + context.getString(R.string.coins));
        } else {
            holder.tv_package_title.setText("+" + item.getCoins() + "\n" + context.getString(R.string.product_list_coins_gift));
        }

        // Resets all three colors, so the lighter color the one-month branch puts on monthly does
        // not carry over to a recycled holder.
        int textColor = context.getResources().getColor(R.color.packitembgblack);
        holder.tv_package_period.setTextColor(textColor);
        holder.monthly.setTextColor(textColor);
        holder.tv_package_total.setTextColor(textColor);


        String perMonthly = "";
        Drawable dwl = null;
        // A reused holder may still hide these for its earlier pack.
        holder.image.setVisibility(View.VISIBLE);
        holder.tv_package_period.setVisibility(View.VISIBLE);

        // "##.##" shows at most two decimals and drops trailing zeros, so a yearly price value of
        // 60 gives 60 / 12 = 5, shown as "5".
        if (item.getPeriod() == ItemPack.Period.ONE_YEARLY) {
            dwl = context.getResources().getDrawable(R.drawable.coins_new_12m);
            holder.image.setImageDrawable(dwl);
            holder.tv_package_period.setText("1 " + context.getString(R.string.product_list_year));
            perMonthly = item.getCurrency() + " " + (new DecimalFormat("##.##").
                    format(item.getPriceValue() / 12)) + " / " + context.getString(R.string.product_list_month);
            holder.monthly.setVisibility(View.VISIBLE);
        } else if (item.getPeriod() == ItemPack.Period.SIX_MONTHLY) {
            dwl = context.getResources().getDrawable(R.drawable.coins_new_6m);
            holder.image.setImageDrawable(dwl);
            holder.tv_package_period.setText("6 " + context.getString(R.string.product_list_months));
            perMonthly = item.getCurrency() + " " + (new DecimalFormat("##.##").
                    format(item.getPriceValue() / 6)) + " / " + context.getString(R.string.product_list_month);
            holder.monthly.setVisibility(View.VISIBLE);
        } else if (item.getPeriod() == ItemPack.Period.ONE_MONTHLY) {
            dwl = context.getResources().getDrawable(R.drawable.coins_new_1m);
            holder.image.setImageDrawable(dwl);
            holder.tv_package_period.setText(R.string.product_list_month);
            holder.monthly.setText(" ");
            holder.monthly.setTextColor(context.getResources().getColor(R.color.packitembg));
        } else {
            holder.image.setVisibility(View.GONE);
            holder.tv_package_period.setText("");
        }

        // Runs after the period branches, so for packs that are not sub packs it overrides the
        // VISIBLE those branches set.
        if (!item.isSubPack()) {
            holder.tv_package_period.setVisibility(View.GONE);
            holder.monthly.setVisibility(View.GONE);
        }
        // A ratio of 20 shows "%20" over the lowercased discount label.
        if (item.isDiscount()) {
            holder.discountContainer.setVisibility(View.VISIBLE);
            holder.tv_package_discount.setText("%" + item.getDiscountRatio() + "\n" +
                    context.getString(R.string.product_list_discount).toLowerCase());
        } else {
            holder.discountContainer.setVisibility(View.GONE);
        }

        holder.monthly.setText(perMonthly);

    }


    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT): 25 dp on a 480 dpi screen gives 75 px.
     * convertPixelsToDp divides by the same factor.
     */
    public float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public float convertPixelsToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    public int getItemCount() {
        return itemPack != null ? itemPack.size() : 0;
    }

    /**
     * The diff is computed against the current list before it is cleared, so DiffUtil still sees
     * the old entries. The adapter then keeps items itself, not a copy. hasMoreData is unboxed, so
     * it must not be null.
     */
    public void updateitemPackItems(final List<ItemPack> items, Boolean hasMoreData) {

        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new PackageListDiffCallback(this.itemPack, items)
        );

        if (!hasMoreData) {
            itemPack.clear();
        }

        itemPack = items;
        diffResult.dispatchUpdatesTo(this);
    }

}
