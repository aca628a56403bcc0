/*
 * Shows NRecord rows whose swipe layout reveals a trash area, and forwards the swipe-manager
 * interface methods to mItemManger while tracking which row is open. getView inflates or recycles
 * a row, keeps it registered with the manager at its current position, binds the texts and icons,
 * and sets click handlers that open the profile screen or ask to delete. The adapter also listens
 * to every row's SwipeLayout. onOpen records the open row and reports true once through
 * onAllClearRecordCallBack, while onClose and each close or reset method report false. getView
 * reads currentOpenPosition to close any recycled row that is not the open one.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemAdapterMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.models.NRecord;
import go.dev.newui.objects.NDialog;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NRecordsAdapter extends ArrayAdapter<NRecord> implements
        SwipeItemMangerInterface, SwipeAdapterInterface, SwipeLayout.SwipeListener {
    /**
     * Layout inflated for each new row; recycled rows reuse their inflated view.
     */
    private int resourceId;
    /**
     * Receives the position of a record whose deletion the user confirmed; the adapter does not
     * remove the item itself.
     */
    private CallBackWithArgument<Integer> onRemoveRecordCallBack;
    /**
     * Told true when a row's swipe opens and false when swipe tracking is cleared or the tracked
     * row closes.
     */
    private CallBackWithArgument<Boolean> onAllClearRecordCallBack;
    /**
     * The manager gets this adapter so it can call getSwipeLayoutResourceId to find the swipe
     * layout in each row.
     */
    private SwipeItemAdapterMangerImpl mItemManger = new SwipeItemAdapterMangerImpl(this);

    SwipeLayout currentActiveSwipe;
    boolean isSwipeOpen = false;
    /**
     * Position of the open row, or -1 when no row is open.
     */
    int currentOpenPosition;
    public NRecordsAdapter(Context context, int rsourceId,List<NRecord> list, CallBackWithArgument<Integer> onRemoveRecordCallBack, CallBackWithArgument<Boolean>  onAllClearRecordCallBack) {
        super(context, rsourceId, list);
        this.resourceId = rsourceId;
        this.onRemoveRecordCallBack = onRemoveRecordCallBack;
        this.onAllClearRecordCallBack = onAllClearRecordCallBack;
        // Starting at -1 makes getView close the swipe of every row it binds until one is opened.
        currentOpenPosition = -1;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent){
        RecordHolder holder;

        if(convertView==null){
            LayoutInflater inflater=((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            convertView=inflater.inflate(resourceId,parent,false);
            // Registration with the swipe manager happens only when a row is first inflated.
            // Recycled rows are moved to their new position below.
            mItemManger.initialize(convertView, position);

            holder = new RecordHolder();
            holder.imgProfile = convertView.findViewById(R.id.imgProfile);
            holder.imgIconType = convertView.findViewById(R.id.imgIconType);
            holder.imgType = convertView.findViewById(R.id.imgType);
            holder.txtUsername = convertView.findViewById(R.id.txtUsername);
            holder.txtDate = convertView.findViewById(R.id.txtDate);
            holder.txtUnit = convertView.findViewById(R.id.txtUnit);
            holder.txtDuration = convertView.findViewById(R.id.txtDuration);
            //titles
            holder.txtTitleTimeStamp = convertView.findViewById(R.id.txtTitleTimeStamp);
            holder.txtTitleDuration = convertView.findViewById(R.id.txtTitleDuration);
            holder.txtTitleAmount = convertView.findViewById(R.id.txtTitleAmount);
            //swipe
            holder.layoutRecordInfo = convertView.findViewById(R.id.layoutRecordInfo);
            holder.trash = convertView.findViewById(R.id.trash);
            holder.swipe = convertView.findViewById(R.id.swipe);
            // The adapter listens in addition to the listener mItemManger attached in initialize.
            holder.swipe.addSwipeListener(this);
            convertView.setTag(holder);
        }
        else {
            mItemManger.updateConvertView(convertView, position);
            holder = (RecordHolder)convertView.getTag();
        }

        if(getItem(position)!=null && position<getCount()){
            final NRecord item = getItem(position);
            holder.txtUsername.setText( item.username );
            holder.txtDate.setText(item.date);
            holder.txtDuration.setText(item.duration);
            // Joins the two values with a separator, so a total of "12" and a unit of "min" show
            // as "12 / min".
            holder.txtUnit.setText(item.total + " / " + item.unit);
            holder.txtTitleDuration.setText(item.titleDuration);
            holder.txtTitleAmount.setText(item.titleAmount);
            holder.txtTitleTimeStamp.setText(item.titleTimestamp);

            // An empty giftID, a null one or the literal text "null" shows the status icon, whose
            // resource id comes from recordStatus.getValue(); otherwise the drawable is looked up
            // by name, so giftID "7" loads "gift_7".
            if(StringUtils.isEmpty(item.giftID) || item.giftID.equals("null"))
                holder.imgIconType.setImageResource(item.recordStatus.getValue());
            else
                holder.imgIconType.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance,"gift_" + item.giftID));

            // Direction is picked from the status enum's text: any name containing "incoming" gets
            // the income arrow, every other status gets the outcome arrow.
            if(item.recordStatus.toString().contains("incoming"))
                holder.imgType.setImageResource(R.mipmap.ic_record_income);
            else
                holder.imgType.setImageResource(R.mipmap.ic_record_outcome);

            // The photo and the info area both open the profile screen with the record's userID
            // under the "userID" key.
            holder.imgProfile.setOnClickListener(v->{
                Bundle bundle = new Bundle();
                bundle.putString("userID", item.userID);
                BaseActivity.instance.startActivity(NProfileActivity.class, bundle);
            });

            holder.layoutRecordInfo.setOnClickListener(v->{
                Bundle bundle = new Bundle();
                bundle.putString("userID", item.userID);
                BaseActivity.instance.startActivity(NProfileActivity.class, bundle);
            });
            // Loading through Glide replaces whatever image the recycled view still held.
            Glide.with(getContext()).load(item.photo).into(holder.imgProfile);
            // A recycled row may still be open from a previous position, so only the row at
            // currentOpenPosition is left as it is.
            if(currentOpenPosition != position)
                holder.swipe.close();
            // The listener is set again on every bind so the captured position matches the row's
            // current item.
            holder.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteRecord(position);
                }
            });
        }
        return convertView;
    }

    /**
     * Clears every tracking field and always reports false, even when no row was open.
     */
    private void closeSwipeItem(){
        currentActiveSwipe = null;
        onAllClearRecordCallBack.Invoke(false);
        isSwipeOpen = false;
        currentOpenPosition = -1;
    }

    /**
     * The record is removed only after the user picks Yes. All rows are closed first, so no swipe
     * state still points at positions that shift once the caller removes the item.
     */
    private void deleteRecord(final int position){
        NDialog.show(BaseActivity.instance.getString(R.string.record_session_delete_ask), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                closeAllItems();
                onRemoveRecordCallBack.Invoke(position);
            }
        });
    }

    /**
     * After a data change a position can hold a different record, so every open row is closed and
     * tracking is reset.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mItemManger.closeAllItems();
        closeSwipeItem();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe view id.
        return R.id.swipe;
    }
    @Override
    public void openItem(int position) {
        mItemManger.openItem(position);
    }

    @Override
    public void closeItem(int position) {
        // Each close method resets the adapter's own tracking before delegating, so
        // onAllClearRecordCallBack gets false even when the manager closes nothing.
        closeSwipeItem();
        mItemManger.closeItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        closeSwipeItem();
        mItemManger.closeAllExcept(layout);
    }

    @Override
    public void closeAllItems() {
        closeSwipeItem();
        mItemManger.closeAllItems();
    }

    @Override
    public List<Integer> getOpenItems() {
        // Positions of open rows as kept by the manager; onOpen reads the first entry.
        return mItemManger.getOpenItems();
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return mItemManger.getOpenLayouts();
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        closeSwipeItem();
        mItemManger.removeShownLayouts(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return mItemManger.isOpen(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mItemManger.getMode();
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
        // Marks the layout as soon as a swipe starts, before onOpen confirms it.
        currentActiveSwipe = layout;
    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        currentActiveSwipe = layout;
        // mItemManger's own listener, added first, has already noted the row's position.
        currentOpenPosition = getOpenItems().isEmpty() ? -1 : getOpenItems().get(0);
        // isSwipeOpen makes true be reported once per open period; opening another row while one
        // is tracked as open reports nothing new.
        if(currentActiveSwipe != null && !isSwipeOpen) {
            onAllClearRecordCallBack.Invoke(true);
            isSwipeOpen = true;
        }
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
        // Only the layout tracked as active, and only while true has been reported, sends false,
        // so closes of other rows are ignored.
        if(currentActiveSwipe != null && currentActiveSwipe == layout && isSwipeOpen) {
            onAllClearRecordCallBack.Invoke(false);
            isSwipeOpen = false;
        }
    }

    /**
     * Cached in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class RecordHolder{
        public ImageView imgProfile, imgIconType, imgType;
        public TextView txtUsername,  txtUnit, txtDate, txtDuration, txtTitleTimeStamp, txtTitleDuration, txtTitleAmount;
        public LinearLayout  layoutRecordInfo, trash;
        public SwipeLayout swipe;
    }

}
