/*
 * Shows a saved collage image and offers share, back and home actions for it. onCreate reads
 * "imagePath" and "twitter_message" from the extras, finishing at once when extras exist but the
 * path is missing; it passes an existing file to SaveUtils.onImageSaved, displays it, reads its
 * EXIF orientation and wraps it in a single GalleryItem for the fullscreen viewer. With no extras
 * it shows the launcher icon instead. myClickHandler dispatches on the clicked view id, and
 * interstitials follow some actions unless AdFreeUtils reports ad-free or adsEnabled is false.
 */
package com.bramerel.collage.musically.grid.collage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.collage.musically.grid.adfree.AdFreeUtils;
import com.bramerel.collage.musically.grid.gallery.FullscreenFragment;
import com.bramerel.collage.musically.grid.gallery.GalleryItem;
import com.bramerel.collage.musically.grid.util.AppUtils;
import com.bramerel.editor.square.collage.maker.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SaveActivity extends AppCompatActivity {
	String imagePath, twitterMessage;
	/**
	 * Request code for the one share that is started for a result; onActivityResult matches it to
	 * show an interstitial on return.
	 */
	int instagramRequestCode = 335;
	private AdView adView;
	private InterstitialAd interstitialAd;
	/**
	 * Guards ad loading in onCreate and every interstitial call; when false, interstitialAd and
	 * adView stay null.
	 */
	boolean adsEnabled = true;
	private ArrayList<GalleryItem> galleryItems;

	public static String getAppLabel(Context context) {
		return context.getString(context.getApplicationInfo().labelRes);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
	 * mapped to false.
	 */
	public static boolean isPackageInstalled(final String packageName,
			Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * galleryItems stays null when the activity started without extras, so the button does nothing
	 * then; otherwise the single item opens at index 0 in the fullscreen container.
	 */
	private void openFullscreen() {
		if (this.galleryItems != null) {
			CollageFactory.showFullscreen(this, R.id.fml_save_fullscreen, galleryItems, 0);
		}
	}

	public void myClickHandler(View view) {
		// Caption with the app label and a store link for this package; only the first share
		// branch attaches it.
		String suffix = "\n\n" + this.getString(R.string.save_image_created)
				+ " " + getAppLabel(SaveActivity.this)
				+ ".\n\n https://play.google.com/store/apps/details?id="
				+ getPackageName();
		switch (view.getId()) {
		case R.id.share_image_whatsapp:
			// Each targeted share uses setPackage, so when that app is absent startActivity throws
			// and the catch shows a toast instead.
			try {
				Intent shareIntent = new Intent();
				File media = new File(imagePath);
				shareIntent.setType("image/*");
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(media));
				shareIntent.putExtra(Intent.EXTRA_TEXT, suffix);
				shareIntent.setPackage("com.whatsapp");
				this.startActivity(shareIntent);
				// The interstitial is requested right after the share activity is launched.
				if (!AdFreeUtils.isAdFree(this)
						&& adsEnabled) {
					AppUtils.showInterstitial(
							interstitialAd, SaveActivity.this,
							"SAVED_IMAGE_WHATSAPP");
				}
			} catch (Exception e) {
				Toast error = Toast.makeText(SaveActivity.this, this
						.getString(R.string.no_whatsapp_app), Toast.LENGTH_LONG);
				error.setGravity(Gravity.CENTER, error.getXOffset() / 2,
						error.getYOffset() / 2);
				error.show();
			}
			break;
		case R.id.share_image_instagram:
			try {
				Intent instagram = new Intent(Intent.ACTION_SEND);
				instagram.setType("image/*");
				instagram.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(imagePath)));
				instagram.putExtra(Intent.EXTRA_TEXT, twitterMessage);
				instagram.setPackage("com.instagram.android");
				// Started for a result so the interstitial can be shown when the user returns, in
				// onActivityResult.
				startActivityForResult(instagram, instagramRequestCode);
			} catch (Exception e1) {
				Toast error = Toast.makeText(SaveActivity.this, this
						.getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
				error.setGravity(Gravity.CENTER, error.getXOffset() / 2,
						error.getYOffset() / 2);
				error.show();
			}
			break;
		case R.id.share_image_facebook:
			try {
				Intent facebook = new Intent(Intent.ACTION_SEND);
				facebook.setType("image/*");
				facebook.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(imagePath)));
				facebook.setPackage("com.facebook.katana");
				this.startActivity(facebook);
			} catch (Exception e) {
				Toast error = Toast.makeText(SaveActivity.this, this
						.getString(R.string.no_face_app), Toast.LENGTH_LONG);
				error.setGravity(Gravity.CENTER, error.getXOffset() / 2,
						error.getYOffset() / 2);
				error.show();
			}
			break;
		case R.id.share_image_more:
			try {
				Intent more = new Intent(Intent.ACTION_SEND);
	            // No package is set, so any app that accepts image/jpeg can take it; nothing is
	            // started when imagePath is null, as it is after starting without extras.
	            more.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				more.setType("image/jpeg");
	            if (imagePath != null) {
	            	more.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
					this.startActivity(more);
				}
			} catch (Exception e) {
				Toast error = Toast.makeText(SaveActivity.this, this
						.getString(R.string.no_email_intent), Toast.LENGTH_LONG);
				error.setGravity(Gravity.CENTER, error.getXOffset() / 2,
						error.getYOffset() / 2);
				error.show();
			}
			break;
		case R.id.share_image_twitter:
			// This branch checks for the app up front instead of relying on a caught exception.
			if (isPackageInstalled(this.getString(R.string.twitter_package),
					this)) {
				AppUtils.shareOnTwitter(SaveActivity.this,
						twitterMessage, imagePath);
			} else {
				Toast error = Toast.makeText(SaveActivity.this, this
						.getString(R.string.save_image_no_twitter_app),
						Toast.LENGTH_LONG);
				error.setGravity(Gravity.CENTER, error.getXOffset() / 2,
						error.getYOffset() / 2);
				error.show();
			}
			break;
		case R.id.menu_back:
			finish();
			break;
		case R.id.menu_home:
			try {
				// Resolves this package's launcher activity by class name, finishes this screen
				// and restarts that activity with CLEAR_TOP, which removes any activities above it
				// in the task.
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
						getPackageName());
				ComponentName component = launchIntent.getComponent();
				String activityName = component.getClassName();
				final Class<?> activityClass = Class.forName(activityName);
				if (activityClass != null) {
					finish();
					Intent intent = new Intent(getApplicationContext(),
							activityClass);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(intent);
					if (!AdFreeUtils.isAdFree(this) && adsEnabled) {
						AppUtils.showInterstitial(
								interstitialAd, SaveActivity.this,
								"SAVED_IMAGE_HOME_BUTTON");
					}
				}

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save);

		ImageView savedImageView = (ImageView) findViewById(R.id.imvSaveImage);
		Bitmap bitmap = null;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			imagePath = b.getString("imagePath");
			// Finishing and returning here skips the image display and all ad setup.
			if (imagePath == null) {
				finish();
				return;
			}
			twitterMessage = b.getString("twitter_message");
			File file = new File(imagePath);
			// For a missing file nothing is displayed and onImageSaved is not called, but the
			// GalleryItem below is still built.
			if (file.exists()) {
				SaveUtils.onImageSaved(file.getAbsolutePath());
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				savedImageView.setImageBitmap(bitmap);
			}
			// Stays ORIENTATION_UNDEFINED when the EXIF data cannot be read, and that value is
			// what GalleryItem receives.
			int imageOrientation = ExifInterface.ORIENTATION_UNDEFINED;
			try {
				ExifInterface exifReader = new ExifInterface(imagePath);
				imageOrientation = exifReader.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.galleryItems = new ArrayList<GalleryItem>();
			this.galleryItems.add(new GalleryItem(this, imageOrientation, imagePath));
		} else {
			BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
			// A sample size of 4 decodes at a quarter of each side, e.g. a 192x192 icon becomes
			// 48x48.
			bfoOptions.inSampleSize = 4;
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.mipmap.ic_launcher, bfoOptions);
			if (bitmap != null) {
				savedImageView.setImageBitmap(bitmap);
			}
		}
		// The interstitial starts loading here so it may be ready by the time a share or home
		// action asks for it.
		if (adsEnabled) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(this
					.getString(R.string.interstital_ad_id));
			// ADMOB AD USAGE
			// START LOADING ADS
			interstitialAd.loadAd(new AdRequest.Builder().build());

			// BIND AD VIEW
			adView = (AdView) findViewById(R.id.adv_save_banner);
			// START LOADING ADS
			adView.loadAd(new AdRequest.Builder().build());
		}
		findViewById(R.id.btn_freestyle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openFullscreen();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adView is only assigned when adsEnabled, so the null check covers the case without ads.
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from that request shows the interstitial, whatever the resultCode.
		if (requestCode == instagramRequestCode
				&& !AdFreeUtils.isAdFree(this)
				&& adsEnabled) {
			AppUtils.showInterstitial(
					interstitialAd, SaveActivity.this,
					"SAVED_IMAGE_INSTAGRAM");
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the fullscreen fragment when it exists and f.isVisible() holds; otherwise it
		// falls through to the normal back behaviour.
		FullscreenFragment f = CollageFactory.findFullscreenFragment(this);
		if (f != null && f.isVisible()) {
			f.close();
		} else {
			super.onBackPressed();
		}
	}
}
