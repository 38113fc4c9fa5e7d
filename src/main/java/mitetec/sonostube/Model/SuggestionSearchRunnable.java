/*
 * Fetches autocomplete suggestions for the query in run() and, when the result is non-null, posts
 * it back through the Handler so the adapter updates on the thread that built this object.
 */
package mitetec.SonosTube.Model;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestionSearchRunnable implements Runnable {
	private final String query;
	private final SuggestionListAdapter adapter;
	/**
	 * The no-argument Handler binds to the creating thread's Looper, so construct this on a Looper
	 * thread.
	 */
	private final Handler handler = new Handler();

	public SuggestionSearchRunnable(String query, SuggestionListAdapter adapter) {
		this.query = query;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		JSONArray response = YouTube.autocomplete(query);
		// A null response posts nothing, leaving the adapter unchanged.
		if (response != null) {
			handler.post(new SuggestionResultRunnable(response));
		}
	}

	private class SuggestionResultRunnable implements Runnable {
		private final JSONArray suggestions;

		private SuggestionResultRunnable(JSONArray suggestions) {
			this.suggestions = suggestions;
		}

		@Override
		public void run() {
			try {
				adapter.updateAdapter(suggestions);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
