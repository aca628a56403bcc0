/*
 * Binds ItemPack coin packages into cards from package_product_item_new_2. Each card holds four
 * prebuilt variants, and exactly one is made visible per bind. onBindViewHolder picks the variant
 * from the pack's discount flag and the shared selectedPosition, writes the same coin, period,
 * price and per-month texts into every copy, and wires a tap that stores the position and passes
 * the pack to the OnClickListener. Binding also updates firstSelection, which getFirstSelection
 * returns. The context comes from the constructor or from the parent in onCreateViewHolder, and
 * updateitemPackItems swaps the list and dispatches DiffUtil changes.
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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import go.dev.matchandtalk.R;
import go.dev.newui.models.ItemPack;

import java.text.DecimalFormat;
import java.util.List;

public class CustomPagerNewNewAdapter extends RecyclerView.Adapter<CustomPagerNewNewAdapter.MyViewHolder> {


    RecyclerView.OnScrollListener onScrollListener;

    /**
     * Looks up every view of the card once by id. Each bind fills the numbered copies with the
     * same pack data; only copies 2 and 3 have discount and total texts.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView coinImage, coinImage2, coinImage3, coinImage4;
        public TextView tv_package_title, tv_package_title2, tv_package_title3, tv_package_title4, tv_package_monthly, tv_package_monthly2,
                tv_package_monthly3, tv_package_monthly4, tv_package_period, tv_package_period2, tv_package_period3, tv_package_period4,
                tv_package_discount2, tv_package_discount3, tv_package_total2,
                tv_package_total3;

        public LinearLayout root, unselectedNormal, selectedNormal, unselectedDiscounted, selectedDiscounted, backgroundContainer,
        coinContainer, coinContainer2, coinContainer3, coinContainer4, packageContainer, packageContainer2, packageContainer3,
        packageContainer4, discountContainer2, discountContainer3, backgroundContainer2, backgroundContainer3, backgroundContainer4;
        public ConstraintLayout topContainer, topContainer2, topContainer3, topContainer4;

        public MyViewHolder(View view) {
            super(view);

            root = view.findViewById(R.id.root);
            unselectedNormal = view.findViewById(R.id.unselectedNormal);
            selectedNormal = view.findViewById(R.id.selectedNormal);
            unselectedDiscounted = view.findViewById(R.id.unselectedDiscounted);
            selectedDiscounted = view.findViewById(R.id.selectedDiscounted);
            backgroundContainer = view.findViewById(R.id.backgroundContainer);
            packageContainer = view.findViewById(R.id.packageContainer);
            coinContainer = view.findViewById(R.id.coinContainer);
            backgroundContainer2 = view.findViewById(R.id.backgroundContainer2);
            packageContainer2 = view.findViewById(R.id.packageContainer2);
            discountContainer2 = view.findViewById(R.id.discountContainer2);
            coinContainer2 = view.findViewById(R.id.coinContainer2);
            backgroundContainer3 = view.findViewById(R.id.backgroundContainer3);
            packageContainer3 = view.findViewById(R.id.packageContainer3);
            discountContainer3 = view.findViewById(R.id.discountContainer3);
            coinContainer3 = view.findViewById(R.id.coinContainer3);
            backgroundContainer4 = view.findViewById(R.id.backgroundContainer4);
            packageContainer4 = view.findViewById(R.id.packageContainer4);
            coinContainer4 = view.findViewById(R.id.coinContainer4);
            topContainer = view.findViewById(R.id.topContainer);
            topContainer2 = view.findViewById(R.id.topContainer2);
            topContainer3 = view.findViewById(R.id.topContainer3);
            topContainer4 = view.findViewById(R.id.topContainer4);

            tv_package_discount2 = view.findViewById(R.id.tv_package_discount2);
            tv_package_discount3 = view.findViewById(R.id.tv_package_discount3);
            tv_package_title = view.findViewById(R.id.tv_package_title);
            tv_package_title2 = view.findViewById(R.id.tv_package_title2);
            tv_package_title3 = view.findViewById(R.id.tv_package_title3);
            tv_package_title4 = view.findViewById(R.id.tv_package_title4);

            tv_package_period = view.findViewById(R.id.tv_package_period);
            tv_package_period2 = view.findViewById(R.id.tv_package_period2);
            tv_package_period3 = view.findViewById(R.id.tv_package_period3);
            tv_package_period4 = view.findViewById(R.id.tv_package_period4);

            tv_package_monthly = view.findViewById(R.id.tv_package_monthly);
            tv_package_monthly2 = view.findViewById(R.id.tv_package_monthly2);
            tv_package_monthly3 = view.findViewById(R.id.tv_package_monthly3);
            tv_package_monthly4 = view.findViewById(R.id.tv_package_monthly4);

            tv_package_total2 = view.findViewById(R.id.tv_package_total2);
            tv_package_total3 = view.findViewById(R.id.tv_package_total3);

            coinImage = view.findViewById(R.id.coinImage);
            coinImage2 = view.findViewById(R.id.coinImage2);
            coinImage3 = view.findViewById(R.id.coinImage3);
            coinImage4 = view.findViewById(R.id.coinImage4);

        }
    }

    public interface OnClickListener {
        void onClick(ItemPack item);
    }

    /**
     * selectedPosition starts at 1 and is changed by taps. firstDiscount stays 100 in this class,
     * so firstSelection becomes the position of the most recently bound pack whose discount ratio
     * is under 100.
     */
    public int selectedPosition = 1, firstSelection = 1, firstDiscount = 100;

    private int deviceWidth = 0, itemWidth = 0, widthDiff = 0;

    private Context context;

    private OnClickListener listener;

    private List<ItemPack> itemPack;

    public CustomPagerNewNewAdapter(Context context, List<ItemPack> itemPack) {
        this.itemPack = itemPack;
        this.context = context;
    }

    /**
     * Splits the default display's pixel width evenly across the packs, with integer division
     * first. Over 1080 px, 4 packs give itemWidth 270 and widthDiff 0, and 7 packs give 154 and 2.
     * An empty list leaves itemWidth 0. pagerMargin is not read.
     */
    public CustomPagerNewNewAdapter(Context context, List<ItemPack> itemPack, float pagerMargin, OnClickListener listener) {
        this.itemPack = itemPack;
        this.context = context;
        this.listener = listener;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        deviceWidth = displaymetrics.widthPixels;

        if (getItemCount() > 0) {
            itemWidth = Math.round(deviceWidth / getItemCount());
        }

        widthDiff = deviceWidth - (itemWidth * getItemCount());
    }


    /**
     * Leaves listener unset, and the context is the list's. Without a listener, taps on a card do
     * nothing.
     */
    public CustomPagerNewNewAdapter(List<ItemPack> itemPack) {
        this.itemPack = itemPack;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.package_product_item_new_2, parent, false);
        // An adapter built without a context takes the RecyclerView's here, before any bind needs
        // resources.
        if (context == null) context = parent.getContext();

        return new MyViewHolder(itemView);
    }

    /**
     * Only onBindViewHolder changes this value, so it depends on which positions have been bound
     * so far; before any bind it is 1.
     */
    public int getFirstSelection() {
        return firstSelection;
    }

    /**
     * A recycled holder keeps whatever its previous pack set, so every bind rewrites all copies
     * and resets the image and variant visibility.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final ItemPack item = itemPack.get(position);

        // picks which of the four card variants is shown
        int type = 1;
        // Type 2 is a selected discounted pack, 3 an unselected discounted one, 4 a selected plain
        // one, and the default 1 an unselected plain one.
        if (item.isDiscount() && position == selectedPosition) {
            type = 2;
        } else if (item.isDiscount()) {
            type = 3;
        } else if (!item.isDiscount() && position == selectedPosition) {
            type = 4;
        }

        // Runs on every bind in bind order, so scrolling can move firstSelection between
        // positions.
        if (item.getDiscountRatio() < firstDiscount) {
            firstSelection = position;
        }
        // The title always carries a plus sign, whatever the sub pack flag, so 500 coins shows
        // "+500" over the coins label.
        holder.tv_package_title.setText("+" + item.getCoins() + "\n" + context.getString(R.string.coins));
        holder.tv_package_title2.setText("+" + item.getCoins() + "\n" + context.getString(R.string.coins));
        holder.tv_package_title3.setText("+" + item.getCoins() + "\n" + context.getString(R.string.coins));
        holder.tv_package_title4.setText("+" + item.getCoins() + "\n" + context.getString(R.string.coins));


        String perMonthly = "";
        // Defaults to the yearly image, so the yearly branch sets no drawable; three-monthly packs
        // reuse the six-month image.
        Drawable dwl = context.getResources().getDrawable(R.drawable.coins_new_12m);
        String period = "";
        // A reused holder may still hide these for its earlier pack.
        holder.coinImage.setVisibility(View.VISIBLE);
        holder.coinImage2.setVisibility(View.VISIBLE);
        holder.coinImage3.setVisibility(View.VISIBLE);
        holder.coinImage4.setVisibility(View.VISIBLE);

        // The per-month price divides by the period's month count, and one-month packs show the
        // full price. "##.00" always prints two decimals and no leading zero below 1, so 29.97
        // over three months gives "9.99" and 0.5 gives ".50". The currency is prepended with no
        // space.
        if (item.getPeriod() == ItemPack.Period.ONE_YEARLY) {
            period = "1 " + context.getString(R.string.product_list_year);
            perMonthly = item.getCurrency() + (new DecimalFormat("##.00").
                    format(item.getPriceValue() / 12)) + "/" + context.getResources().getString(R.string.month);
        } else if (item.getPeriod() == ItemPack.Period.SIX_MONTHLY) {
            dwl = context.getResources().getDrawable(R.drawable.coins_new_6m);
            period = "6 " + context.getString(R.string.product_list_months);
            perMonthly = item.getCurrency() + (new DecimalFormat("##.00").
                    format(item.getPriceValue() / 6)) + "/" + context.getResources().getString(R.string.month);
        } else if (item.getPeriod() == ItemPack.Period.THREE_MONTHLY) {
            dwl = context.getResources().getDrawable(R.drawable.coins_new_6m);
            period = "3 " + context.getString(R.string.product_list_months);
            perMonthly = item.getCurrency() + (new DecimalFormat("##.00").
                    format(item.getPriceValue() / 3)) + "/" + context.getResources().getString(R.string.month);
        } else if (item.getPeriod() == ItemPack.Period.ONE_MONTHLY) {
            dwl = context.getResources().getDrawable(R.drawable.coins_new_1m);
            period = "1 " + context.getResources().getString(R.string.product_list_month);
            perMonthly = item.getCurrency() + (new DecimalFormat("##.00").
                    format(item.getPriceValue())) + "/" + context.getResources().getString(R.string.month);
        } else {
            holder.coinImage.setVisibility(View.GONE);
            holder.coinImage2.setVisibility(View.GONE);
            holder.coinImage3.setVisibility(View.GONE);
            holder.coinImage4.setVisibility(View.GONE);
        }


        // Every copy is filled whether or not its variant ends up visible.
        holder.coinImage.setImageDrawable(dwl);
        holder.coinImage2.setImageDrawable(dwl);
        holder.coinImage3.setImageDrawable(dwl);
        holder.coinImage4.setImageDrawable(dwl);
        holder.tv_package_period.setText(period);
        holder.tv_package_period2.setText(period);
        holder.tv_package_period3.setText(period);
        holder.tv_package_period4.setText(period);
        holder.tv_package_discount2.setText("%" + item.getDiscountRatio());
        holder.tv_package_discount3.setText("%" + item.getDiscountRatio());
        // The total uses the same "##.00" format, so a value of 59.9 shows "59.90" after the
        // currency.
        holder.tv_package_total2.setText(item.getCurrency() + new DecimalFormat("##.00").format(item.getPriceValue()));
        holder.tv_package_total3.setText(item.getCurrency() + new DecimalFormat("##.00").format(item.getPriceValue()));
        holder.tv_package_monthly.setText(perMonthly);
        holder.tv_package_monthly2.setText(perMonthly);
        holder.tv_package_monthly3.setText(perMonthly);
        holder.tv_package_monthly4.setText(perMonthly);


        // Hides all four variants first, so exactly one is visible after the type check.
        holder.unselectedNormal.setVisibility(View.GONE);
        holder.unselectedDiscounted.setVisibility(View.GONE);
        holder.selectedDiscounted.setVisibility(View.GONE);
        holder.selectedNormal.setVisibility(View.GONE);

        if (type == 1) {
            holder.unselectedNormal.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            holder.selectedDiscounted.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            holder.unselectedDiscounted.setVisibility(View.VISIBLE);
        } else if (type == 4) {
            holder.selectedNormal.setVisibility(View.VISIBLE);
        }

        // The lambda keeps this bind's position. When a listener is set, any tap, including one on
        // the selected card, stores the position before calling the listener. The other cards
        // switch variant only when they are bound again.
        holder.root.setOnClickListener((v) -> {
            if (listener != null) {
                selectedPosition = position;
                listener.onClick(item);
            }
        });

    }


    /**
     * Multiplies by densityDpi / 160 (DENSITY_DEFAULT): 10 dp at 320 dpi is 20 px.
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
        // A null list counts as empty, which also keeps the constructor's width split from
        // dividing by zero.
        return itemPack != null ? itemPack.size() : 0;
    }

    /**
     * The diff is taken against the old list before hasMoreData false clears it. The adapter then
     * holds items itself, not a copy. Passing the current list object with false would empty it
     * before it is stored.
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
