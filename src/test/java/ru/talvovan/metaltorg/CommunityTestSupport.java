package ru.talvovan.metaltorg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import ru.talvovan.metaltorg.catalog.Element;
import ru.talvovan.metaltorg.db.MarketAppInfo;
import ru.talvovan.metaltorg.network.NClient;
import ru.talvovan.metaltorg.subscr.ForumPresentityHandler;
import ru.talvovan.metaltorg.utils.TalvovanUsedWebLinks;
import ru.talvovan.stubs.TalvovanServerStub;

/**
 * A signed-in user (id 100, parent organization 10; inner org 55, inner root 77), the plain app kind
 * and the stand-in server that the app's server setting points at.
 */
public abstract class CommunityTestSupport {

    protected TalvovanServerStub server;
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUpApp() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        MarketAppInfo.appKind = MarketAppInfo.APP_KIND_PLAIN;
        ForumPresentityHandler.presentityMap.clear();
        Element user = new Element(100, 3, "Иван Петров");
        user.getParents().add(new Element(10, 1, "ООО Альфа"));
        NClient.setCurrentUser(new NClient.User(user, 55, 77));
        server = new TalvovanServerStub(0);
        System.setProperty(TalvovanUsedWebLinks.SERVER_SETTING, server.address());
    }

    @After
    public void tearDownApp() {
        server.stop();
        System.clearProperty(TalvovanUsedWebLinks.SERVER_SETTING);
        executor.shutdownNow();
    }

    protected CreateTalvovanCommunityActivity openScreen() {
        return Robolectric.buildActivity(CreateTalvovanCommunityActivity.class).setup().get();
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs the background part of the started tasks, then what they posted to the main thread. */
    protected void runTasks() {
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the dialog the screen opened last. */
    protected String dialogText(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(DialogActivity.DIALOG_TEXT_PARAM);
    }

    /** Creates a community of the "new" type with just a name, as the user would. */
    protected TalvovanServerStub.Community create(CreateTalvovanCommunityActivity activity, String title) {
        click(activity, R.id.talvovanCreateCommnunityNewTypeText);
        type(activity, R.id.talvovanCreateCommunityNameEditText, title);
        click(activity, R.id.talvovanCreateCommunityOkText);
        runTasks();
        return server.communities.get(activity.currentCommunityId);
    }
}
