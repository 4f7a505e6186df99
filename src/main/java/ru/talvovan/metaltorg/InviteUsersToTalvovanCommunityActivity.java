/*
 * Screen that invites users to a community. The id comes from the "community_id_param" extra, a
 * different key from the one the name screen reads. The trimmed users text is posted with the id
 * through HttpPostFormTask, and the reply becomes one message shown in DialogActivity. The screen
 * stays open whatever the outcome, so the user can send again.
 */
package ru.talvovan.metaltorg;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import ru.talvovan.metaltorg.network.RVS;
import ru.talvovan.metaltorg.ustr.StringEx;
import ru.talvovan.metaltorg.utils.BundleIntentUtils;
import ru.talvovan.metaltorg.utils.DialogInfo;
import ru.talvovan.metaltorg.utils.HttpPostFormTask;

/**
 * Invites users, named in one text, to a community and tells the user what the server answered.
 */
public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    private EditText usersValue;
    /**
     * -1 when the extra is missing; it is still sent, as "-1".
     */
    private int communityId = -1;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setTitleForActivity("Пригласить участников");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_users_to_talvovan_community);

        communityId = BundleIntentUtils.getParamFromIntent(getIntent(), "community_id_param", -1);
        usersValue = (EditText) findViewById(R.id.inviteUsersEditText);
        findViewById(R.id.inviteUsersBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only one button is bound, so any non-null view sends the request.
        if (v == null)
            return;
        // A null or empty URL shows a message and sends nothing.
        String url = CreateTalvovanCommunityActivity.getCommunityChangeUrl(CreateTalvovanCommunityActivity.INVITE_USERS_TO_COMMUNITY_URL);
        if (url == null || url.length() == 0) {
            DialogActivity.showDialogForActivity(this, new DialogInfo("Приглашение участников", "Нет ссылки для приглашения участников", 0), null, true);
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("community_id", String.valueOf(communityId));
        // The whole field goes out as one "users" value; this code does not split it into names.
        map.put("users", StringEx.trimStr(usersValue.getText().toString()));
        new HttpPostFormTask(this, RVS.prepareUrlForTalvovan(url), map, "Приглашение участников") {
            @Override
            protected void onDone(String response, String errorText) {
                // Success needs the parsed "error" present and empty; a missing key counts as an
                // unknown format, and a non-empty value gets a failure prefix. Example: error=""
                // shows the sent message, and a reply with no "error" shows the unknown-format
                // text.
                if (errorText.length() == 0) {
                    errorText = StringEx.strDef(CreateTalvovanCommunityActivity.parseResponse(response).get("error"), "Неизвестный формат ответа");
                    if (errorText.length() > 0)
                        errorText = "Не удалось пригласить: " + errorText;
                }
                String text = errorText.length() > 0 ? errorText : "Приглашения отправлены";
                // The outer screen is named because this here is the task.
                DialogActivity.showDialogForActivity(InviteUsersToTalvovanCommunityActivity.this, new DialogInfo("Приглашение участников", text, 0), null, true);
            }
        }.execute();
    }

    @Override
    public String getActivityCurrentStateDescription() {
        return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId);
    }
}
