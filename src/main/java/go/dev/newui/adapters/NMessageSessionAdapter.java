/*
 * Binds message sessions to an ArrayAdapter whose rows swipe open to reveal a delete control, and
 * tracks a single open row. getView inflates or reuses a row, registers it with a
 * SwipeItemAdapterMangerImpl and fills in the session's fields. It also closes the row's swipe
 * unless the row is at currentOpenPosition, and wires tap-to-open and delete. The adapter is also
 * the swipe listener of every row it inflates: onStartOpen, onOpen and onClose update
 * currentActiveSwipe, currentOpenPosition and isSwipeOpen and report the open state through
 * onAllClearMessageCallBack. The SwipeItemMangerInterface methods delegate to mItemManger, and the
 * closing ones first reset the tracked state through closeSwipeItem.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import go.dev.newui.NMessageActivity;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.objects.NDialog;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

import java.util.List;

public class NMessageSessionAdapter extends ArrayAdapter<NMessageSession> implements SwipeItemMangerInterface, SwipeAdapterInterface, SwipeLayout.SwipeListener{
        /**
         * Swipe queries and commands below are delegated to it; getView tells it which position
         * each row view now shows.
         */
        private SwipeItemAdapterMangerImpl mItemManger;
        private int resourceId;
        /**
         * Guards onOpen and onClose so they report true and false only when this flag changes;
         * closeSwipeItem reports false without checking it.
         */
        boolean isSwipeOpen = false;
        private CallBackWithArgument<Integer> onRemoveMessageCallBack;
        private CallBackWithArgument<Boolean> onAllClearMessageCallBack;
        /**
         * -1 means no row is open. getView closes the swipe of every row it binds at another
         * position.
         */
        int currentOpenPosition;
        /**
         * The layout that last began or finished opening; onClose reports only when the closing
         * layout is this one.
         */
        SwipeLayout currentActiveSwipe;
        public NMessageSessionAdapter(Context context, int resourceId, List<NMessageSession> objects, CallBackWithArgument<Integer> onRemoveMessageCallBack, CallBackWithArgument<Boolean> onAllClearMessageCallBack) {
                super(context, resourceId, objects);
                this.resourceId = resourceId;
                this.onRemoveMessageCallBack = onRemoveMessageCallBack;
                this.onAllClearMessageCallBack = onAllClearMessageCallBack;
                mItemManger = new SwipeItemAdapterMangerImpl(this);
                this.currentOpenPosition = -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                View v = convertView;
                final MessageHolder holder;
                // Only a freshly inflated view is registered with mItemManger and gets this
                // adapter as swipe listener, so listeners do not pile up. A recycled view is
                // moved to its new position in mItemManger.
                if (v == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(resourceId, parent, false);
                        mItemManger.initialize(v, position);
                        holder = new MessageHolder();

                        holder.imgProfile = v.findViewById(R.id.imgItemProfile);
                        holder.imgType = v.findViewById(R.id.imgType);
                        holder.trash = v.findViewById(R.id.trash);
                        holder.txtUserName = v.findViewById(R.id.txtUserName);
                        holder.txtContent = v.findViewById(R.id.txtContent);
                        holder.txtDateTime = v.findViewById(R.id.txtDateTime);
                        holder.llSelect = v.findViewById(R.id.front);
                        holder.swipe = v.findViewById(R.id.swipe);
                        holder.swipe.addSwipeListener(this);

                        v.setTag(holder);
                }else {
                        mItemManger.updateConvertView(v, position);
                        holder = (MessageHolder) v.getTag();
                }
                // A null item returns the row with whatever it showed before, unfilled.
                if(getItem(position)==null || position>= getCount())return v;
                NMessageSession session = getItem(position);

                holder.txtUserName.setText(session.userName);
                holder.txtContent.setText(session.content);
                holder.txtDateTime.setText(session.date);

                // Both branches set the background and the typeface, so a reused row drops the
                // previous session's read state.
                if(session.isNew) {
                        holder.llSelect.setBackgroundColor(getContext().getResources().getColor(R.color.list_not_read_bgcolor));
                        holder.txtUserName.setTypeface(null,Typeface.BOLD);
                }else{
                        holder.llSelect.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
                        holder.txtUserName.setTypeface(null,Typeface.NORMAL);
                }

                if(session.type){
                        holder.imgType.setImageResource(R.mipmap.ic_record_income);
                }else{
                        holder.imgType.setImageResource(R.mipmap.ic_record_outcome);
                }
                Glide.with(getContext()).load(session.photoUrl).into(holder.imgProfile);
                // For example, with row 2 open, a view reused for row 9 is closed, while rebinding
                // row 2 keeps its swipe open.
                if(currentOpenPosition != position){
                        holder.swipe.close();
                }
                // Each bind replaces the previous listener, so the captured position matches the
                // item the row now shows.
                holder.trash.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                removeMessage(position);
                        }
                });

                // Consumes the whole touch stream and acts only on ACTION_UP, looking the item up
                // again by the bound position.
                holder.llSelect.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                        NMessageSession clickedItem = getItem(position);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("message_session", clickedItem);
                                        BaseActivity.instance.startActivity(NMessageActivity.class,bundle);
                                }
                                return true;
                        }
                });


                return v;
        }
        /**
         * Clears all three tracking fields and tells the owner that nothing is open, whatever
         * isSwipeOpen was.
         */
        private void closeSwipeItem() {
                currentActiveSwipe = null;
                onAllClearMessageCallBack.Invoke(false);
                isSwipeOpen = false;
                currentOpenPosition = -1;
        }

        private void removeMessage(int position){
                // Cancel does nothing. On yes, every swipe closes before the callback removes the
                // item at position.
                NDialog.show(BaseActivity.instance.getString(R.string.MessageDeleteConfirm), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                        @Override
                        public void Invoke() {
                                closeAllItems();
                                onRemoveMessageCallBack.Invoke(position);
                        }
                });
        }

        /**
         * After a data change the row positions may no longer match the open state, so every swipe
         * is closed and the tracking is reset.
         */
        @Override
        public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                mItemManger.closeAllItems();
                closeSwipeItem();
        }

        @Override
        public void openItem(int position) {
                mItemManger.openItem(position);
        }

        @Override
        public void closeItem(int position) {
                closeSwipeItem();
                mItemManger.closeItem(position);
        }

        @Override
        public void closeAllExcept(SwipeLayout layout) {
                // The tracking is cleared even though the layout passed in stays open.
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
        public int getSwipeLayoutResourceId(int position) {
                return R.id.swipe;
        }

        /* SwipeListener */
        @Override
        public void onStartOpen(SwipeLayout layout) {
                // Records the layout as soon as a drag toward open starts, before onOpen runs.
                currentActiveSwipe = layout;
        }

        @Override
        public void onOpen(SwipeLayout layout) {
                currentActiveSwipe = layout;
                // mItemManger's own listener, added first, has already noted the row's position.
                currentOpenPosition = getOpenItems().isEmpty() ? -1 : getOpenItems().get(0);
                // Only the first open since the last close reports true.
                if (currentActiveSwipe != null && !isSwipeOpen) {
                        onAllClearMessageCallBack.Invoke(true);
                        isSwipeOpen = true;
                }

        }

        @Override
        public void onStartClose(SwipeLayout layout) {

        }

        @Override
        public void onClose(SwipeLayout layout) {
                // Closes of other layouts, and any close while nothing is tracked, report nothing.
                if (currentActiveSwipe != null && currentActiveSwipe == layout) {
                        if(isSwipeOpen) {
                                onAllClearMessageCallBack.Invoke(false);
                                isSwipeOpen = false;
                        }
                }

        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }

        /* Holder class */
        static class MessageHolder{
                /**
                 * Views found once per inflated row and stored as the row's tag; getView reads
                 * them back when the row is recycled.
                 */
                public ImageView imgProfile;
                public ImageView imgType;
                public LinearLayout trash;
                public TextView txtUserName;
                public TextView txtContent;
                public TextView txtDateTime;
                public LinearLayout llSelect;
                public SwipeLayout swipe;
        }
}
