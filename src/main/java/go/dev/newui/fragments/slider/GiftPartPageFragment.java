/*
 * Shows one page of gifts as a grid and reports a tapped gift to a callback. setFragment must be
 * called before the view is created, because onCreateView reads the gift list and the callback
 * from its fields. When a cell is tapped, the gift is read back from the grid's adapter by
 * position and passed to the callback. Any exception in that path is logged and swallowed,
 * including the one a null callback would raise.
 */
package go.dev.newui.fragments.slider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.NGiftAdapter;
import go.dev.newui.db.DBModel;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBackWithArgument;

import java.util.List;

public class GiftPartPageFragment extends Fragment {
    private List<DBModel.Gift> giftList;
    private NGiftAdapter adapter;
    private CallBackWithArgument<DBModel.Gift> onSelectedGiftCallBack;
    public void setFragment(List<DBModel.Gift> giftList, CallBackWithArgument<DBModel.Gift> onSelectedGiftCallBack){
        this.giftList=giftList;
        this.onSelectedGiftCallBack=onSelectedGiftCallBack;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView= (ViewGroup) inflater.inflate(R.layout.fragment_gift_slide_page,container,false);
        GridView mGridView=rootView.findViewById(R.id.gridView);

        // Without a list, the grid gets no adapter and no click listener, so the page shows an
        // empty grid.
        if(giftList==null)
            return rootView;

        mGridView.setAdapter(adapter = new NGiftAdapter(getContext(),R.layout.row_gift_slider_item, giftList));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Reads the item through the grid's own adapter, so the position always
                    // matches what is on screen.
                    DBModel.Gift mGift=(DBModel.Gift) parent.getAdapter().getItem(position);
                    onSelectedGiftCallBack.Invoke(mGift);
                } catch (Exception e) {
                    AppUtil.printError(e);
                }
            }
        });
        return rootView;
    }
}
