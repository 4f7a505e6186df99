package ru.talvovan.metaltorg.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask that knows whether the screen it reports to is still there.
 */
public abstract class AsyncTaskWithValidate<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public abstract boolean isVisualActivityValid();
}
