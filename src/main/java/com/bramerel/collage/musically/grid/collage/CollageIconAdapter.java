package com.bramerel.collage.musically.grid.collage;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.adapter.ItemAdapter;
import com.bramerel.editor.square.collage.maker.R;

/**
 * Adapter class for the recycler view. With methods to create the viewHolders
 * and bind them to the views. Also has an interface for the OnItemClickListener
 * which is passed to the constructor.
 */
@SuppressLint("InflateParams")
public class CollageIconAdapter extends
		ItemAdapter implements View.OnClickListener {
	private static final String TAG = CollageIconAdapter.class.getSimpleName();
	/**
	 * The id's of all the images to be set preview icons.
	 */
	public int[] imageIds;
	int normalColor;
	int selectedColor;
	RecyclerView recyclerView;
	/**
	 * Defaults to 0, so the first item is highlighted until a click or resetSelection changes it.
	 */
	int selectedPosition;
	View selectedView;
	/**
	 * When true, listeners receive the image resource id instead of the position, and icons are
	 * center-cropped.
	 */
	boolean useImageIds = false;
	/**
	 * When false, clicks still reach the listener but the highlight never moves.
	 */
	boolean selectable = true;

	/** The listener interface for receiving onItemClick events. */
	OnItemClickListener listener;

	/**
	 * OnItemClickListener interface. The classes that are interested in
	 * processing a onItemClick event implement this interface, and the object
	 * created with that class is passed to the adapter's constructor.
	 * When the onItemClick event occurs, that object's appropriate method is
	 * invoked.
	 */
	public interface OnItemClickListener {
		public void onItemClick(int position);
	}

	/**
	 * Constructor.
	 * 
	 * @param imageIds
	 *            the ids of all the images, not null
	 */
	public CollageIconAdapter(int[] imageIds,

	OnItemClickListener listener, int normalColor, int selectedColor, boolean useImageIds,
			boolean selectable) {
		this.imageIds = imageIds;
		this.listener = listener;
		this.normalColor = normalColor;
		this.selectedColor = selectedColor;
		this.useImageIds = useImageIds;
		this.selectable = selectable;
	}

	@Override
	public int getItemCount() {
		return this.imageIds.length;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return this.createImageHolder(viewGroup, i);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
		this.bindImage((ImageHolder) vh, i);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		// onClick depends on this reference to map a clicked view back to its position.
		this.recyclerView = recyclerView;
	}

	/**
	 * Binds the items to the view holder.
	 * 
	 * @param holder
	 *            the holder
	 * @param position
	 *            the position
	 */
	public void bindImage(ImageHolder holder, int position) {
		holder.setImage(this.imageIds[position]);
		// The highlight is decided at bind time so recycled holders never keep a stale colour.
		if (selectedPosition == position) {
			holder.itemView.setBackgroundColor(selectedColor);
		} else {
			holder.itemView.setBackgroundColor(normalColor);
		}
	}

	/** Highlights the item at position, as a click would, without telling the listener. */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public void setImageIds(int[] imageIds) {
		// Only swaps the array; the view is not told to rebind.
		this.imageIds = imageIds;
	}

	/**
	 * ImageHolder class extends the recycler view's view holder.
	 */
	public static class ImageHolder extends RecyclerView.ViewHolder {
		private static final String TAG = ImageHolder.class.getSimpleName();

		/**
		 * The resource id of the icon shown in the image view.
		 */
		private int imageId;

		/**
		 * The image view holding the icon.
		 */
		public ImageView imageView;

		/**
		 * Constructor.
		 * 
		 * @param inflatedView
		 *            the inflated view
		 */
		public ImageHolder(View inflatedView, boolean centerCrop) {
			super(inflatedView);
			imageView = (ImageView) inflatedView
					.findViewById(R.id.image_view_collage_icon);
			if (centerCrop) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}

		/**
		 * Sets the icon to the image view.
		 * 
		 * @param id
		 *            the id
		 */
		public void setImage(int id) {
			this.imageId = id;
			imageView.setImageResource(this.imageId);
		}
	}

	/**
	 * Creates the ViewHolders
	 * 
	 * @param parent
	 *            the parent
	 * @param viewType
	 *            associated with the viewHolder
	 * @return the image holder
	 */
	public ImageHolder createImageHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_recycler_view, null);
		ImageHolder holder = new ImageHolder(v, useImageIds);
		// One shared listener serves every item; onClick works out the position from the view
		// itself.
		v.setOnClickListener(this);
		return holder;
	}

	@Override
	public void resetSelection() {
		selectedView = null;
		// Matches no item, so after rebinding none is highlighted.
		selectedPosition = RecyclerView.NO_POSITION;
	}

	@Override
	public void onClick(View v) {
		int id = recyclerView.getChildAdapterPosition(v);
		// Clears the old highlight if that holder is still attached. If it is off screen,
		// bindImage resets it on rebind.
		RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
		if (selectable && holder != null && holder.itemView != null) {
			holder.itemView.setBackgroundColor(normalColor);
		}
		if (selectedView != null) {
		}
		if (useImageIds) {
			// Passes the resource id at that position, not the position itself.
			listener.onItemClick(imageIds[id]);
		} else {
			listener.onItemClick(id);
		}
		// The highlight moves only after the listener has been notified.
		if (selectable) {
			selectedPosition = id;
			v.setBackgroundColor(selectedColor);
			selectedView = v;
		}
	}
}
