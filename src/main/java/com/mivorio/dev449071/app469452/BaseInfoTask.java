package com.mivorio.dev449071.app469452;

import android.os.AsyncTask;

/**
 * A background lookup of a track's information: from an asset, from a remote file, or from a
 * Shoutcast server's status page. A screen holds the running one to cancel it.
 */
abstract class BaseInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
