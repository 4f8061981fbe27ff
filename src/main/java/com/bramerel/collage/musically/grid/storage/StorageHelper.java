/*
 * Builds a storage path by appending the app's directory string resource to the external storage
 * root.
 */
package com.bramerel.collage.musically.grid.storage;

import android.content.Context;
import android.os.Environment;

import com.bramerel.editor.square.collage.maker.R;

public class StorageHelper {

  public static String getStoragePath(Context context) {
    return Environment.getExternalStorageDirectory().toString() + context.getString(R.string.directory);
  }
}
