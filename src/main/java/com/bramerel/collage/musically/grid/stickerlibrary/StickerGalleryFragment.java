package com.bramerel.collage.musically.grid.stickerlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.helper.FrameHelper;
import com.bramerel.editor.square.collage.maker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticker picker: a grid of stickers plus a category drawer. Up to maxSelection stickers are
 * collected and handed to the listener when OK is pressed.
 */
public class StickerGalleryFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * This is static, so the tab is shared by every instance. currentTab copies it, as a list
     * position past the header, when the fragment is constructed.
     */
    public static int selectedTab; // selected nav tab
    Activity activity;
    StickerSelectionListener listener;
    TextView headerText;
    GridView gridView;
    StickerGridAdapter gridAdapter;
    
    Context context;
    // store selected stickers
    List<Sticker> selectedStickers;
    // selection counts and pending load count
    int selectedCount;
    /**
     * The limit covers selectedCount, which is set through setSelectedCount, plus selectedStickers. For
     * example, 4 + 8 = 12 blocks any new pick.
     */
    final int maxSelection = 12;
    int pendingLoads = 0;
    int currentTab = StickerGalleryFragment.selectedTab + 1; // currently selected tab

    // list views
    ListView navDrawer;
    DrawerLayout drawer;
    /**
     * Indexed by group. A nav list position minus one gives the group, because of the list header.
     */
    Sticker[][] stickerGroups; // holds sticker list for each nav tab
    View progressView;
    NavItem[] navItems; // nav items for navigation list
    // toggle button
    ImageView toggleButton;
    int toggleOffsetX = 0;
    Animation slideInAnim; // left slide in animation
    Animation slideOutAnim; // left slide out animation
    /**
     * Inner classes use this field to pass the fragment itself, since `this` inside them is the
     * inner instance.
     */
    StickerGalleryFragment self = this;
    // drag offset for toggle button
    float dragOffset = 0;
    // main content layout
    private LinearLayout gridContentLayout;
    // button click listener
    View.OnClickListener clickListener = new ButtonClickListener();

    public StickerGalleryFragment() {
        selectedStickers = new ArrayList<Sticker>();
        selectedCount = 0;
    }

    // fill stickerGroups from startIndex to endIndex with the given resource id groups
    private void fillStickerGroups(int startIndex, int endIndex, int[][] stickers) {
        if (stickers == null) return;
        // groupIndex reads the source from 0 while stickerGroupIndex writes from startIndex. With
        // addonLength 3 and baseLength 5, base rows 0..4 fill groups 3..7. The source needs at
        // least endIndex - startIndex rows.
        for (int groupIndex = 0, stickerGroupIndex = startIndex; stickerGroupIndex < endIndex; stickerGroupIndex++, groupIndex++) {
            int stickerCount = stickers[groupIndex].length;
            stickerGroups[stickerGroupIndex] = new Sticker[stickerCount];
            for (int stickerIndex = 0; stickerIndex < stickerCount; stickerIndex++) {
                stickerGroups[stickerGroupIndex][stickerIndex] = new Sticker(stickers[groupIndex][stickerIndex]);
            }
        }
    }

    // set up sticker grid
    private void setupGrid() {
        gridView = (GridView) getView().findViewById(R.id.gridView);

        if (stickerGroups == null) {
            loadStickerData();
        }

        // selectedTab must be a valid group index here, with no header offset.
        gridAdapter = new StickerGridAdapter(context, stickerGroups[StickerGalleryFragment.selectedTab], gridView);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
    }

    private void loadStickerData() {
        int[][] addonStickers = FrameHelper.getStickerGroups();
        int[][] baseList = StickerData.groups;

        int addonLength = addonStickers == null ? 0 : addonStickers.length;
        int baseLength = baseList.length;

        // Addon groups come first, matching loadNavItems, which puts the FrameHelper items before
        // the fixed ones. This keeps nav position - 1 pointing at the right group.
        stickerGroups = new Sticker[baseLength + addonLength][];
        fillStickerGroups(0, addonLength, addonStickers);
        fillStickerGroups(addonLength, addonLength + baseLength, baseList);
    }

    // reset sticker selection
    public void resetSelection() {
        // The selection is cleared only while the drawer is open. listener must be set by then,
        // because onSelectionReset is called without a null check.
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            for (Sticker[] stickerGroup : stickerGroups) {
                for (Sticker sticker : stickerGroup) {
                    // Every group is cleared, not only the visible one, because selectedStickers
                    // can hold stickers from any tab.
                    sticker.selected = 0;
                }
            }
            selectedStickers.clear();
            listener.onSelectionReset();
        } else {
            drawer.openDrawer(navDrawer);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sticker_fragment_gallery, container, false);

        // init progress view
        progressView = view.findViewById(R.id.progress_download);
        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }

        // set up header text elements
        headerText = (TextView) view.findViewById(R.id.textView_header);
        headerText.setText(String.format(getString(R.string.sticker_items_selected_zero), maxSelection));

        ImageButton resetButton = (ImageButton) view.findViewById(R.id.imb_fragment_sticker_menu);
        resetButton.setOnClickListener(clickListener);

        // set up remaining main content view
        gridContentLayout = (LinearLayout) view.findViewById(R.id.grid_content_layout);
        if ("PhotoEditorCollageMakerPro".equals("FontStudioOverlay")) {
            gridContentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.sticker_bar_background_font_studio_project));
        }

        ImageButton okButton = (ImageButton) view.findViewById(R.id.sticker_gallery_ok);
        okButton.setOnClickListener(clickListener);

        // setup toggle animation button
        toggleButton = (ImageView) view.findViewById(R.id.toggle_button);
        slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_galler_toggle);
        slideOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_gallery_toggle);
        // allow the toggle icon to persist when the animation is finished
        slideInAnim.setFillAfter(true);
        slideOutAnim.setFillAfter(true);
        // open the drawer when the toggle button is touched
        toggleButton.setOnTouchListener(new DrawerTouchListener());
        // measure the toggle offset once the button is laid out
        toggleButton.post(new ToggleOffsetTask());

        // init navigation drawer
        loadNavItems();
        StickerNavAdapter adapter = new StickerNavAdapter(getActivity(), navItems);

        drawer = (DrawerLayout) view.findViewById(R.id.layout_gallery_fragment_drawer);
        navDrawer = (ListView) view.findViewById(R.id.sticker_nav_drawer);
        // The header is added before setAdapter and is not selectable. It shifts every adapter
        // position by one, hence the +1 below and the -1 in NavItemClickListener.
        navDrawer.addHeaderView(inflater.inflate(R.layout.layout_sticker_header, null, false), null, false);
        navDrawer.setAdapter(adapter);
        // mark current tab as selected
        navDrawer.setItemChecked(StickerGalleryFragment.selectedTab + 1, true);
        navDrawer.setOnItemClickListener(new NavItemClickListener());
        drawer.setDrawerListener(new DrawerSlideListener());
        return view;
    }

    // store the screen x of the toggle button's right edge
    void updateToggleOffset() {
        int[] locationOnScreen = new int[2];
        toggleButton.getLocationOnScreen(locationOnScreen);
        int width = toggleButton.getWidth();
        // For a button at screen x 20 with width 48, this stores 68, the distance the slide
        // listener moves it left at full slide.
        toggleOffsetX = locationOnScreen[0] + width;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = getActivity();
        this.activity = getActivity();
    }

    public void setListener(StickerSelectionListener listener) {
        this.listener = listener;
    }

    // initialize the navigation items
    void loadNavItems() {
        if (navItems == null) {
            NavItem[] fsNavItems = FrameHelper.getNavItems(context);

            int itemsLoaded = 0;
            if (fsNavItems != null) {
                // 11 fixed categories follow any FrameHelper items. The size must equal the number
                // of fixed entries added below.
                navItems = new NavItem[fsNavItems.length + 11];
                for (NavItem fsNavItem : fsNavItems) {
                    navItems[itemsLoaded++] = fsNavItem;
                }
            } else {
                navItems = new NavItem[11];
            }

            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_accessory), R.drawable.list_accessory, 101);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_cat_face), R.drawable.list_cat_face_44, 102);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_dog_face), R.drawable.list_dog_face, 103);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_emoji), R.drawable.list_emoji, 104);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_monster), R.drawable.list_monster, 105);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_glasses), R.drawable.list_glasses, 106);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_hat), R.drawable.list_hat_18, 107);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_flower_crown), R.drawable.list_flower_crown_17, 108);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_rainbow), R.drawable.list_rainbow_05, 109);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_text), R.drawable.list_text_04, 110);
            navItems[itemsLoaded++] = new NavItem(context.getString(R.string.sticker_navigation_name_list_others), R.drawable.list_other_48, 111);

            // The fixed indexes 3, 4 and 9 hold only when the fixed items start at 0, which is the
            // case only when FrameHelper returned null.
            if (fsNavItems == null) {
                // show 'new' badge on the text, monster and emoji tabs
                navItems[9].isNew = true;
                navItems[4].isNew = true;
                navItems[3].isNew = true;
            }

        }
    }

    void onGridReady() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Redraws the grid when the fragment is shown again, so the badges follow selected flags
        // cleared elsewhere. gridAdapter is set together with gridView in setupGrid.
        if (gridView != null && !hidden) {
            gridAdapter.notifyDataSetChanged();
            gridView.invalidateViews();
        }
    }

    /**
     * Stores how many stickers count against the limit besides this screen's picks. With count 4
     * and 3 picked, the header shows 7.
     */
    public void setSelectedCount(int count) {
        selectedCount = count;
        // update the selected count display
        if (headerText != null) {
            headerText.setText(selectedCount + selectedStickers.size()
                    + String.format(getString(R.string.sticker_items_selected), maxSelection));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupGrid();
        onGridReady();

        if (drawer != null) {
            // show drawer after a delay
            drawer.postDelayed(new ShowDrawerTask(), 600);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // check for limit
        if (selectedCount + selectedStickers.size() >= maxSelection && gridAdapter.stickers[position].selected == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(String.format(getString(R.string.sticker_choose_limit), maxSelection));
            builder.setPositiveButton("OK", new NoOpDialogListener());
            builder.create().show();
        } else {
            // the selected state of the sticker
            if (gridAdapter.stickers[position].selected == 0) {
                // selected only moves between 0 and 1 here, which the badge and list checks below
                // rely on.
                gridAdapter.stickers[position].selected++;
            } else {
                gridAdapter.stickers[position].selected = 0;
            }
            // get the 'selected' badge image view
            ImageView selectionBadge = (ImageView) view.findViewById(R.id.image_view_item_selected);
            // also set the hidden state of the badge based on selection state of the sticker
            if (selectionBadge.getVisibility() == View.INVISIBLE && gridAdapter.stickers[position].selected == 1) {
                selectionBadge.setVisibility(View.VISIBLE);
            }
            if (selectionBadge.getVisibility() == View.VISIBLE && gridAdapter.stickers[position].selected == 0) {
                selectionBadge.setVisibility(View.INVISIBLE);
            }

            // update the selected stickers list
            Sticker sticker = gridAdapter.stickers[position];
            if (gridAdapter.stickers[position].selected != 1) {
                // remove the sticker from the selected sticker list
                for (int selectedIndex = 0; selectedIndex < selectedStickers.size(); selectedIndex++) {
                    // Compares by identity. Only one entry can match, because a sticker is added
                    // only on its 0 to 1 change.
                    if (selectedStickers.get(selectedIndex) == sticker) {
                        selectedStickers.remove(selectedIndex);
                        break;
                    }
                }
            } else {
                selectedStickers.add(gridAdapter.stickers[position]);
            }

            headerText.setText(selectedCount + selectedStickers.size()
                    + String.format(getString(R.string.sticker_items_selected), maxSelection));
        }
    }

    public interface StickerSelectionListener {
        void onStickersSelected(Sticker[] stickers);

        void onSelectionReset();
    }

    class ShowDrawerTask implements Runnable {
        @Override
        public void run() {
            drawer.openDrawer(navDrawer);
        }
    }

    class DrawerSlideListener extends DrawerLayout.SimpleDrawerListener {

        @Override
        public void onDrawerStateChanged(int newState) {
            if (newState == DrawerLayout.STATE_SETTLING && !drawer.isDrawerOpen(Gravity.LEFT)) {
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        @SuppressLint("NewApi")
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // measure the toggle offset on first use
            if (toggleOffsetX <= 0) {
                updateToggleOffset();
            }

            // At slideOffset 0.5 with an offset of 68, the button sits at x -34. At 1 it is moved
            // left by its full right edge.
            dragOffset = -slideOffset * toggleOffsetX;
            // setX needs API 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                toggleButton.setX(dragOffset);
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
        }
    }

    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imb_fragment_sticker_menu:
                    resetSelection();
                    break;
                default:
                    break;
            }

            // Checked outside the switch, whose default case ignores the OK button.
            if (v.getId() == R.id.sticker_gallery_ok) {
                // close after 30 seconds if loads are still pending
                Handler progressHandler = new Handler();
                // The task always runs after 30 s, but it acts only if pendingLoads is still above
                // 0.
                progressHandler.postDelayed(new ProgressHideTask(), 30000);

                // clear the selected state of all stickers
                for (Sticker[] stickerGroup : stickerGroups) {
                    for (Sticker sticker : stickerGroup) {
                        sticker.selected = 0;
                    }
                }

                // The array is copied before clear(), which empties the list.
                Sticker[] stickerList = new Sticker[selectedStickers.size()];
                for (int selectedIndex = 0; selectedIndex < stickerList.length; selectedIndex++) {
                    stickerList[selectedIndex] = selectedStickers.get(selectedIndex);
                }

                selectedStickers.clear();

                if (listener == null) {
                    getActivity().getSupportFragmentManager().beginTransaction().hide(self).commit();
                } else {
                    for (int stickerIndex = 0; stickerIndex < stickerList.length; stickerIndex++) {
                        if (stickerList[stickerIndex].loaded) {
                        }
                    }

                    if (pendingLoads <= 0) {
                        if (progressView != null) {
                            progressView.setVisibility(View.INVISIBLE);
                        }
                        if (listener != null) {
                            listener.onStickersSelected(stickerList);
                        } else {
                            getActivity().getSupportFragmentManager().beginTransaction().hide(self).commit();
                        }
                    }
                }
            }
        }

        class ProgressHideTask implements Runnable {

            @Override
            public void run() {
                if (pendingLoads > 0) {
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                    // The task may run 30 seconds after the click, so getActivity() is checked before use.
                    if (getActivity() != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().hide(self).commit();
                    }
                }
            }

        }
    }

    class ToggleOffsetTask implements Runnable {

        @Override
        public void run() {
            updateToggleOffset();
        }
    }

    class NavItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            drawer.closeDrawer(navDrawer);

            if ("PhotoEditorCollageMakerPro".equals("FontStudioOverlay")) {
                if (position == 1) {
                    // first tab uses the font studio bar background
                    gridContentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.sticker_bar_background_font_studio_project));
                } else {
                    // other tabs use the default bar background
                    gridContentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.sticker_bar_background));
                }
            }

            // if current tab is not the selected tab, then we switch the category of stickers
            if (currentTab != position) {
                // A disabled header gets no clicks, so position here starts at 1 and position - 1
                // is never negative.
                if (stickerGroups == null) {
                    loadStickerData();
                }
                // -1 because we added one view to the header of list
                gridAdapter.setStickers(stickerGroups[position - 1]);
                // scroll to position 0
                gridView.smoothScrollToPosition(0);
                gridAdapter.notifyDataSetChanged();
            }
            // currentTab holds a list position with the header offset included.
            currentTab = position;
        }
    }

    class DrawerTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // open drawer when button is pressed
            drawer.openDrawer(navDrawer);
            // Returning true consumes every touch event, so each down, move and up calls openDrawer
            // again.
            return true;
        }
    }

    /**
     * The dialog's positive button dismisses the dialog on its own, so this listener needs no
     * body.
     */
    class NoOpDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
        }
    }
}
