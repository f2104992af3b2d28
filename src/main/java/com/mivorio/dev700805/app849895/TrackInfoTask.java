package com.mivorio.dev700805.app849895;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups (UrlTrackInfoTask, StreamTrackInfoTask,
 * AssetTrackInfoTask). The screens keep the running one in their field infoTask and cancel it
 * when the progress dialog is dismissed; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
