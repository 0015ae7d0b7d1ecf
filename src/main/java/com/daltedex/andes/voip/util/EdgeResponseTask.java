/*
 * Runs the selector's getResponse on an AsyncTask background thread, filling the given results
 * list with the expected result value passed along. An IOException is only printed, and the task's
 * result is always null.
 */
package com.daltedex.andes.voip.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

class EdgeResponseTask extends AsyncTask<Void, Integer, Long> {
    EdgeResponseTask(EdgeSelector selector, List results, int expect_result) {
        this.selector = selector;
        this.results = results;
        expectedResult = expect_result;
    }

    final EdgeSelector selector;
    final List results;
    final int expectedResult;

    @Override
    protected Long doInBackground(Void... arg0) {
        try {
            selector.getResponse(results, expectedResult);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
