/*
 * Feeds a RecyclerView one thumbnail per drawable id in filterResIds and tracks which item is
 * selected. Each item shows its thumbnail and an optional pro badge, and its background switches
 * between the normal and selected resources. Taps go to the adapter itself: onClick finds the
 * position, moves the highlight, then notifies the select listener and then the click listener.
 * selectItem does the same from code but without the click callback. Both paths need the
 * RecyclerView stored by onAttachedToRecyclerView and a non-null select listener.
 */
package com.bramerel.collage.musically.grid.squareartlibrary;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bramerel.editor.square.collage.maker.R;

@SuppressLint("InflateParams")
public class FilterAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    RecyclerView recyclerView;
    /**
     * The last highlighted item view. After recycling it may show another position, which is why
     * onClick also clears the holder found at selectedPosition.
     */
    View selectedView;
    public int[] filterResIds;

    int normalBackgroundRes;
    int selectedBackgroundRes;

    OnFilterClickListener clickListener;
    OnFilterSelectedListener selectListener;

    private int selectedPosition;
    /**
     * A default only; the constructor always overwrites it.
     */
    int proStartIndex = 1000;
    boolean showProFilters = false;

    public interface OnFilterClickListener {
        void onFilterClicked(int position);
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(int position);
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        public ImageView filterImage;
        public ImageView proImage;

        OnFilterClickListener clickListener;

        public FilterViewHolder(View itemView) {
            super(itemView);
            this.filterImage = (ImageView) itemView.findViewById(R.id.filter_image);
            this.proImage = (ImageView) itemView.findViewById(R.id.pro_imageview);
        }

        public void setClickListener(OnFilterClickListener listener) {
            this.clickListener = listener;
        }

        /**
         * Clears the badge with a null drawable when not pro, because a recycled holder may still
         * show the badge from its previous position.
         */
        public void bindFilter(int resId, boolean pro) {
            this.filterImage.setImageResource(resId);
            if (pro) {
                this.proImage.setImageResource(R.drawable.pro);
            } else {
                this.proImage.setImageDrawable(null);
            }
        }
    }

    /**
     * proStartIndex and showProFilters decide the badge in bindFilterItem. The select listener is
     * set separately through setSelectListener.
     */
    public FilterAdapter(int[] data, OnFilterClickListener listener, int normalBackground,
            int selectedBackground, int proStartIndex, boolean showProFilters) {
        this.filterResIds = data;
        this.clickListener = listener;

        this.normalBackgroundRes = normalBackground;
        this.selectedBackgroundRes = selectedBackground;

        this.proStartIndex = proStartIndex;
        this.showProFilters = showProFilters;
    }

    @Override
    public int getItemCount() {
        return this.filterResIds.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        return this.createFilterViewHolder(parentViewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        this.bindFilterItem((FilterViewHolder) viewHolder, index);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSelectListener(OnFilterSelectedListener listener) {
        this.selectListener = listener;
    }

    public void bindFilterItem(FilterViewHolder holder, int position) {
        // The badge applies only strictly past proStartIndex: with proStartIndex 5, position 5
        // gets none and 6 gets one. With showProFilters false, no item gets one.
        boolean pro = this.showProFilters && position > proStartIndex;

        holder.bindFilter(this.filterResIds[position], pro);

        // The background is set on every bind so recycled views don't carry another item's
        // highlight.
        if (this.selectedPosition == position) {
            holder.itemView.setBackgroundResource(this.selectedBackgroundRes);
        } else {
            holder.itemView.setBackgroundResource(this.normalBackgroundRes);
        }
    }

    public FilterViewHolder createFilterViewHolder(ViewGroup parentViewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parentViewGroup.getContext());
        View filterView = layoutInflater.inflate(R.layout.layout_library_viewitem, null);

        FilterViewHolder viewHolder = new FilterViewHolder(filterView);
        viewHolder.setClickListener(this.clickListener);

        // The adapter is the click listener of every item view, so taps arrive in onClick below.
        filterView.setOnClickListener(this);

        return viewHolder;
    }

    /**
     * Notifies the select listener on every call, even when the position is unchanged, so the
     * listener must be set before the first call.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.selectListener.onFilterSelected(this.selectedPosition);
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * The view is looked up by adapter position. When it is off screen, only the stored position
     * and the listener change.
     */
    public void selectItem(int position) {
        // The previous view's highlight is removed first so only one item shows the selected
        // background.
        if (this.selectedView != null) {
            this.selectedView.setBackgroundResource(this.normalBackgroundRes);
        }

        this.selectedView = this.recyclerView.getLayoutManager().findViewByPosition(position);

        if (this.selectedView != null) {
            this.selectedView.setBackgroundResource(this.selectedBackgroundRes);
        }

        this.setSelectedPosition(position);
    }

    @Override
    public void onClick(View itemView) {
        // Reads the position from the tapped view, so it reflects the view's current adapter
        // position.
        int position = this.recyclerView.getChildAdapterPosition(itemView);

        // Clear the highlight of the previously selected item
        RecyclerView.ViewHolder oldHolder = this.recyclerView.findViewHolderForAdapterPosition(selectedPosition);
        if (oldHolder != null) {
            View selectedItemView = oldHolder.itemView;
            if (selectedItemView != null) {
                selectedItemView.setBackgroundResource(this.normalBackgroundRes);
            }
        }

        if (this.selectedView != null) {
            // The new position is stored and reported before the click listener runs, so both
            // listeners see the updated selection.
            this.selectedPosition = position;
            this.selectListener.onFilterSelected(this.selectedPosition);

            itemView.setBackgroundResource(this.selectedBackgroundRes);
            this.selectedView = itemView;

            this.clickListener.onFilterClicked(position);
        } else {
            this.selectedPosition = position;
            this.selectListener.onFilterSelected(this.selectedPosition);

            itemView.setBackgroundResource(this.selectedBackgroundRes);
            this.selectedView = itemView;

            this.clickListener.onFilterClicked(position);
        }

    }
}
