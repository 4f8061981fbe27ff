package com.bramerel.collage.musically.grid.adfree;

import android.os.AsyncTask;

/**
 * The app's background work: an AsyncTask under the name its loaders extend.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
