package go.dev.newui.adapters;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import go.dev.newui.models.ItemPack;

import java.util.List;
import java.util.Objects;

/**
 * Compares two ItemPack lists so DiffUtil can work out which package rows moved, were inserted or
 * were removed.
 */
public class PackageListDiffCallback extends DiffUtil.Callback {

    private final List<ItemPack> oldReviewList;
    private final List<ItemPack> newReviewList;

    public PackageListDiffCallback(List<ItemPack> oldReviewList, List<ItemPack> newReviewList) {
        this.oldReviewList = oldReviewList;
        this.newReviewList = newReviewList;
    }

    @Override
    public int getOldListSize() {
        return oldReviewList.size();
    }

    @Override
    public int getNewListSize() {
        return newReviewList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Row identity is the id. getId() must not return null for an old-list item, or the equals
        // call throws.
        return oldReviewList.get(oldItemPosition).getId().equals(newReviewList.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ItemPack oldRating = oldReviewList.get(oldItemPosition);
        ItemPack newRating = newReviewList.get(newItemPosition);

        // What a package card shows: its price, coins, period and discount.
        return Objects.equals(oldRating.getPrice(), newRating.getPrice())
                && Objects.equals(oldRating.getCurrency(), newRating.getCurrency())
                && Objects.equals(oldRating.getPriceValue(), newRating.getPriceValue())
                && oldRating.getCoins() == newRating.getCoins() && oldRating.getPeriod() == newRating.getPeriod()
                && oldRating.isSubPack() == newRating.isSubPack() && oldRating.isDiscount() == newRating.isDiscount()
                && oldRating.getDiscountRatio() == newRating.getDiscountRatio();
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The default DiffUtil implementation returns null, so a changed row is rebound in full.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
