/*
 * Stand-in for the phone's launcher and the app's sign-in, which are outside this code: signs a user
 * in, opens CreateTalvovanCommunityActivity under Robolectric as the launcher would, and prints what
 * the screen shows. Not part of the test run; README.md gives the command.
 */
package ru.talvovan.stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.metaltorg.CreateTalvovanCommunityActivity;
import ru.talvovan.metaltorg.catalog.Element;
import ru.talvovan.metaltorg.network.NClient;

@RunWith(RobolectricTestRunner.class)
public class CommunityScreenLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(CommunityScreenLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Element user = new Element(100, 3, "Иван Петров");
        user.getParents().add(new Element(10, 1, "ООО Альфа"));
        NClient.setCurrentUser(new NClient.User(user, 10, 10));

        CreateTalvovanCommunityActivity activity = Robolectric.buildActivity(CreateTalvovanCommunityActivity.class).setup().get();
        System.out.println("[" + activity.getActionBar().getTitle() + "]");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
