/*
 * Drives the community-creation screen from the form to the server. A full submit is checked
 * against the fields the server stored, and the inner-organization app kind against the parent it
 * sends. Failure paths are each checked for the error dialog they end in, and the static response
 * parser and error-text mapping are tested directly. Each test starts from CommunityTestSupport's
 * signed-in user, so the parent ids 10 and 77 and the owner id 100 come from there.
 */
package ru.talvovan.metaltorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ru.talvovan.metaltorg.db.MarketAppInfo;
import ru.talvovan.metaltorg.network.NClient;
import ru.talvovan.metaltorg.utils.TalvovanUsedWebLinks;
import ru.talvovan.stubs.TalvovanServerStub;

@RunWith(RobolectricTestRunner.class)
public class CreateCommunityTest extends CommunityTestSupport {

    /**
     * Fills only the name field, which is the one field a create needs.
     */
    private void fillName(CreateTalvovanCommunityActivity activity, String name) {
        type(activity, R.id.talvovanCreateCommunityNameEditText, name);
    }

    @Test
    public void createShowsAddressAndServerHoldsTheForm() {
        CreateTalvovanCommunityActivity activity = openScreen();
        // The in-organization tile makes the user's organization, id 10, the parent, which is why
        // parent_id is "10" below.
        click(activity, R.id.talvovanCreateCommnunityInOrgTypeText);
        fillName(activity, "Металл Север");
        // Padded with spaces so the expected "Прокат и трубы" shows the description is trimmed
        // before it is sent.
        type(activity, R.id.talvovanCreateCommunityDescriptionEditText, " Прокат и трубы ");
        type(activity, R.id.talvovanCreateCommunityPhoneEditText, "+7 900 000-00-00");
        type(activity, R.id.talvovanCreateCommunityEmailEditText, "sever@mail.example");
        type(activity, R.id.talvovanCreateCommunitSiteEditText, "sever.example");
        // Ticking the closed box is what makes closed_community "1".
        click(activity, R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        click(activity, R.id.talvovanCreateCommunityOkText);
        runTasks();

        // Id 1 is the first community the test server stored in this test.
        TalvovanServerStub.Community community = server.communities.get(1);
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("title", "Металл Север");
        // full_name is sent with the same text as title.
        expected.put("full_name", "Металл Север");
        expected.put("description", "Прокат и трубы");
        expected.put("phones", "+7 900 000-00-00");
        expected.put("emails", "sever@mail.example");
        expected.put("website", "sever.example");
        // is_company stays "0" even with the in-organization type.
        expected.put("is_company", "0");
        expected.put("parent_id", "10");
        expected.put("closed_community", "1");
        assertEquals(expected, community.fields);
        // The owner is the signed-in user, id 100.
        assertEquals(100, community.ownerId);

        // The Latin short name the create returns is kept on the activity and builds the address
        // shown on the done page.
        assertEquals("metall-sever", activity.currentCommunityName);
        assertTrue(activity.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView).getVisibility() == View.VISIBLE);
        String address = ((TextView) activity.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText)).getText().toString();
        assertTrue(address, address.contains("communities.example/metall-sever"));
        // The progress dialog shown while the request runs must be dismissed by the time the tasks
        // finish.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void innerOrgKindSendsParentFromNClientAndNoContacts() {
        // Set before the screen is opened, so the form is built for this kind.
        MarketAppInfo.appKind = MarketAppInfo.APP_KIND_INNER_ORG;
        CreateTalvovanCommunityActivity activity = openScreen();
        // No type tile is clicked, because in this kind the form opens directly.
        fillName(activity, "Отдел снабжения");
        click(activity, R.id.talvovanCreateCommunityOkText);
        runTasks();

        Map<String, String> fields = server.communities.get(1).fields;
        // The parent here is the inner root 77 from NClient.User, not the organization 10.
        assertEquals("77", fields.get("parent_id"));
        // free_access "1" comes from the free participants option, which is the form's default.
        assertEquals("1", fields.get("free_access"));
        assertFalse(fields.containsKey("phones") || fields.containsKey("emails") || fields.containsKey("website"));
    }

    /** Each failure ends in a dialog with the screen's text, and the form stays open. */
    @Test
    public void errorsShowDialogAndKeepForm() throws IOException {
        CreateTalvovanCommunityActivity activity = openScreen();
        // Only the type is chosen. Each check below is passed in turn by changing one thing, so
        // each submit reaches the next failure.
        click(activity, R.id.talvovanCreateCommnunityNewTypeText);

        // The name is still empty, so the first check fails.
        assertEquals("Не задано название", submit(activity));

        fillName(activity, "Клуб");
        // Once a name is set, a missing current user is the next failure.
        NClient.setCurrentUser(null);
        assertEquals("Неверно задан пользователь", submit(activity));

        // The create URL now points at a path the server does not serve, which gives the
        // connection error text.
        System.setProperty(TalvovanUsedWebLinks.SERVER_SETTING, server.address() + "/missing");
        assertEquals("Ошибка соединения с сервером", submit(activity));

        // A plain HTTP server on a free port (port 0) answers 200 with whatever reply[0] holds at
        // the time of the request.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One-element array, so the handler lambda sees the text set later.
        final String[] reply = {""};
        other.createContext("/", exchange -> {
            byte[] bytes = reply[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is used for the empty reply.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        System.setProperty(TalvovanUsedWebLinks.SERVER_SETTING, "http://127.0.0.1:" + other.getAddress().getPort());
        // A 200 with an empty body counts as no response.
        assertEquals("Не удалось получить ответ", submit(activity));
        reply[0] = "<html>";
        // A body that is not JSON gives the unknown-format text.
        assertEquals("Неизвестный формат ответа", submit(activity));
        // Once stopped, nothing listens on that port, so the next submit cannot connect at all and
        // gets the send-failure text.
        other.stop(0);

        assertEquals("Ошибка отправки - не удалось сделать запрос на сервер", submit(activity));

        // An empty server setting makes the create URL empty. The screen refuses at once, so
        // dialogText is read without runTasks.
        System.setProperty(TalvovanUsedWebLinks.SERVER_SETTING, "");
        click(activity, R.id.talvovanCreateCommunityOkText);
        assertEquals("Нет ссылки для создания сообщества", dialogText(activity));

        // None of the attempts stored a community, and the form is still showing.
        assertTrue(server.communities.isEmpty());
        assertTrue(activity.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility() == View.VISIBLE);
    }

    /**
     * getNextStartedActivity pops the started intent, so each submit reads the dialog of its own
     * attempt.
     */
    private String submit(CreateTalvovanCommunityActivity activity) {
        click(activity, R.id.talvovanCreateCommunityOkText);
        runTasks();
        return dialogText(activity);
    }

    @Test
    public void parseResponseAndErrorTextRules() {
        // A plain "error" string is passed through unchanged.
        assertEquals("invalid user", CreateTalvovanCommunityActivity.parseResponse("{\"error\": \"invalid user\"}").get("error"));
        // An "errors" array is given back as its JSON text under the key "error".
        assertEquals("[\"a\"]", CreateTalvovanCommunityActivity.parseResponse("{\"errors\": [\"a\"]}").get("error"));
        // An empty array under "error" gives an empty string.
        assertEquals("", CreateTalvovanCommunityActivity.parseResponse("{\"error\": []}").get("error"));
        // An object under "error" comes back as compact JSON text, without the spaces of the
        // input.
        assertEquals("{\"code\":1}", CreateTalvovanCommunityActivity.parseResponse("{\"error\": {\"code\": 1}}").get("error"));
        HashMap<String, String> noCompany = CreateTalvovanCommunityActivity.parseResponse("{}");
        // With no company object, both error and minitel read as empty strings, not null.
        assertEquals("", noCompany.get("error"));
        assertEquals("", noCompany.get("minitel"));
        HashMap<String, String> company = CreateTalvovanCommunityActivity.parseResponse("{\"company\": {\"id\": 5, \"minitel\": \"klub\", \"photo_id\": null}}");
        // Company fields come back as text: the number 5 gives "5" and a JSON null gives "".
        assertEquals("5", company.get("id"));
        assertEquals("klub", company.get("minitel"));
        assertEquals("", company.get("photo_id"));
        // Text that does not parse gives a map with no "error" key, so get returns null.
        assertNull(CreateTalvovanCommunityActivity.parseResponse("not json").get("error"));

        // Known server messages map to the screen's own texts.
        assertEquals("Неверно задан пользователь", CreateTalvovanCommunityActivity.invalidateErrorText("Invalid User id"));
        assertEquals("Не удалось создать сообщество", CreateTalvovanCommunityActivity.invalidateErrorText("Failed to create community or organization"));
        // Anything else, including the raw errors JSON and null, becomes the generic unknown-error
        // text.
        assertEquals("Неизвестная ошибка", CreateTalvovanCommunityActivity.invalidateErrorText("[\"a\"]"));
        assertEquals("Неизвестная ошибка", CreateTalvovanCommunityActivity.invalidateErrorText(null));
    }
}
