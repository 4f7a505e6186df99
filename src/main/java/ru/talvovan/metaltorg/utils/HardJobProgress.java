package ru.talvovan.metaltorg.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A modal progress over the front screen while a long job runs. The job calls it from its
 * background thread; the dialog itself is shown and closed on the main thread.
 */
public class HardJobProgress {

    private static WeakReference<Activity> frontActivity = new WeakReference<Activity>(null);
    private static ProgressDialog progressDialog = null;

    /**
     * The screen the user sees now; BaseActivity sets it when it comes to the front.
     */
    public static void setFrontActivity(Activity activity) {
        frontActivity = new WeakReference<Activity>(activity);
    }

    public static void modalJobStarted(final String caption) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = frontActivity.get();
                if (activity == null || activity.isFinishing())
                    return;
                dismiss();
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(caption);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    public static void modalJobDone() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static void dismiss() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
        progressDialog = null;
    }
}
