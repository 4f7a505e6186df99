/*
 * Checks what the creation screen shows before anything is sent. It covers the type-choice start
 * page, the inner-organization kind that skips that page, the parents each type tile offers, back
 * and cancel, and how the closed checkbox locks the participant choice. parentIds reads the
 * element ids from the parent spinner, and shown compares a view's visibility with VISIBLE.
 */
package ru.talvovan.metaltorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.metaltorg.catalog.Element;
import ru.talvovan.metaltorg.db.MarketAppInfo;
import ru.talvovan.metaltorg.network.NClient;
import ru.talvovan.metaltorg.subscr.ForumPresentityHandler;

@RunWith(RobolectricTestRunner.class)
public class CreateTalvovanCommunityScreenTest extends CommunityTestSupport {

    private boolean shown(CreateTalvovanCommunityActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<Integer> parentIds(CreateTalvovanCommunityActivity activity) {
        List<Integer> ids = new ArrayList<Integer>();
        // A hidden parent row counts as no parents, so a test can compare it with an empty list.
        if (!shown(activity, R.id.talvovanCreateCommunityParentLayout))
            return ids;
        Spinner spinner = activity.findViewById(R.id.talvovanCreateCommunityParentSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            ids.add(((Element) spinner.getItemAtPosition(i)).getId());
        }
        return ids;
    }

    @Test
    public void opensOnTypeChoiceWithTitle() {
        CreateTalvovanCommunityActivity activity = openScreen();

        // The screen opens on the type choice, with both the form and the done page hidden.
        assertTrue(shown(activity, R.id.talvovanCreateCommunityChooseTypeScrollView));
        assertFalse(shown(activity, R.id.talvovanCreateCommunityScrollView));
        assertFalse(shown(activity, R.id.bizonbizonCreateCommunityDoneScrollView));
        assertEquals("Создать новый канал", activity.getActionBar().getTitle().toString());
        // The type tiles get a GradientDrawable background tinted with the primary color.
        GradientDrawable tile = (GradientDrawable) activity.findViewById(R.id.talvovanCreateCommnunityInOrgType).getBackground();
        assertEquals(activity.getColor(R.color.colorPrimary), tile.getColor().getDefaultColor());
    }

    @Test
    public void innerOrgKindOpensFormWithoutContacts() {
        // In this kind the form opens at once, with the inner-organization row shown and the phone
        // and parent rows hidden.
        MarketAppInfo.appKind = MarketAppInfo.APP_KIND_INNER_ORG;
        CreateTalvovanCommunityActivity activity = openScreen();

        assertTrue(shown(activity, R.id.talvovanCreateCommunityScrollView));
        assertTrue(shown(activity, R.id.talvovanCreateCommunityInnerOrgLayout));
        assertFalse(shown(activity, R.id.talvovanCreateCommunityPhoneLayout));
        assertFalse(shown(activity, R.id.talvovanCreateCommunityParentLayout));
        // The free option uses the inner-organization caption instead of the usual one.
        assertEquals(activity.getString(R.string.create_community_inner_org_participants_free_caption),
                ((RadioButton) activity.findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree)).getText().toString());
    }

    @Test
    public void typeTilesFillParentsAndBackReturns() {
        // The user already has parent 10 from setup. It now also gets 11 (type 1), 12 (type 5) and
        // id 10 again, and the forum presentities get types 3, 1 and 2.
        Element user = NClient.currentUser().userElement;
        user.getParents().add(new Element(11, 1, "ООО Бета"));
        user.getParents().add(new Element(12, 5, "Клуб"));
        user.getParents().add(new Element(10, 1, "ООО Альфа, ещё раз"));
        ForumPresentityHandler.presentityMap.put(new Element(20, 3, "Сообщество"), 1);
        ForumPresentityHandler.presentityMap.put(new Element(21, 1, "Организация"), 1);
        ForumPresentityHandler.presentityMap.put(new Element(22, 2, "Человек"), 1);
        CreateTalvovanCommunityActivity activity = openScreen();

        click(activity, R.id.talvovanCreateCommnunityInOrgTypeText);
        assertTrue(shown(activity, R.id.talvovanCreateCommunityScrollView));
        // The organization tile lists the type-1 parents once each, in order, giving 10 and 11.
        // The type-5 parent and the repeated 10 are not listed.
        assertEquals(List.of(10, 11), parentIds(activity));

        // Back from the form returns to the type choice instead of closing the screen.
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.talvovanCreateCommunityChooseTypeScrollView));
        assertFalse(shown(activity, R.id.talvovanCreateCommunityScrollView));

        click(activity, R.id.talvovanCreateCommnunityInCommunityTypeText);
        // The community tile lists the type-3 presentity instead, so only 20 appears.
        assertEquals(List.of(20), parentIds(activity));

        activity.onBackPressed();
        click(activity, R.id.talvovanCreateCommnunityNewTypeText);
        // The new-type tile offers no parent, so the parent row is hidden.
        assertEquals(List.of(), parentIds(activity));

        // Cancel closes the whole screen.
        click(activity, R.id.talvovanCreateCommunityCancelText);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedBoxLocksApproval() {
        CreateTalvovanCommunityActivity activity = openScreen();
        click(activity, R.id.talvovanCreateCommnunityNewTypeText);
        RadioButton free = activity.findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        RadioButton approval = activity.findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        // Free is the default participants choice.
        assertTrue(free.isChecked());

        // Closing the community forces approval and disables both radio buttons.
        click(activity, R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        assertTrue(approval.isChecked());
        assertFalse(free.isEnabled());
        assertFalse(approval.isEnabled());

        // Unticking the box enables both radio buttons again.
        click(activity, R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        assertTrue(free.isEnabled());
        assertTrue(approval.isEnabled());
    }
}
