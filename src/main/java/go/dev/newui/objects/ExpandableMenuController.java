/*
 * Toggles accordion sections with one shared click listener. Each ExpandableItem groups a header
 * view, an arrow image and a content view, and its constructor puts them in the closed state. The
 * controller must be set as the click listener of each header, because onClick finds the section
 * by comparing the clicked view with each header.
 */
package go.dev.newui.objects;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import go.dev.matchandtalk.R;

import java.util.List;

public class ExpandableMenuController implements View.OnClickListener {
 public List<ExpandableItem> items;

   public ExpandableMenuController(List<ExpandableItem> items){

       this.items=items;
  }

    @Override
    public void onClick(View v) {
       if(items.size()==0)
           return;

       // The comparison is by reference, so only the clicked section toggles and the others keep
       // their state.
       for(int i=0;i<items.size();i++){
           if(items.get(i).layout==v){
               items.get(i).isOpen=!items.get(i).isOpen;
               // An open header gets a light grey background and a closed one gets white.
               items.get(i).layout.setBackgroundColor(Color.parseColor(items.get(i).isOpen?"#f2f2f2":"#ffffff"));
               items.get(i).contentLayout.setVisibility(items.get(i).isOpen?View.VISIBLE:View.GONE);
               items.get(i).indicator.setImageResource(items.get(i).isOpen? R.drawable.ic_up_arrow:R.drawable.ic_down_arrow);
           }
       }
    }


    public static class ExpandableItem{

        public View layout;
        public ImageView indicator;
        public View contentLayout;
        public boolean isOpen;

        /**
         * The constructor forces the closed look at once, so the views agree with isOpen being
         * false.
         */
        public ExpandableItem(View layout, ImageView indicator, View contentLayout) {
            this.layout = layout;
            this.indicator = indicator;
            this.contentLayout = contentLayout;
            isOpen=false;
            layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            contentLayout.setVisibility(View.GONE);
            indicator.setImageResource(R.drawable.ic_down_arrow);
        }

    }


}
