/*
 * Lets the user pick one or more device images from a grid and returns their media-store ids and
 * orientations to the caller. onCreate queries every external image sorted by _ID and copies each
 * id and orientation into parallel arrays indexed by grid position, then closes the cursor.
 * GalleryAdapter draws each position as a thumbnail, loaded on a background thread, plus a check
 * box, and a click on either toggles the shared selected array. The select button packs the
 * checked entries, in grid order, into "photoId" (long[]) and "photoOri" (int[]) extras with
 * RESULT_OK, while back returns RESULT_CANCELED.
 */
package com.bramerel.collage.musically.grid.collage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bramerel.editor.square.collage.maker.R;

import java.util.ArrayList;
import java.util.List;

public class CustomPhotoGalleryActivity extends Activity {
	/**
	 * count is the query's row count; photoIds, orientations and selected all have this length and
	 * share the same index for one image.
	 */
	private int count;
	private int[] photoIds;
	private int[] orientations;
	private boolean[] selected;

	private GridView gridView;
	private GalleryAdapter adapter;
	private Button selectButton;

	
	@Override
	public void onBackPressed() {
		// No data intent is set here, so a caller must check the result code before reading
		// "photoId" or "photoOri".
		CustomPhotoGalleryActivity.this.setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.custom_gallery);

		gridView = (GridView) findViewById(R.id.grdImages);
		selectButton = (Button) findViewById(R.id.btnSelect);
		final String orderBy = MediaStore.Images.Media._ID;

		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.ORIENTATION };

		// With no selection or arguments the query matches every external image, and the _ID sort
		// order fixes the grid position of each image.
		Cursor imagecursor = managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, orderBy);

		int image_column_index = imagecursor
				.getColumnIndex(MediaStore.Images.Media._ID);
		// With no images, count is zero, the arrays are empty, the grid is blank and the select
		// button can only show the toast.
		this.count = imagecursor.getCount();
		this.photoIds = new int[this.count];
		this.orientations = new int[this.count];
		this.selected = new boolean[this.count];

		for (int i = 0; i < this.count; i++) {
			imagecursor.moveToPosition(i);
			this.photoIds[i] = imagecursor.getInt(image_column_index);
			// The orientation is stored at the same index as its id, so the two lists built on
			// select stay paired.
			this.orientations[i] = imagecursor
					.getInt(imagecursor
							.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
		}

		adapter = new GalleryAdapter();
		gridView.setAdapter(adapter);

		// Every value was copied into the arrays above, so closing here leaves the adapter
		// unaffected. The activity stops managing the cursor first, so that it does not requery
		// the closed cursor when it restarts.
		stopManagingCursor(imagecursor);
		imagecursor.close();

		this.selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// selected is scanned in position order, e.g. {false, true, true} adds the ids and
				// orientations at indexes 1 and 2 and gives cnt = 2.
				int len = CustomPhotoGalleryActivity.this.selected.length;
				int cnt = 0;
				List<Long> photoIds = new ArrayList<Long>();
				List<Integer> photoOri = new ArrayList<Integer>();
				for (int i = 0; i < len; i++) {
					if (CustomPhotoGalleryActivity.this.selected[i]) {
						photoIds.add((long) CustomPhotoGalleryActivity.this.photoIds[i]);
						photoOri.add(CustomPhotoGalleryActivity.this.orientations[i]);
						cnt++;
					}
				}

				// With nothing checked the activity stays open and only a toast is shown.
				if (cnt == 0) {
					Toast.makeText(getApplicationContext(),
							"Please select at least one image",
							Toast.LENGTH_LONG).show();
				} else {
					Intent i = new Intent();
					// The boxed lists are copied into primitive arrays for the long[] and int[]
					// extras; both end up the same length with matching entries.
					long[] photoIdValues = new long[photoIds.size()];
					for(int j = 0; j < photoIds.size(); j++) {
						photoIdValues[j] = photoIds.get(j);  
					}
			        int[] photoOriValues = new int[photoOri.size()];
			        for(int k = 0; k < photoOri.size(); k++) {
			            photoOriValues[k] = photoOri.get(k);  
			        } 
					i.putExtra("photoId", photoIdValues);
					i.putExtra("photoOri", photoOriValues);
					CustomPhotoGalleryActivity.this.setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		});
	}

	/**
	 * Fetches the micro thumbnail for a media-store id in doInBackground, then sets it on the
	 * given view in onPostExecute, which runs on the UI thread.
	 */
	private void loadThumbnail(ImageView vImage, final int photoId) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return MediaStore.Images.Thumbnails.getThumbnail(
						getApplicationContext().getContentResolver(), photoId,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				super.onPostExecute(bm);
				vImage.setImageBitmap(bm);
			}
		}.execute();
	}

	public class GalleryAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GalleryAdapter() {
			this.inflater = (LayoutInflater) CustomPhotoGalleryActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return CustomPhotoGalleryActivity.this.count;
		}

		/**
		 * Item and item id are both just the position; all per-image state lives in the activity's
		 * arrays.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ThumbHolder holder;
			// A new row is inflated with its holder stored as the view tag, and a recycled row
			// reuses that holder.
			if (convertView == null) {

				holder = new ThumbHolder();
				convertView = this.inflater
						.inflate(R.layout.custom_gallery_item, null);
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.imgThumb);

				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.chkImage);

				convertView.setTag(holder);
			} else {
				holder = (ThumbHolder) convertView.getTag();
			}
			// The position is stored as the view ids because the listeners read it back from
			// there, e.g. a row recycled from position 3 to 17 gets id 17 and then toggles
			// selected[17].
			holder.checkBox.setId(position);
			holder.thumb.setId(position);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					// Flips selected[id] and sets the box to match, so the array and the check box
					// agree after each click.
					if (CustomPhotoGalleryActivity.this.selected[id]) {
						cb.setChecked(false);
						CustomPhotoGalleryActivity.this.selected[id] = false;
					} else {
						cb.setChecked(true);
						CustomPhotoGalleryActivity.this.selected[id] = true;
					}
				}
			});
			holder.thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The thumbnail's own id also holds the position, but the box's id is read
					// here so that both listeners toggle the same entry.
					int id = holder.checkBox.getId();
					if (CustomPhotoGalleryActivity.this.selected[id]) {
						holder.checkBox.setChecked(false);
						CustomPhotoGalleryActivity.this.selected[id] = false;
					} else {
						holder.checkBox.setChecked(true);
						CustomPhotoGalleryActivity.this.selected[id] = true;
					}
				}
			});
			try {
				loadThumbnail(holder.thumb,
						CustomPhotoGalleryActivity.this.photoIds[position]);
			} catch (final Throwable e) {
			}
			// Reapplies the stored state so a recycled row shows its new position's selection
			// rather than the old one's.
			holder.checkBox
					.setChecked(CustomPhotoGalleryActivity.this.selected[position]);
			holder.position = position;
			return convertView;
		}
	}

	class ThumbHolder {
		ImageView thumb;
		CheckBox checkBox;
		int position;
	}

}
