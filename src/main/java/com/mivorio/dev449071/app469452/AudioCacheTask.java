package com.mivorio.dev449071.app469452;

import android.os.AsyncTask;

/**
 * A background job on the audio cache, held by a screen while it runs.
 */
abstract class AudioCacheTask extends AsyncTask<Void, Void, Boolean> {
}
