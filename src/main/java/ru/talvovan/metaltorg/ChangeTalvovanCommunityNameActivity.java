/*
 * Screen that edits a community's unique name. It reads the "community_id" and
 * "community_initial_name" extras and fills the edit field with the name. On OK it posts the id
 * and the trimmed name, as "minitel", through HttpPostFormTask. The reply comes back on the main
 * thread to onNameChanged, which either shows the error in DialogActivity and keeps the screen
 * open for another try, or finishes with RESULT_OK. Cancel finishes without setting a result.
 */
package ru.talvovan.metaltorg;

import android.content.Intent;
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
 * Changes the unique name of a community on the server and returns it as "new_community_name".
 */
public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameValue;
    /**
     * -1 when the intent had no id; the request still sends it, as "-1".
     */
    private int communityId = -1;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setTitleForActivity("Уникальное имя сообщества");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_talvovan_community_name);

        communityId = BundleIntentUtils.getParamFromIntent(getIntent(), "community_id", -1);
        nameValue = (EditText) findViewById(R.id.changeCommunityNameEditText);
        nameValue.setText(BundleIntentUtils.getParamFromIntent(getIntent(), "community_initial_name", ""));
        findViewById(R.id.changeCommunityNameOkBtn).setOnClickListener(this);
        findViewById(R.id.changeCommunityNameCancelBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        // Any view other than Cancel counts as OK.
        if (v.getId() == R.id.changeCommunityNameCancelBtn) {
            finish();
            return;
        }
        // A null or empty URL means the change can't be made, so the user gets a message and no
        // request is sent.
        String url = CreateTalvovanCommunityActivity.getCommunityChangeUrl(CreateTalvovanCommunityActivity.CHANGE_COMMUNITY_UNIQUE_NAME_URL);
        if (url == null || url.length() == 0) {
            DialogActivity.showDialogForActivity(this, new DialogInfo("Смена имени сообщества", "Нет ссылки для смены имени сообщества", 0), null, true);
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("community_id", String.valueOf(communityId));
        // An empty field still goes out, as an empty name.
        map.put("minitel", StringEx.trimStr(nameValue.getText().toString()));
        // prepareUrlForTalvovan adds the signed-in user's id, and the caption is shown in the
        // modal progress.
        new HttpPostFormTask(this, RVS.prepareUrlForTalvovan(url), map, "Смена имени сообщества") {
            @Override
            protected void onDone(String response, String errorText) {
                // The task calls onDone only while this screen is still valid, so onNameChanged
                // may finish it.
                onNameChanged(response, errorText);
            }
        }.execute();
    }

    /**
     * On success the screen closes with the server's new name; otherwise it stays and tells why.
     */
    private void onNameChanged(String response, String errorText) {
        String newName = "";
        // An empty errorText means the server answered. Success needs the parsed "error" present
        // and empty and "minitel" non-empty; a missing "error" key counts as an unknown format.
        // Example: error="" and minitel="abc" returns "abc"; error="taken" shows the failure
        // prefix followed by "taken".
        if (errorText.length() == 0) {
            HashMap<String, String> map = CreateTalvovanCommunityActivity.parseResponse(response);
            errorText = StringEx.strDef(map.get("error"), "Неизвестный формат ответа");
            newName = StringEx.strDef(map.get("minitel"), "");
            if (errorText.length() > 0)
                errorText = "Не удалось сменить имя: " + errorText;
            else if (newName.length() == 0)
                errorText = "Неизвестный формат ответа";
        }
        if (errorText.length() > 0) {
            DialogActivity.showDialogForActivity(this, new DialogInfo("Смена имени сообщества", errorText, 0), null, true);
            return;
        }
        Intent data = new Intent();
        BundleIntentUtils.putParamToIntent(data, "new_community_name", newName);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // Example: a screen opened without the id extra logs ">communityId=-1".
        return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d", communityId);
    }
}
