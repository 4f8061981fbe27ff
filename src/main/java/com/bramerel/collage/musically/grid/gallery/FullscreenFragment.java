/*
 * Shows gallery items as swipeable full-screen pages, opened at a given position. newInstance
 * stores the items and the start position in the argument bundle under "data" and "position", and
 * onCreateView reads them back to set up a FullscreenPagerAdapter on the ViewPager. The back
 * button and close() remove the fragment through the activity's support fragment manager.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bramerel.editor.square.collage.maker.R;

import java.util.ArrayList;

public class FullscreenFragment extends Fragment {

    public static FullscreenFragment newInstance(ArrayList<GalleryItem> items, int position) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("data", items);
        extras.putInt("position", position);
        FullscreenFragment fullscreen = new FullscreenFragment();
        fullscreen.setArguments(extras);
        return fullscreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fullscreen_image, container, false);
        ViewPager vpgFullscreen = (ViewPager) view.findViewById(R.id.vpg_fullscreen_img);
        ImageButton btnBack = (ImageButton) view.findViewById(R.id.imb_fullscreen_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        ArrayList<GalleryItem> items;
        int position;

        Bundle args = getArguments();
        // Without arguments the pager gets no adapter and shows no pages.
        if (args != null) {
            position = args.getInt("position");
            items = args.getParcelableArrayList("data");
            vpgFullscreen.setAdapter(new FullscreenPagerAdapter(getActivity(), items));
            vpgFullscreen.setCurrentItem(position);
        }

        return view;
    }

    public void close() {
        // commit schedules the removal; it is not applied before this call returns.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
}
