/*
 * A swipe-capable adapter with three row kinds. getItemViewType reads a user name from each
 * element, trying NNotification first and then NMessageSession, and treats "adplace" as an ad
 * slot. For an ad slot, it returns TYPE_FACEBOOK when NMainActivity holds a native banner ad and
 * TYPE_ADMOB when it does not. onCreateViewHolder sends each type to the matching abstract
 * factory. Subclasses supply the three holders and the binding.
 */
package go.dev.newui.objects;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import go.dev.newui.NMainActivity;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NNotification;

import java.util.List;

public abstract class HFSwipeRecyclerView<T> extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
    private List<T> data;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FACEBOOK = 1;
    private static final int TYPE_ADMOB = 2;
    public HFSwipeRecyclerView(List<T> data){
        this.data = data;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());

        // Only 0, 1 and 2 come from getItemViewType, so the exception fires only for types added
        // elsewhere.
        switch (viewType) {
            case TYPE_ITEM:
                return getItemView(mInflater, parent);

            case TYPE_FACEBOOK:
                return getNativeAdView(mInflater, parent);

            case TYPE_ADMOB:
                return getAdmobView(mInflater, parent);

            default:
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types" +
                        " correctly");
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        String pUserName;

        // If the cast fails, the ClassCastException is caught and the second type is tried. An
        // element of neither type, or a null element, ends with "" and becomes TYPE_ITEM.
        try{
            NNotification item = (NNotification) data.get(position);
            pUserName = item.userName;
        }
        catch (Exception exception)
        {
            try{
                NMessageSession item =  (NMessageSession) data.get(position);
                pUserName = item.userName;
            }
            catch (Exception exceptionInner){
                pUserName = "";
            }
        }


        // The user name found must not be null, because this equals call sits outside the try
        // blocks.
        if (pUserName.equals("adplace")) {
            // The check runs on every call, so an ad slot can change from TYPE_ADMOB to
            // TYPE_FACEBOOK once a banner ad becomes available. NMainActivity.instance must be set
            // whenever an ad slot is present.
            if (NMainActivity.instance.getNativeBannerAd() != null) {
                return TYPE_FACEBOOK;
            } else {
                return TYPE_ADMOB;
            }
        } else {
            return TYPE_ITEM;
        }
    }

    protected T getItem(int position) {
        return data.get(position);
    }

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getNativeAdView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getAdmobView(LayoutInflater inflater, ViewGroup parent);

}
