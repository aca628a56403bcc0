/*
 * Compares two ItemPack list snapshots for DiffUtil so a RecyclerView can apply only the row
 * changes between them. DiffUtil first pairs rows with areItemsTheSame by id, then asks
 * areContentsTheSame only for matched pairs to decide whether a row must be rebound. Both lists
 * are held by reference, so neither may change while the diff runs.
 */
package go.dev.newui.adapters;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import go.dev.newui.models.ItemPack;

import java.util.List;
import java.util.Objects;

public class PackageListDiffCallback extends DiffUtil.Callback {

    private final List<ItemPack> oldPackList;
    private final List<ItemPack> newPackList;

    public PackageListDiffCallback(List<ItemPack> oldPackList, List<ItemPack> newPackList) {
        this.oldPackList = oldPackList;
        this.newPackList = newPackList;
    }

    @Override
    public int getOldListSize() {
        return oldPackList.size();
    }

    @Override
    public int getNewListSize() {
        return newPackList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity is the id alone, so a pack whose price changes but keeps its id is treated as
        // the same row with changed contents; a null id on the old side throws here.
        return oldPackList.get(oldItemPosition).getId().equals(newPackList.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Any field left out of the check below will not cause a rebind when it is the only thing
        // that changed; Objects.equals lets two nulls count as equal.
        ItemPack oldPack = oldPackList.get(oldItemPosition);
        ItemPack newPack = newPackList.get(newItemPosition);

        // What a package card shows: its price, coins, period and discount.
        return Objects.equals(oldPack.getPrice(), newPack.getPrice())
                && Objects.equals(oldPack.getCurrency(), newPack.getCurrency())
                && Objects.equals(oldPack.getPriceValue(), newPack.getPriceValue())
                && oldPack.getCoins() == newPack.getCoins() && oldPack.getPeriod() == newPack.getPeriod()
                && oldPack.isSubPack() == newPack.isSubPack() && oldPack.isDiscount() == newPack.isDiscount()
                && oldPack.getDiscountRatio() == newPack.getDiscountRatio();
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // Returns the base DiffUtil result, which is null, so a changed row is rebound in full
        // rather than with a partial payload.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
