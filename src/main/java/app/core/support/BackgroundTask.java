package app.core.support;

import android.os.AsyncTask;

/**
 * The app's background task: an AsyncTask whose callbacks are public, so the fragments'
 * tasks override them as public.
 */
public abstract class BackgroundTask<P, G, R> extends AsyncTask<P, G, R> {

    @Override
    public void onPreExecute() {
    }

    @Override
    public abstract R doInBackground(P... params);

    @Override
    public void onPostExecute(R result) {
    }

    @Override
    public void onProgressUpdate(G... values) {
    }
}
