/*
 * An abstract adapter that picks one of two row kinds for each position. getItemViewType casts
 * each element to NUser and treats the name "adplace" as an ad slot. onCreateViewHolder then asks
 * the subclass for an item holder or an ad holder. Binding is left to subclasses.
 */
package go.dev.newui.objects;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import go.dev.newui.models.NUser;

import java.util.List;

public abstract class HFRecyclerView<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<T> data;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_NATIVE_AD = 1;
    public HFRecyclerView(List<T> data){
        this.data = data;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());

        // Only 0 and 1 come from getItemViewType, so the default branch is reached only if a
        // subclass overrides that method.
        switch (viewType) {
            case TYPE_ITEM:
                return getItemView(mInflater, parent);
            case TYPE_NATIVE_AD:
                return getNativeAdView(mInflater, parent);
            default:
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types" +
                        " correctly");
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the ad placeholder entries.
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // In practice every element must be an NUser with a non-null name. Any other type throws
        // ClassCastException, whatever T is declared as.
        NUser item = (NUser) data.get(position);

        if (item.name.equals("adplace")) {
            return TYPE_NATIVE_AD;
        } else {
            return TYPE_ITEM;
        }
    }

    protected T getItem(int position) {
        return data.get(position);
    }

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getNativeAdView(LayoutInflater inflater, ViewGroup parent);
}
