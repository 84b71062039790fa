package support;

import android.os.AsyncTask;

/**
 * A background task, as AsyncTask runs it, that can be cancelled without arguments.
 */
public abstract class AsyncLoadTask<P, Q, R> extends AsyncTask<P, Q, R> {

	/**
	 * Cancels the task, interrupting it if it runs.
	 */
	public void cancel() {
		// true interrupts the worker thread, and onCancelled runs instead of onPostExecute.
		cancel(true);
	}
}
