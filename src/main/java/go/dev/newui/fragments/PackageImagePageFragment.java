/*
 * Shows one slide of a package image slider: a drawable resource with a title beneath it.
 * setFragment must be called before the view is created. The values live only in plain fields, not
 * in the arguments bundle, so a fragment recreated without that call shows no image or title.
 */
package go.dev.newui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import go.dev.matchandtalk.R;

public class PackageImagePageFragment extends Fragment
{
    int res;
    String title;

    public void setFragment( int res, String title )
    {
        this.title = title;
        this.res = res;
    }



    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable  Bundle savedInstanceState ) {
        ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.fragment_package_image_slide_page, container, false);
        ImageView imgView = rootView.findViewById( R.id.imgView);
        TextView txtTitle = rootView.findViewById( R.id.txtTitle );

        imgView.setImageResource( this.res );
        txtTitle.setText( this.title );

        return rootView;
    }


}
