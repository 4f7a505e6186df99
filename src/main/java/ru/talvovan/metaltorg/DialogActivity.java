/*
 * Message screen driven entirely by intent. showDialogForActivity copies any extra intent, puts
 * the title, text and cancel flag under the constant keys, and starts DialogActivity from the
 * caller. onCreate reads the same keys back and builds the layout in code. DialogInfo's type is
 * not passed on, only its title and text.
 */
package ru.talvovan.metaltorg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.metaltorg.utils.BundleIntentUtils;
import ru.talvovan.metaltorg.utils.DialogInfo;
import ru.talvovan.metaltorg.utils.FontController;
import ru.talvovan.metaltorg.utils.RVSLog;

/**
 * A message to the user over the screen that sent it: the title, the text and "OK".
 */
public class DialogActivity extends Activity {

    public static final String DIALOG_TITLE_PARAM = "dialog_title";
    public static final String DIALOG_TEXT_PARAM = "dialog_text";
    public static final String DIALOG_CANCELABLE_PARAM = "dialog_cancelable";

    /**
     * bCancelable lets a touch outside the dialog close it. The extra intent may be null.
     */
    public static void showDialogForActivity(Activity activity, DialogInfo info, Intent extra, boolean bCancelable) {
        // A finishing or destroyed caller gets no dialog, so a reply that arrives late shows
        // nothing.
        if (!BaseActivity.isActivityValid(activity) || info == null)
            return;
        RVSLog.logInfo("DLG", info.title + ": " + info.text);
        // The copy keeps the caller's intent unchanged while carrying its extras along.
        Intent intent = extra != null ? new Intent(extra) : new Intent();
        intent.setClass(activity, DialogActivity.class);
        BundleIntentUtils.putParamToIntent(intent, DIALOG_TITLE_PARAM, info.title);
        BundleIntentUtils.putParamToIntent(intent, DIALOG_TEXT_PARAM, info.text);
        intent.putExtra(DIALOG_CANCELABLE_PARAM, bCancelable);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(BundleIntentUtils.getParamFromIntent(getIntent(), DIALOG_TITLE_PARAM, ""));
        // When the flag is missing it defaults to true, so the dialog closes on an outside touch.
        setFinishOnTouchOutside(getIntent().getBooleanExtra(DIALOG_CANCELABLE_PARAM, true));

        // 16dp converted for this display; at density 2.0 that is 32 pixels.
        int pad = FontController.getPixelsFromDP(16, this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(this);
        text.setText(BundleIntentUtils.getParamFromIntent(getIntent(), DIALOG_TEXT_PARAM, ""));
        // The text follows the user's message text size.
        FontController.setTextSizeToViewMedium(text);
        layout.addView(text);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}
