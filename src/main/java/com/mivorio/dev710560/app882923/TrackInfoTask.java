package com.mivorio.dev710560.app882923;

import android.os.AsyncTask;

/**
 * A track-info fetch that a screen keeps while its progress dialog shows, and cancels with
 * cancel(true) when the dialog is cancelled or the screen goes. Subclasses deliver their result
 * to their callback from onPostExecute, so on the main thread; AsyncTask calls no onPostExecute
 * after cancel, so a cancelled task calls back nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
