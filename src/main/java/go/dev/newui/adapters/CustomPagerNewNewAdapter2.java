/*
 * Turns a list of ItemPack purchase options into RecyclerView rows built from
 * package_product_item_new. The row at selectedPosition gets the active background, no vertical
 * margins and full text sizes. Every other row gets the passive background, 25dp top and bottom
 * margins, and text sizes divided by 1.25. A row click stores its position in selectedPosition and
 * hands the pack to the OnClickListener; the click handler itself triggers no rebind.
 * updateitemPackItems swaps in a new list and dispatches DiffUtil changes computed against the old
 * one.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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

public class CustomPagerNewNewAdapter2 extends RecyclerView.Adapter<CustomPagerNewNewAdapter2.MyViewHolder> {
    /**
     * Backing list. getItemCount treats null as empty, but onBindViewHolder and
     * updateitemPackItems read it directly.
     */
    private List<ItemPack> itemPack;
    /**
     * Set by the two- and four-argument constructors; with the list-only constructor it stays null
     * until onCreateViewHolder fills it from the parent.
     */
    private Context context;
    private OnClickListener listener;
    private int deviceWidth = 0;
    /**
     * Set only by the four-argument constructor. Integer division truncates before Math.round,
     * e.g. 1080px over 7 packs gives 154, and widthDiff is the 2px left over (1080 - 7 * 154).
     */
    private int itemWidth = 0;
    private int widthDiff = 0;
    /**
     * Row drawn as the chosen pack; starts at the second row and is overwritten by row clicks.
     */
    public int selectedPosition = 1;
    RecyclerView.OnScrollListener onScrollListener;


    /**
     * Sizes in sp for the selected row; other rows divide them by 1.25, so the title becomes 22 /
     * 1.25 = 17.6sp.
     */
    int tv_package_title_textSize = 22;
    int tv_package_period_textSize = 18;
    int tv_package_monthly_textSize = 21;
    int tv_package_total_textSize = 14;

    /**
     * Without a listener, row clicks change nothing, and the width fields stay 0.
     */
    public CustomPagerNewNewAdapter2(Context context,
                                     List<ItemPack> itemPack) {
        this.itemPack = itemPack;
        this.context = context;
    }

    /**
     * Reads the screen width from the default display. itemPack must be assigned before
     * getItemCount is called here, or the count would be 0.
     */
    public CustomPagerNewNewAdapter2(Context context,
                                     List<ItemPack> itemPack,
                                     float scaleValue,
                                     OnClickListener listener) {
        this.itemPack = itemPack;
        this.context = context;
        this.listener = listener;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        deviceWidth = displayMetrics.widthPixels;

        // Guards the division when the list is empty or null; itemWidth then stays 0 and widthDiff
        // equals the full width.
        if (getItemCount() > 0) {
            itemWidth = Math.round(deviceWidth / getItemCount());
        }
        widthDiff = deviceWidth - (itemWidth * getItemCount());
    }

    public interface OnClickListener {
        public void onClick(ItemPack item);
    }

    /**
     * Looks each child view up once per inflated row, so binds only set values.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout root;
        public LinearLayout backgroundContainer;
        public LinearLayout packageContainer;
        public LinearLayout discountContainer;
        public LinearLayout coinContainer;

        public ConstraintLayout topContainer,footerContainer;
        public TextView tv_package_discount,
                tv_package_title,
                tv_package_period,
                tv_package_monthly,
                tv_package_total;

        public ImageView coinImage;

        public MyViewHolder(View view) {
            super(view);

            root = view.findViewById(R.id.root);
            backgroundContainer = view.findViewById(R.id.backgroundContainer);
            packageContainer = view.findViewById(R.id.packageContainer);
            discountContainer = view.findViewById(R.id.discountContainer);
            coinContainer = view.findViewById(R.id.coinContainer);
            topContainer = view.findViewById(R.id.topContainer);
            footerContainer = view.findViewById(R.id.footerContainer);

            tv_package_discount = view.findViewById(R.id.tv_package_discount);
            tv_package_title = view.findViewById(R.id.tv_package_title);

            tv_package_period = view.findViewById(R.id.tv_package_period);
            tv_package_monthly = view.findViewById(R.id.tv_package_monthly);
            tv_package_total = view.findViewById(R.id.tv_package_total);
            coinImage = view.findViewById(R.id.coinImage);

        }
    }

    /**
     * Leaves both context and listener null, so clicks do nothing until a listener exists.
     */
    public CustomPagerNewNewAdapter2(List<ItemPack> itemPack) {
        this.itemPack = itemPack;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.package_product_item_new, parent, false);
        // onBindViewHolder loads resources through context, so it is filled here when the
        // list-only constructor left it null.
        if (context == null) context = parent.getContext();



        return new MyViewHolder(itemView);
    }

    /**
     * Scales packageContainer visually around its pivot on both axes; its layout size and measured
     * space do not change.
     */
    public void resizeViews(MyViewHolder view, float scaleValue) {
        view.packageContainer.setScaleX(scaleValue);
        view.packageContainer.setScaleY(scaleValue);

        view.packageContainer.setScaleX(scaleValue);
        view.packageContainer.setScaleY(scaleValue);

    }

    @Override
    public void onBindViewHolder(MyViewHolder view, int position) {
        final ItemPack data = itemPack.get(position);
        RecyclerView.LayoutParams layoutParams = ((RecyclerView.LayoutParams) view.root.getLayoutParams());

        int packageWidth = AppUtil.dp2px(280);

        Drawable drawable = context.getResources().getDrawable(R.drawable.rounded_package_active_bg);
        // Divisor for text sizes; stays 1.25 for non-selected rows and becomes 1.0 for the
        // selected one.
        float packageScaleTrial = 1.25f;
        if(position == selectedPosition){
            packageScaleTrial = 1.0f;
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
        }else{
            // 25dp becomes pixels through convertDpToPixel, e.g. 25 * 420 / 160 = 65.625, rounded
            // to 66px on a 420dpi screen.
            layoutParams.topMargin = Math.round(convertDpToPixel(25.0f, context));
            layoutParams.bottomMargin = Math.round(convertDpToPixel(25.0f, context));
            drawable = context.getResources().getDrawable(R.drawable.rounded_package_passive_bg);
        }



        ViewGroup.LayoutParams params = view.packageContainer.getLayoutParams();
        int packageHeight = params.height;


        view.backgroundContainer.setBackground(drawable);
        view.root.setLayoutParams(layoutParams);
        // Uses the position captured when this row was bound, and only when a listener is present.
        view.root.setOnClickListener(v -> {
            if (listener != null) {
                selectedPosition = position;
                listener.onClick(data);
            }
        });
        view.tv_package_total.setText(data.getCurrency() + data.getPriceValue());
        // Subscription packs prefix the coin count with "+", plain coin packs do not.
        if (data.isSubPack() == false) {
            view.tv_package_title.setText(data.getCoins() + "\n" + context.getString(R.string.coins));
        } else {
            view.tv_package_title.setText(
                    "+" + data.getCoins() + "\n" + context.getString(R.string.coins));
        }



            // Colours and text sizes below are set on every bind so a recycled holder never keeps
            // another row's look.
            int colorBlack = context.getResources().getColor(R.color.packitembgblack);
            view.tv_package_period.setTextColor(colorBlack);
            view.tv_package_monthly.setTextColor(colorBlack);
            view.tv_package_total.setTextColor(colorBlack);


        System.out.println("view.tv_package_title.getTextSize() = " + view.tv_package_title.getTextSize());
        System.out.println("view.tv_package_title.getTextSize() = " + view.tv_package_title.getTextSize()/packageScaleTrial);
        view.tv_package_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, tv_package_title_textSize/packageScaleTrial);
            view.tv_package_period.setTextSize(TypedValue.COMPLEX_UNIT_SP, tv_package_period_textSize/packageScaleTrial);
            view.tv_package_monthly.setTextSize(TypedValue.COMPLEX_UNIT_SP, tv_package_monthly_textSize/packageScaleTrial);
            view.tv_package_total.setTextSize(TypedValue.COMPLEX_UNIT_SP, tv_package_total_textSize/packageScaleTrial);

        // Stays empty when the period matches none of the branches, which clears the monthly text
        // at the end of the bind.
        String packagePriceString = "";
        // A reused holder may still hide these for its earlier pack.
        view.coinImage.setVisibility(View.VISIBLE);
        view.tv_package_period.setVisibility(View.VISIBLE);
        view.tv_package_monthly.setVisibility(View.VISIBLE);
        view.tv_package_total.setVisibility(View.VISIBLE);

        // Yearly price is shown per month with at most two decimals, e.g. 59.99 / 12 = 4.9992
        // formats as "5".
        if (data.getPeriod() == ItemPack.Period.ONE_YEARLY) {
            view.coinImage.setImageDrawable(context.getResources().getDrawable(R.drawable.coins_new_12m));
            view.tv_package_period.setText("1 " + context.getString(R.string.product_list_year));
            packagePriceString = data.getCurrency() + new DecimalFormat("##.##").format(
                    data.getPriceValue().doubleValue() / 12.0) + "/" + context.getResources()
                    .getString(R.string.product_list_month);
            view.tv_package_monthly.setVisibility(View.VISIBLE);




        } else if (data.getPeriod() == ItemPack.Period.SIX_MONTHLY) {
            // Same per-month split over six months, e.g. 35.94 / 6 formats as "5.99".
            view.coinImage.setImageDrawable(context.getResources().getDrawable(R.drawable.coins_new_6m));
            view.tv_package_period.setText("6 " + context.getString(R.string.product_list_months));
            packagePriceString = data.getCurrency() + new DecimalFormat("##.##").format(
                    data.getPriceValue().doubleValue() / 6.0) + "/" + context.getResources()
                    .getString(R.string.product_list_month);
            view.tv_package_monthly.setVisibility(View.VISIBLE);

        } else if (data.getPeriod() == ItemPack.Period.ONE_MONTHLY) {
            // A monthly pack shows its own price per month, so the total line is hidden.
            view.coinImage.setImageDrawable(context.getResources().getDrawable(R.drawable.coins_new_1m));


            view.tv_package_period.setText("1 " + context.getResources().getString(R.string.product_list_month));
            view.tv_package_monthly.setText(" ");
            view.tv_package_total.setVisibility(View.GONE);

            packagePriceString = data.getCurrency() + new DecimalFormat("##.##").format(data.getPriceValue()) + "/" + context.getResources()
                    .getString(R.string.product_list_month);
        } else {
            // Unknown period: no coin image and a blank period label.
            view.coinImage.setVisibility(View.GONE);
            view.tv_package_period.setText("");

        }

        // Runs after the period branches so it overrides their VISIBLE settings for plain coin
        // packs.
        if(data.isSubPack() == false){
            // Coin packs have no period
            view.tv_package_period.setVisibility(View.GONE);
            view.tv_package_monthly.setVisibility(View.GONE);
        }


        if (data.isDiscount()) {
            view.discountContainer.setVisibility(View.VISIBLE);
            // The ratio follows a percent sign, e.g. ratio 20 shows "%20".
            view.tv_package_discount.setText("%"+data.getDiscountRatio());
        } else {
            view.discountContainer.setVisibility(View.GONE);
        }


        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) view.backgroundContainer.getLayoutParams();
        RelativeLayout.LayoutParams coinContainerParam = (RelativeLayout.LayoutParams) view.coinContainer.getLayoutParams();



        // Without a discount badge the coin area moves down 30dp; it grows to 50dp only for a
        // discounted pack in the selected row.
        coinContainerParam.topMargin = (!data.isDiscount())?AppUtil.dp2px(30):0;
        coinContainerParam.height =  AppUtil.dp2px((data.isDiscount() && position == selectedPosition)?50:40);
        view.coinContainer.setLayoutParams(coinContainerParam);

        // The params object is changed in place, so requestLayout is needed for the new height to
        // apply.
        view.coinImage.getLayoutParams().height =  AppUtil.dp2px((data.isDiscount() && position == selectedPosition)?50:40);
        view.coinImage.requestLayout();
        view.topContainer.setPadding(0,(data.isDiscount())?AppUtil.dp2px(30):AppUtil.dp2px(50),0,0);
        ((RelativeLayout.LayoutParams)view.backgroundContainer.getLayoutParams()).topMargin = AppUtil.dp2px((data.isDiscount() && position == selectedPosition)?25:20);
        view.backgroundContainer.requestLayout();



        // Set last so it replaces the " " written in the monthly branch.
        view.tv_package_monthly.setText(packagePriceString);

    }

    /**
     * Multiplies by densityDpi / 160, e.g. 25dp at 480dpi is 75px.
     */
    public float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi
                / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Inverse of convertDpToPixel, e.g. 75px at 480dpi is 25dp.
     */
    public float convertPixelsToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi
                / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    public int getItemCount() {
        return itemPack != null ? itemPack.size() : 0;
    }

    /**
     * addToTop is unboxed, so it must not be null. It only decides whether the old list object is
     * emptied; in both cases the adapter then uses updatedList.
     */
    public void updateitemPackItems(List<ItemPack> updatedList, Boolean addToTop) {

        // The diff runs synchronously here, before the old list is cleared, so it compares the
        // real old contents.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new PackageListDiffCallback(itemPack, updatedList));

        if (!addToTop) {

            itemPack.clear();

        }

        itemPack = updatedList;
        // Dispatched after the swap so that, when the RecyclerView re-queries, getItemCount and
        // binds see the new list.
        diffResult.dispatchUpdatesTo(CustomPagerNewNewAdapter2.this);


    }


}
