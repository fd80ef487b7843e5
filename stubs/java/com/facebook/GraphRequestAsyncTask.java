// Stand-in for the Facebook SDK's GraphRequestAsyncTask: runs a GraphRequest off the main thread, callback on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, GraphResponse> {
    private final GraphRequest request;

    public GraphRequestAsyncTask(GraphRequest request) {
        this.request = request;
    }

    @Override
    protected GraphResponse doInBackground(Void... params) {
        return request.executeAndWait();
    }

    @Override
    protected void onPostExecute(GraphResponse response) {
        request.deliver(response);
    }
}
