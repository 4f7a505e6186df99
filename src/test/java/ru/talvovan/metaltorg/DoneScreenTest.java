/*
 * Covers the done page shown after a community is created. It renames the short name through
 * ChangeTalvovanCommunityNameActivity and feeds the result back, checks a rename refused because
 * the name is taken, sends invitations, and follows the finish button to the new community's
 * forum. Each test first creates the community through CommunityTestSupport.create, which leaves
 * the done page showing.
 */
package ru.talvovan.metaltorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import ru.talvovan.stubs.TalvovanServerStub;

@RunWith(RobolectricTestRunner.class)
public class DoneScreenTest extends CommunityTestSupport {

    private String address(CreateTalvovanCommunityActivity activity) {
        return ((TextView) activity.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText)).getText().toString();
    }

    /** Presses "Выбрать", types the name on the rename screen and presses OK. */
    private ChangeTalvovanCommunityNameActivity rename(CreateTalvovanCommunityActivity activity, String name, ShadowActivity.IntentForResult[] started) {
        // The rename screen is started for a result with request code 51. Its IntentForResult is
        // kept in started[0], so the caller can later deliver a result for that same request.
        click(activity, R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        started[0] = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(51, started[0].requestCode);
        // The rename screen is built from the intent the done page sent, and its field starts with
        // the current short name.
        ChangeTalvovanCommunityNameActivity screen = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, started[0].intent).setup().get();
        assertEquals(activity.currentCommunityName, ((TextView) screen.findViewById(R.id.changeCommunityNameEditText)).getText().toString());
        type(screen, R.id.changeCommunityNameEditText, name);
        click(screen, R.id.changeCommunityNameOkBtn);
        runTasks();
        return screen;
    }

    @Test
    public void renameUpdatesServerAndAddress() {
        CreateTalvovanCommunityActivity activity = openScreen();
        TalvovanServerStub.Community community = create(activity, "Металл Север");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];

        ChangeTalvovanCommunityNameActivity screen = rename(activity, "sever", started);
        // The server already holds the new short name before the done page hears about it.
        assertEquals("sever", community.minitel);
        assertTrue(screen.isFinishing());
        // The rename screen closes with RESULT_OK and returns the name under new_community_name.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("sever", result.getStringExtra("new_community_name"));

        // Delivering that result to the done page updates the address it shows.
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, result);
        assertTrue(address(activity).contains("communities.example/sever"));

        // A result with an empty name is ignored, so the address still shows sever.
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, new Intent().putExtra("new_community_name", ""));
        assertTrue(address(activity).contains("communities.example/sever"));
    }

    @Test
    public void takenNameIsRefusedAndOldOneStays() {
        // A first community, titled Альфа, gets the short name alfa, so renaming the second one to
        // alfa collides.
        create(openScreen(), "Альфа");
        CreateTalvovanCommunityActivity activity = openScreen();
        TalvovanServerStub.Community community = create(activity, "Бета");

        ChangeTalvovanCommunityNameActivity screen = rename(activity, "alfa", new ShadowActivity.IntentForResult[1]);
        // The server's reason is appended to the screen's message. The rename screen stays open
        // and the stored short name is unchanged.
        assertEquals("Не удалось сменить имя: name is taken", dialogText(screen));
        assertFalse(screen.isFinishing());
        assertEquals("beta", community.minitel);
    }

    @Test
    public void inviteSendsUsersToServer() {
        CreateTalvovanCommunityActivity activity = openScreen();
        TalvovanServerStub.Community community = create(activity, "Клуб");

        click(activity, R.id.bizonbizonCreateCommunityDoneBtnInvite);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        InviteUsersToTalvovanCommunityActivity screen = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
        // Entries are split at commas, and the space after the comma does not reach the server.
        type(screen, R.id.inviteUsersEditText, "ivanov, petrov@mail.example");
        click(screen, R.id.inviteUsersBtn);
        runTasks();

        assertEquals(List.of("ivanov", "petrov@mail.example"), community.invitedUsers);
        // A successful invite ends in a confirmation dialog on the invite screen.
        assertEquals("Приглашения отправлены", dialogText(screen));
    }

    @Test
    public void finishOpensForumOfNewCommunity() {
        CreateTalvovanCommunityActivity activity = openScreen();
        TalvovanServerStub.Community community = create(activity, "Клуб");

        // Finish starts the forum activity for the new community's id with forum_type 4, then
        // closes the creation screen.
        click(activity, R.id.bizonbizonCreateCommunityDoneBtnEnd);
        Intent forum = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.FORUM_ACTIVITY_CLASS, forum.getComponent().getClassName());
        assertEquals(community.id, forum.getIntExtra("forum_element_id", -1));
        assertEquals(4, forum.getIntExtra("forum_type", -1));
        assertTrue(activity.isFinishing());
    }
}
