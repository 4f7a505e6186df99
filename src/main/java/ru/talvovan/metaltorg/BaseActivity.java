/*
 * Base screen that the app's activities extend. onCreate sets up the action bar through
 * invalidateActionBarForActivity, which subclasses override to add their own title. onResume
 * registers the screen with HardJobProgress, so a modal progress appears on whatever screen the
 * user sees. The safeStart methods wrap activity launches: a failed start is logged with
 * getActivityCurrentStateDescription, which subclasses extend with their own state, and the caller
 * gets false instead of an exception. Static helpers build the forum intent and check whether an
 * activity can still show anything.
 */
package ru.talvovan.metaltorg;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import ru.talvovan.metaltorg.utils.HardJobProgress;
import ru.talvovan.metaltorg.utils.RVSLog;

/**
 * The base of the app's screens: the action bar, safe starts of other screens and the front screen
 * for HardJobProgress.
 */
public class BaseActivity extends Activity {

    /**
     * The target is named by a string, not a class reference, so the class is looked up only when
     * the intent starts; renaming that class breaks this without a compile error.
     */
    public static final String FORUM_ACTIVITY_CLASS = "ru.talvovan.metaltorg.ForumActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the window and its action bar exist. A subclass override
        // runs here, before that subclass has set its content view.
        invalidateActionBarForActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume moves the front screen here, so a progress started later attaches to this
        // screen.
        HardJobProgress.setFrontActivity(this);
    }

    /**
     * Shows the action bar with its title; screens override it to set their own title.
     */
    public void invalidateActionBarForActivity() {
        ActionBar actionBar = getActionBar();
        // A theme without an action bar gives null, and the screen goes on without one.
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(true);
    }

    public void setTitleForActivity(String title) {
        // A null title keeps the current one.
        if (title == null)
            return;
        setTitle(title);
    }

    /**
     * Lays the screen out again once it has content.
     */
    public void invalidateOptionalLayoutIfPossible() {
        View content = findViewById(android.R.id.content);
        if (content != null)
            content.requestLayout();
    }

    public Point getAvailableScreenSize() {
        // Taken in pixels from the resources' display metrics, not measured from this screen's
        // views.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public boolean safeStartIntent(Context context, Intent intent, String info) {
        if (context == null || intent == null)
            return false;
        // Any exception, such as no app able to handle the intent, is logged with this screen's
        // state and turned into false, so callers check the result instead of catching.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            RVSLog.logError("BA", String.format("safeStartIntent %s failed, %s", info, getActivityCurrentStateDescription()), e);
            return false;
        }
    }

    public boolean safeStartIntentForResult(Activity activity, Intent intent, int requestCode, String info) {
        if (activity == null || intent == null)
            return false;
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            RVSLog.logError("BA", String.format("safeStartIntentForResult %s failed, %s", info, getActivityCurrentStateDescription()), e);
            return false;
        }
    }

    /**
     * The intent that opens the forum of an element. The forum screen belongs to the wider app.
     */
    public static Intent getForumIntent(Context context, int elementId, int forumType, boolean bFlag, String param) {
        // Without a context the result is null, which callers must check before starting it.
        if (context == null)
            return null;
        Intent intent = new Intent();
        intent.setClassName(context, FORUM_ACTIVITY_CLASS);
        intent.putExtra("forum_element_id", elementId);
        intent.putExtra("forum_type", forumType);
        // All four extras are always put, including param when it is null.
        intent.putExtra("forum_flag", bFlag);
        intent.putExtra("forum_param", param);
        return intent;
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static LayoutInflater getOwnLayoutInflater(Context context) {
        return LayoutInflater.from(context);
    }

    /**
     * What the screen holds now, for the log.
     */
    public String getActivityCurrentStateDescription() {
        // Subclasses override this to add their ids to error logs; here it is only the class name.
        return getClass().getSimpleName();
    }
}
