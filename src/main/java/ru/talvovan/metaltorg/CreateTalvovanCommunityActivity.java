/*
 * Runs a community-creation flow in three screens: choosing where the new community sits, filling
 * in a form, and a final screen showing the unique name the server assigned. setStage switches
 * between the three scroll views and resets currentCommunityId and currentCommunityName whenever
 * it enters the choose or form screen. The OK button gathers the form fields into a string map
 * with getCommunityParameters and starts httpPostCreateCommunityTask, which posts them as
 * multipart form data together with the optional logo. On success, onPostExecute stores the
 * returned id and unique name and moves to the final screen. The logo's Uri and MIME type are
 * shared state: onActivityResult sets them after a gallery or camera pick, and the task reads them
 * when OK is pressed. Some MarketAppInfo modes skip the choose screen and leave the phone, e-mail
 * and site fields out.
 */
package ru.talvovan.metaltorg;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.metaltorg.catalog.Element;
import ru.talvovan.metaltorg.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.metaltorg.db.MarketAppInfo;
import ru.talvovan.metaltorg.network.NClient;
import ru.talvovan.metaltorg.network.RVS;
import ru.talvovan.metaltorg.subscr.ForumPresentityHandler;
import ru.talvovan.metaltorg.ustr.StringEx;
import ru.talvovan.metaltorg.utils.AsyncTaskWithValidate;
import ru.talvovan.metaltorg.utils.TalvovanUsedWebLinks;
import ru.talvovan.metaltorg.utils.BundleIntentUtils;
import ru.talvovan.metaltorg.utils.CameraUtils;
import ru.talvovan.metaltorg.utils.CustomMovementMethod;
import ru.talvovan.metaltorg.utils.DialogInfo;
import ru.talvovan.metaltorg.utils.FontController;
import ru.talvovan.metaltorg.utils.GraphicUtils;
import ru.talvovan.metaltorg.utils.HardJobProgress;
import ru.talvovan.metaltorg.utils.ImagesFromIntentCollector;
import ru.talvovan.metaltorg.utils.JsonEx;
import ru.talvovan.metaltorg.utils.OldCompat;
import ru.talvovan.metaltorg.utils.RVSLog;
import ru.talvovan.metaltorg.utils.ResImages;
import ru.talvovan.metaltorg.utils.UrlConnectionUtils;

/**
 * One onClick handles every button and tile in all three screens, switching on the view id, so
 * every new clickable view needs a case there and a setOnClickListener(this) call in onCreate.
 */
public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    public static final String TALVOVAN_BTN_LOAD_LOGO_COLOR = "#7492C9";
    /**
     * Hex color strings that are handed to Color.parseColor when the buttons are styled. A
     * malformed value would throw IllegalArgumentException during onCreate.
     */
    public static final String TALVOVAN_BTN_OK_COLOR = "#00B300";
    public static final String TALVOVAN_BTN_CANCEL_COLOR = "#BFBFBF";

    /**
     * Screen indexes 0, 1 and 2 for setStage. Any other value falls into its default branch, which
     * behaves like CHOOSE_TYPE_STAGE.
     */
    public static final int CHOOSE_TYPE_STAGE = 0;
    public static final int CREATE_COMMUNITY_STAGE = CHOOSE_TYPE_STAGE + 1;
    public static final int COMMUNITY_ADD_PARAMS_STAGE = CREATE_COMMUNITY_STAGE + 1;

    /**
     * Keys for getCommunityChangeUrl. An unknown key returns null, and the OK handler treats null
     * the same as an empty URL.
     */
    public static final int CREATE_COMMUNITY_URL = 0;
    public static final int CHANGE_COMMUNITY_UNIQUE_NAME_URL = CREATE_COMMUNITY_URL + 1;
    public static final int INVITE_USERS_TO_COMMUNITY_URL = CHANGE_COMMUNITY_UNIQUE_NAME_URL + 1;

    /**
     * Values for setStage's second argument that choose which list fills the parent spinner.
     * Callers pass -1 when neither applies, and then the spinner is not filled at all.
     */
    public static final int PARENT_IS_ORG = 0;
    public static final int PARENT_IS_COMMUNITY = PARENT_IS_ORG + 1;

    private ScrollView createCommunityScrollView;
    private LinearLayout orgTypeLayout;
    private LinearLayout communityTypeLayout;
    private LinearLayout newTypeLayout;
    private TextView orgTypeText;
    private TextView newTypeText;
    private TextView communityTypeText;
    private LinearLayout parentLayout;
    private TextView parentTextView;
    private EditText nameValue;
    private EditText descriptionValue;
    private EditText phoneValue;
    private EditText emailValue;
    private EditText siteValue;
    private LinearLayout talvovanCreateCommunityPhoneLayout;
    private LinearLayout talvovanCreateCommunityEmailLayout;
    private LinearLayout talvovanCreateCommunitSitelLayout;
    private TextView nameTextView;
    private TextView descriptionTextView;
    private TextView phoneTextView;
    private TextView emailTextView;
    private TextView siteTextView;
    private TextView logoTextView;
    private TextView loadLogoOrPhotoText;
    private TextView btnOkText;
    private TextView btnCancelText;
    private LinearLayout previewLayout;
    private TextView participantsTextView;
    private TextView participantsEmptyTextView;
    private ImageView previewImg;
    private TextView deletePreviewImg;
    private CheckBox cbPrivateCommunity;
    private RadioGroup participantsRadioGroup;
    private RadioButton rbFree;
    private RadioButton rbNeedApprovement;
    private LinearLayout talvovanCreateCommunityInnerOrgLayout;
    private TextView talvovanCreateCommunityInnerOrgTitleTextView;

    /**
     * Exactly one of these two views or createCommunityScrollView is made visible by each
     * successful setStage call. All three start hidden in onCreate.
     */
    private ScrollView createCommunityScrollView_stage0;
    private ScrollView communityDecorateScrollView_stage2;
    private TextView communityDoneUrlText;
    private TextView communityDoneUrlCaptionText;
    private TextView communityDoneInviteText;
    private Button communityDoneChangeNameBtn;
    private Button communityDoneInviteUsersBtn;
    private Button communityDoneEndBtn;

    /**
     * Holds the unique name returned by the server as "minitel". setStage sets it to null when it
     * enters the choose or form screen, so readers must not assume the initial empty string. It is
     * public because the static task class writes it directly.
     */
    public String currentCommunityName = "";
    /**
     * Stays -1 until a creation succeeds. The End button opens the forum only when this is above
     * 0, and COMMUNITY_ADD_PARAMS_STAGE requires it to be at least 0.
     */
    public int currentCommunityId = -1;

    private Spinner parentSpinner;
    private ParentCommunityAdapter parentAdapter;

    /**
     * Backing list owned by the activity and shared with parentAdapter. fillParentSpinner refills
     * this same list in place, so the adapter sees the new content after notifyDataSetChanged
     * without being replaced.
     */
    private ArrayList<Element> parentElements = new ArrayList<Element>();

    /**
     * Form labels that invalidateCaptions gives one common width, so the edit fields beside them
     * line up in a column.
     */
    private ArrayList<TextView> captions = new ArrayList<TextView>();

    /**
     * Both sizes come from the messages font size in onCreate. defaultFontSizeSP is multiplied by
     * 1.0, so the two are currently equal but can be tuned separately.
     */
    private float defaultFontSizeSP = 0;
    private float doneResFontSizeSP = 0;

    /**
     * Computed lazily on first use, with -1 as the "not yet computed" marker, as 85% of the
     * messages font size. For example, 16 sp gives 13.6 sp. The value is then cached for the
     * activity's lifetime, so a later change of the font setting is not picked up here.
     */
    public float getTextSizeForSpinner() {
        if (textSizeForSpinner < 0) {
            textSizeForSpinner = FontAdjustmentRepresentationController.getMessagesTextSPSize() * 0.85f;
        }
        return textSizeForSpinner;
    }
    private float textSizeForSpinner = -1;

    /**
     * Set together only after a picked image decodes successfully in onActivityResult.
     * clearAllFields and the delete-preview click clear both. The OK handler passes both to the
     * upload task, which attaches a logo only when both are non-null.
     */
    private String avatarMimeType = null;
    private Uri avatarUrl = null;

    @Override
    public void invalidateActionBarForActivity() {
        // The super call runs first so the title set here is not overwritten by the base class's
        // own action bar setup.
        super.invalidateActionBarForActivity();
        setTitleForActivity("Создать новый канал");
        invalidateOptionalLayoutIfPossible();
    }


    /**
     * Applies the app font at the given size and then forces black text. Callers that want another
     * color must set it after this call, as the three-argument overload and several onCreate lines
     * do.
     */
    public void setFontToTextView(TextView tv, float defFontSP) {
        if (tv == null)
            return;
        FontController.setFontToChild(tv, this, defFontSP);
        tv.setTextColor(Color.parseColor("#000000"));
    }

    public void setFontToTextView(TextView tv, float defFontSP, String color) {
        // The color given here replaces the black set by the two-argument overload, because it is
        // applied afterwards.
        setFontToTextView(tv, defFontSP);
        tv.setTextColor(Color.parseColor(color));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talvovan_community);

        // Both sizes are read before any view is styled, because every setFontToTextView and
        // setFontToChild call below depends on them.
        doneResFontSizeSP = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        defaultFontSizeSP = doneResFontSizeSP * 1.0f;

        createCommunityScrollView_stage0 = (ScrollView)findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        createCommunityScrollView = (ScrollView)findViewById(R.id.talvovanCreateCommunityScrollView);
        // Keeps the scrollbar permanently visible on the long form instead of letting it fade out.
        createCommunityScrollView.setScrollbarFadingEnabled(false);

        communityDecorateScrollView_stage2 = (ScrollView)findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        communityDecorateScrollView_stage2.setScrollbarFadingEnabled(false);

        communityDoneUrlText = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        FontController.setTextSizeToViewMedium(communityDoneUrlText);

        communityDoneUrlCaptionText = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        FontController.setTextSizeToViewMedium(communityDoneUrlCaptionText);

        communityDoneInviteText = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        FontController.setTextSizeToViewMedium(communityDoneInviteText);

        communityDoneChangeNameBtn = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        FontController.setTextSizeToViewMedium(communityDoneChangeNameBtn);

        communityDoneInviteUsersBtn = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        FontController.setTextSizeToViewMedium(communityDoneInviteUsersBtn);

        communityDoneEndBtn = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        FontController.setTextSizeToViewMedium(communityDoneEndBtn);

        communityDoneChangeNameBtn.setOnClickListener(this);
        communityDoneInviteUsersBtn.setOnClickListener(this);
        communityDoneEndBtn.setOnClickListener(this);


        // Everything is hidden here, and the setStage call at the end of onCreate decides which
        // screen appears.
        createCommunityScrollView_stage0.setVisibility(View.GONE);
        createCommunityScrollView.setVisibility(View.GONE);
        communityDecorateScrollView_stage2.setVisibility(View.GONE);

        orgTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInOrgType);
        communityTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        newTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityNewType);
        // Recolors the three type tiles with colorPrimary. The tiles' backgrounds must be
        // GradientDrawables for this to take effect.
        invalidateLayoutBg(orgTypeLayout);
        invalidateLayoutBg(communityTypeLayout);
        invalidateLayoutBg(newTypeLayout);

        orgTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        FontController.setTextSizeToViewMedium(orgTypeText);

        communityTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        FontController.setTextSizeToViewMedium(communityTypeText);

        newTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        FontController.setTextSizeToViewMedium(newTypeText);

        // All three type labels reach the same onClick case. getAddParamFromId turns the clicked
        // id into the parent kind passed to setStage.
        orgTypeText.setOnClickListener(this);
        communityTypeText.setOnClickListener(this);
        newTypeText.setOnClickListener(this);

        parentLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityParentLayout);
        // Stays hidden until fillParentSpinner finds at least one candidate parent. While it is
        // hidden, getParentId returns -1 outside the special app modes.
        parentLayout.setVisibility(View.GONE);
        talvovanCreateCommunityInnerOrgLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        talvovanCreateCommunityInnerOrgLayout.setVisibility(View.GONE);
        talvovanCreateCommunityPhoneLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        talvovanCreateCommunityEmailLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityEmailLayout);
        talvovanCreateCommunitSitelLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunitSitelLayout);

        parentSpinner = (Spinner) findViewById(R.id.talvovanCreateCommunityParentSpinner);

        parentTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParentTextView);
        FontController.setTextSizeToViewMedium(parentTextView);
        talvovanCreateCommunityInnerOrgTitleTextView = (TextView) findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        FontController.setTextSizeToViewMedium(talvovanCreateCommunityInnerOrgTitleTextView);

        nameTextView = (TextView) findViewById(R.id.talvovanCreateCommunityNameTextView);
        FontController.setTextSizeToViewMedium(nameTextView);
        descriptionTextView = (TextView) findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        FontController.setTextSizeToViewMedium(descriptionTextView);
        phoneTextView = (TextView) findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        FontController.setTextSizeToViewMedium(phoneTextView);
        emailTextView = (TextView) findViewById(R.id.talvovanCreateCommunityEmailTextView);
        FontController.setTextSizeToViewMedium(emailTextView);
        siteTextView = (TextView) findViewById(R.id.talvovanCreateCommunitSiteTextView);
        FontController.setTextSizeToViewMedium(siteTextView);
        logoTextView = (TextView) findViewById(R.id.talvovanCreateCommunityLogoTextView);
        participantsTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        participantsEmptyTextView =  (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);

        talvovanCreateCommunityInnerOrgTitleTextView.setText(StringEx.safeGetStringFromRes(this, R.string.create_community_inner_org_description));

        // The order of this list is also the order in which getMaxWidthOfCaptions measures the
        // labels. Any label added here is both restyled by the loop below and resized by
        // invalidateCaptions.
        captions.add(parentTextView);
        captions.add(nameTextView);
        captions.add(descriptionTextView);
        captions.add(phoneTextView);
        captions.add(emailTextView);
        captions.add(siteTextView);
        captions.add(logoTextView);
        captions.add(participantsTextView);
        captions.add(participantsEmptyTextView);

        // Each caption gets the app font and black text. The green color on two of them has to be
        // set after this loop, or it would be overwritten.
        for (int i = 0; i < captions.size(); i++) {
            setFontToTextView(captions.get(i), defaultFontSizeSP);
        }

        setFontToTextView(talvovanCreateCommunityInnerOrgTitleTextView, defaultFontSizeSP);
        setFontToTextView(orgTypeText, doneResFontSizeSP, "#FFFFFF");
        setFontToTextView(communityTypeText, doneResFontSizeSP, "#FFFFFF");
        setFontToTextView(newTypeText, doneResFontSizeSP, "#FFFFFF");
        // Marks the parent and name captions in green, set after the black text from the loop
        // above.
        parentTextView.setTextColor(Color.parseColor("#20A648"));
        nameTextView.setTextColor(Color.parseColor("#20A648"));

        nameValue = (EditText) findViewById(R.id.talvovanCreateCommunityNameEditText);
        descriptionValue = (EditText) findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        phoneValue = (EditText) findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        emailValue = (EditText) findViewById(R.id.talvovanCreateCommunityEmailEditText);
        siteValue = (EditText) findViewById(R.id.talvovanCreateCommunitSiteEditText);

        FontController.setFontToChild(nameValue, this, defaultFontSizeSP);
        FontController.setFontToChild(descriptionValue, this, defaultFontSizeSP);
        FontController.setFontToChild(phoneValue, this, defaultFontSizeSP);
        FontController.setFontToChild(emailValue, this, defaultFontSizeSP);
        FontController.setFontToChild(siteValue, this, defaultFontSizeSP);

        loadLogoOrPhotoText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        loadLogoOrPhotoText.setOnClickListener(this);
        setFontToTextView(loadLogoOrPhotoText, defaultFontSizeSP);
        // White is set after setFontToTextView because that call forces black.
        loadLogoOrPhotoText.setTextColor(Color.parseColor("#FFFFFF"));

        btnOkText = (TextView) findViewById(R.id.talvovanCreateCommunityOkText);
        btnCancelText = (TextView) findViewById(R.id.talvovanCreateCommunityCancelText);
        // Both text-view buttons get weight 1 in a LinearLayout, so they share their row equally.
        invalidateTextViewBtn(btnOkText, TALVOVAN_BTN_OK_COLOR);
        invalidateTextViewBtn(btnCancelText, TALVOVAN_BTN_CANCEL_COLOR);
        btnOkText.setOnClickListener(this);
        btnCancelText.setOnClickListener(this);

        previewLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        previewImg = (ImageView) findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        deletePreviewImg = (TextView) findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        // The preview stays hidden until onActivityResult decodes a picked image. While it is
        // hidden, the "load logo" label is the visible control.
        previewLayout.setVisibility(View.GONE);
        deletePreviewImg.setOnClickListener(this);
        setFontToTextView(deletePreviewImg, defaultFontSizeSP);

        cbPrivateCommunity = (CheckBox)findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // The three inner and one-org modes use different wording for the closed checkbox and the
        // free-access option. The same condition is repeated for rbFree below.
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp()|| MarketAppInfo.isInnerComApp()) {
            cbPrivateCommunity.setText(StringEx.safeGetStringFromRes(this, R.string.create_community_inner_org_participants_caption));
        } else {
            cbPrivateCommunity.setText(StringEx.safeGetStringFromRes(this, R.string.create_community_participants_caption));
        }
        rbFree = (RadioButton)findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp()|| MarketAppInfo.isInnerComApp()) {
            rbFree.setText(StringEx.safeGetStringFromRes(this, R.string.create_community_inner_org_participants_free_caption));
        } else {
            rbFree.setText(StringEx.safeGetStringFromRes(this, R.string.create_community_participants_free_caption));
        }
        rbNeedApprovement = (RadioButton)findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        participantsRadioGroup = (RadioGroup) findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);

        // Starts as an open community with the access choice enabled. The listener below is
        // attached after this call, so this setChecked(false) does not trigger it.
        cbPrivateCommunity.setChecked(false);
        participantsRadioGroup.setEnabled(true);

        FontController.setDefaultTypefaceToView(cbPrivateCommunity, this);
        FontController.setTextSizeToView(cbPrivateCommunity, defaultFontSizeSP);
        FontController.setDefaultTypefaceToView(rbFree, this);
        FontController.setTextSizeToView(rbFree, defaultFontSizeSP);
        FontController.setDefaultTypefaceToView(rbNeedApprovement, this);
        FontController.setTextSizeToView(rbNeedApprovement, defaultFontSizeSP);

        // a closed community always requires approval, so the access choice is locked
        cbPrivateCommunity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setRadioGroupEnabled(!isChecked);
                if (isChecked) {
                    if (rbNeedApprovement != null)
                        rbNeedApprovement.setChecked(true);
                }
            }
        });

        // Must run after the captions have their text and font, because it measures their current
        // text to pick the common width.
        invalidateCaptions();

        initDoneStage();

        // In one-org and inner-org modes the choose screen is skipped and the form opens with
        // PARENT_IS_ORG. isInnerComApp is not part of this check, so those builds start on the
        // choose screen.
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp()) {
            setStage(CREATE_COMMUNITY_STAGE, PARENT_IS_ORG);
        } else {
            setStage(CHOOSE_TYPE_STAGE, -1);
        }
    }

    /**
     * Returns the form to its initial state. setStage calls it each time the form screen is
     * entered, so switching type on the choose screen never carries old input over. The parent
     * layout is hidden here and shown again only if fillParentSpinner finds candidates.
     */
    public void clearAllFields() {
        if (parentLayout != null)
            parentLayout.setVisibility(View.GONE);
        if (nameValue != null)
            nameValue.setText("");
        if (descriptionValue != null)
            descriptionValue.setText("");
        if (phoneValue != null)
            phoneValue.setText("");
        if (emailValue != null)
            emailValue.setText("");
        if (siteValue != null)
            siteValue.setText("");
        if (cbPrivateCommunity != null)
            cbPrivateCommunity.setChecked(false);
        if (rbFree != null)
            rbFree.setChecked(true);
        if (previewLayout != null) {
            previewLayout.setVisibility(View.GONE);
            if (previewImg != null)
                previewImg.setImageDrawable(null);
        }
        if (loadLogoOrPhotoText != null)
            loadLogoOrPhotoText.setVisibility(View.VISIBLE);

        avatarMimeType = null;
        avatarUrl = null;
    }

    public void setRadioGroupEnabled(boolean enabled) {
        if (participantsRadioGroup == null)
            return;
        // Each child is toggled one by one because enabling or disabling a ViewGroup does not
        // change the enabled state of its children.
        for (int i = 0; i < participantsRadioGroup.getChildCount(); i++) {
            participantsRadioGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Shorthand that always makes the button share its row through weight 1.
     */
    public void invalidateBtn(Button btn, String color, boolean bRounded) {
        invalidateBtn(btn, color, true, bRounded);
    }

    /**
     * Styles a TextView as a colored pill-shaped button. It does nothing when the view or the
     * color is null. The color is applied to a mutated copy of the drawable, and the cast on the
     * next line assumes the resource is a GradientDrawable, as a shape drawable would be.
     */
    public void invalidateTextViewBtn(TextView btn, String color) {
        if (btn == null || color == null)
            return;
        setFontToTextView(btn, defaultFontSizeSP);

        Drawable drawable = ResImages.safeGetDrawableFromResById(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable != null) {
            OldCompat.setBackground(btn, drawable);
            // newDrawable().mutate() gives this view its own drawable state, so recoloring does
            // not change every other view that uses the same resource.
            drawable = btn.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) drawable).setColor(Color.parseColor(color));
            OldCompat.setBackground(btn, drawable);
        }
        btn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        // 10 dp is converted to pixels for the top and bottom padding. Left and right padding are
        // set to 0, and the weighted layout controls the width.
        int pad = FontController.getPixelsFromDP(10, this);
        btn.setPadding(0, pad, 0, pad);
        btn.setLayoutParams(layoutParams);
        btn.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * bRounded true picks create_talvovan_community_btn_rounded, and false picks
     * create_talvovan_community_btn_more_rounded. Rounded buttons also get -30 px top and bottom
     * padding.
     */
    public void invalidateBtn(Button btn, String color, boolean bFitToParent, boolean bRounded) {
        // A null button or color leaves the button untouched, because Color.parseColor(null) would
        // throw.
        if (btn == null || color == null)
            return;
        FontController.setDefaultTypefaceToView(btn, this);
        FontController.setTextSizeToView(btn, defaultFontSizeSP);
        btn.setAllCaps(false);

        Drawable drawable = null;
        if (!bRounded) {
            drawable = ResImages.safeGetDrawableFromResById(this, R.drawable.create_talvovan_community_btn_more_rounded);
        } else {
            drawable = ResImages.safeGetDrawableFromResById(this, R.drawable.create_talvovan_community_btn_rounded);
        }
        if (drawable != null) {
            OldCompat.setBackground(btn, drawable);
            // Like invalidateTextViewBtn, this recolors a mutated copy, so the shared resource
            // drawable keeps its original color.
            drawable = btn.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) drawable).setColor(Color.parseColor(color));
            OldCompat.setBackground(btn, drawable);
        }
        if (bRounded) {
            btn.setPadding(0, -30, 0, -30);
        }
        btn.setGravity(Gravity.CENTER);
        // Only with bFitToParent are the button's layout params replaced by weight-1 LinearLayout
        // params. Otherwise the params from XML stay in place.
        if (bFitToParent) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            btn.setLayoutParams(layoutParams);
        }
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        btn.setIncludeFontPadding(false);
    }

    /**
     * Gives every caption one common width: the widest caption's natural width, capped at 9/24 of
     * the available screen width minus two 10 dp paddings.
     */
    public void invalidateCaptions() {

        Point _point = getAvailableScreenSize();
        int w = _point.x;

        int pixelPadding10 = FontController.getPixelsFromDP(10, this);

        // The multiplication is done before the division to keep precision in integer math. For
        // example, w = 1080 and 10 dp = 30 px give 9 * 1080 / 24 - 60 = 405 - 60 = 345 px.
        int maxOfCaptionsWidth = 9 * w / 24 - 2 * pixelPadding10;
        maxOfCaptionsWidth = getMaxWidthOfCaptions(maxOfCaptionsWidth);

        for (int i = 0; i < captions.size(); i++) {
            TextView tv = captions.get(i);
            setWidthToTextView(tv, maxOfCaptionsWidth);
        }
    }

    /**
     * Only the width of the existing layout params changes. A view that has no params yet is
     * skipped rather than given new ones.
     */
    public void setWidthToTextView(TextView tv, int w) {
        if (tv == null)
            return;
        ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
        if (layoutParams == null)
            return;
        layoutParams.width = w;
        tv.setLayoutParams(layoutParams);
    }

    /**
     * Measures the view with its current text and returns the measured width in pixels. A null
     * view counts as 0 wide.
     */
    public int getTextViewWidth(TextView tv) {
        if (tv == null)
            return 0;

        tv.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return tv.getMeasuredWidth();
    }

    /**
     * Returns the widest caption's width, never more than nMax. The loop stops as soon as the cap
     * is reached. For example, widths 120, 300, 410 with nMax 345 return 345 at the third caption,
     * and widths 120, 300 return 300. If every caption measures 0, nMax is returned so the labels
     * do not collapse to nothing.
     */
    public int getMaxWidthOfCaptions(int nMax) {
        int nFound = 0;
        for (int i = 0; i < captions.size(); i++) {
            TextView tv = captions.get(i);
            int n = getTextViewWidth(tv);
            if (n > nFound)
                nFound = n;
            if (nFound >= nMax) {
                return nMax;
            }

        }
        if (nFound <= 0)
            return nMax;
        return nFound;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The available width changes on rotation, so the caption width is recomputed from the new
        // screen size.
        invalidateCaptions();
    }


    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            // Opens the rename screen with request code 51. onActivityResult reads
            // "new_community_name" from the result and refreshes the final screen with it.
            case R.id.bizonbizonCreateCommunityDoneBtnNameChange: {
                Intent intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                BundleIntentUtils.putParamToIntent(intent, "community_initial_name", currentCommunityName);
                BundleIntentUtils.putParamToIntent(intent, "community_id", currentCommunityId);
                safeStartIntentForResult(this, intent, 51, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
                return;
            }
            // Started without expecting a result, since nothing on this screen depends on the
            // invite outcome.
            case R.id.bizonbizonCreateCommunityDoneBtnInvite: {
                Intent intent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                BundleIntentUtils.putParamToIntent(intent, "community_id_param", currentCommunityId);
                safeStartIntent(this, intent, "cbca:btn_invite");
                return;
            }
            // Opens the new community's forum only when an id above 0 is known, then finishes in
            // both cases. Leaving the final screen this way ends the flow.
            case R.id.bizonbizonCreateCommunityDoneBtnEnd: {
                if (currentCommunityId > 0) {
                    Intent intent = getForumIntent(this, currentCommunityId, 4, false, "");
                    if (intent != null)
                        safeStartIntent(this, intent, "cbca:created>" + currentCommunityId);
                }
                finish();
                return;
            }
            // The "new" tile maps to -1, so entering the form from it leaves the parent spinner
            // unfilled and hidden.
            case R.id.talvovanCreateCommnunityInOrgTypeText:
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
            case R.id.talvovanCreateCommnunityNewTypeText:
                setStage(CREATE_COMMUNITY_STAGE, getAddParamFromId(v.getId()));
                return;
            case R.id.talvovanCreateCommunityCancelText:
                finish();
                break;
            // The form content is not checked here. An empty name reaches the server, and its
            // "empty title" error is turned into a message by invalidateErrorText. The avatar
            // fields are read at this moment, so a logo picked later does not affect a task that
            // is already running.
            case R.id.talvovanCreateCommunityOkText: {
                String url = getCommunityChangeUrl(CREATE_COMMUNITY_URL);
                if (url == null || url.length() == 0) {
                    // A missing create URL stops here with a dialog before any network work
                    // starts.
                    DialogActivity.showDialogForActivity(this, new DialogInfo("Создание сообщества", "Нет ссылки для создания сообщества", 0), null, true);
                    return;
                }
                url = RVS.prepareUrlForTalvovan(url);
                HashMap<String, String> map = getCommunityParameters();
                new httpPostCreateCommunityTask(this, url, avatarUrl, avatarMimeType, map, "Создание сообщества", "create community").execute();
                break;
            }
            // Shows a gallery-or-camera menu anchored to the "load logo" label. Both choices end
            // in onActivityResult, with request codes 50 and 5556.
            case R.id.talvovanCreateCommunityLogoLoadText: {

                PopupMenu popup = new PopupMenu(this, v, Gravity.TOP);
                // force the popup menu to show item icons
                try {
                    // The helper is looked up by its field name "mPopup" and its method name
                    // "setForceShowIcon". If either lookup fails, the exception is logged and the
                    // menu is shown without icons.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                }
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                FontController.setTextSizeToMenuItems(popup.getMenu(), this);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item == null)
                            return true;

                        if (item.getItemId() == R.id.action_gallery_attach) {
                            // Storage permission is checked only when RVS.isVersionValid(16)
                            // passes. Otherwise this branch does nothing, so the gallery item has
                            // no effect.
                            if (RVS.isVersionValid(16)) {
                                if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    RVSLog.logInfo("OUMF", "need get permissions");
                                    // Request code 20 is matched in onRequestPermissionsResult,
                                    // which opens the gallery once access has been granted.
                                    ActivityCompat.requestPermissions(CreateTalvovanCommunityActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
                                } else {
                                    openGallery();
                                }
                            }
                        }

                        if (item.getItemId() == R.id.action_camera_attach) {
                            openCamera();
                        }

                        return true;
                    }
                });
                popup.show();
            } break;
            // Removes the chosen logo, with the same logo reset as clearAllFields, so the next OK
            // sends no photo part.
            case R.id.talvovanCreateCommunityLogoPreviewDeleteText: {
                if (previewLayout != null) {
                    previewLayout.setVisibility(View.GONE);
                    if (previewImg != null)
                        previewImg.setImageDrawable(null);
                }
                if (loadLogoOrPhotoText != null)
                    loadLogoOrPhotoText.setVisibility(View.VISIBLE);

                avatarMimeType = null;
                avatarUrl = null;
            } break;
            default:
                break;
        }
    }

    /**
     * Starts the camera with its output pointed at a file made for request code 5556. A missing
     * file or Uri stops with a dialog before any intent is sent. The 5556 code is what
     * getTypeOfImageRequesByCodeAndResult maps to type 2.
     */
    private void openCamera() {
        RVSLog.logInfo("CBCA", "before openCamera");
        final File imgFile = CameraUtils.createFileForRequestCode(5556);
        if (imgFile == null) {
            RVSLog.logWarning("CBCA", "! openCamera failed - no file!");
            DialogActivity.showDialogForActivity(this, new DialogInfo("Создание сообщества", "Не удалось создать файл для изображения", 0), null, false);
            return;
        }
        final Uri imgUri = CameraUtils.getUriForImgFile(imgFile);
        if (imgUri == null) {
            RVSLog.logWarning("CBCA", "! openCamera failed - no uri for file!");
            DialogActivity.showDialogForActivity(this, new DialogInfo("Создание сообщества", "Не удалось создать получить ссылку для изображения", 0), null, false);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When RVS.isVersionValid(30) passes, the camera intent is sent without checking for a
        // handler first, because package visibility limits on newer Android versions can make
        // resolveActivity return null even when a camera app exists.
        boolean bCanStart = RVS.isVersionValid(30);
        if (!bCanStart) {
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            bCanStart = componentName != null;
        }
        try {
            if (bCanStart) {
                // With EXTRA_OUTPUT set, the camera writes the full image to imgUri, and the
                // result intent may carry no image data. That is why onActivityResult tells the
                // collector whether the image came from the camera.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                safeStartIntentForResult(this, intent, 5556, "cbca:openCamera");
            } else {
                RVSLog.logWarning("CBCA", "! openCamera failed !");
                Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Offers a chooser built on ACTION_GET_CONTENT, with an ACTION_PICK over the media store added
     * as an extra initial option. The chooser uses request code 50, which onActivityResult maps to
     * type 1.
     */
    private void openGallery() {
        RVSLog.logInfo("CBCA", "before openGallery");
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        final Intent galleryIntent1 = new Intent(Intent.ACTION_PICK);
        galleryIntent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Выбрать изображение");

        Intent[] children = new Intent[1];
        children[0] = galleryIntent1;

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, children);
        safeStartIntentForResult(this, chooserIntent, 50, "cbca:openGallery");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any other request code, or a version that fails RVS.isVersionValid(16), goes to the base
        // class unchanged.
        if (requestCode != 20 || !RVS.isVersionValid(16)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The permission is checked again instead of reading grantResults, so the decision
        // reflects the actual current state.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            DialogActivity.showDialogForActivity(this, new DialogInfo("Создание сообщества", "Не удалось получить права для чтения файлов", 0), null, false);
        }
    }

    /**
     * Handles the result from the rename screen first, then gallery or camera results. A picked
     * image is decoded, scaled down for the preview, and only after that are the avatar fields
     * set, so a failed decode leaves the previous logo in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 51 comes from the rename screen. A cancelled or empty result keeps the current
        // name.
        if (requestCode == 51) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                String newCommunityName = BundleIntentUtils.getParamFromIntent(data, "new_community_name", "");
                if (newCommunityName.length() > 0) {
                    changeCommunityNameAndUrl(newCommunityName);
                }
            }
            return;
        }

        // Maps the request to 1 for the gallery (50) or 2 for the camera (5556). Cancelled results
        // and unknown codes give -1 and are ignored here.
        final int nTypeOfImageRequesByCodeAndResult = getTypeOfImageRequesByCodeAndResult(requestCode, resultCode);
        if (nTypeOfImageRequesByCodeAndResult <= 0) {
            return;
        }

        final HashMap<Object, String> resultMap = new HashMap<Object, String>();
        // The collector fills resultMap with image Uri to MIME type entries. A negative result
        // means nothing usable was found. The boolean argument tells it whether the image was
        // taken by the camera into the 5556 file.
        final int nRes = ImagesFromIntentCollector.collectImagesFromIntent(this, resultMap, data, nTypeOfImageRequesByCodeAndResult == 2, 5556);

        if (nRes < 0) {
            DialogActivity.showDialogForActivity(this, new DialogInfo("Создание сообщества", "Не удалось получить изображение", 0), null, false);
            return;
        }
        // Only the first collected image is used as the logo.
        Uri imageUri = (Uri) resultMap.keySet().iterator().next();
        String mime = resultMap.get(imageUri);
        if (imageUri == null || mime == null) {
            return;
        }

        // Any exception while decoding or scaling is logged and shown in a dialog, and the previous
        // logo state stays as it was.
        try {
            InputStream logoStream = getContentResolver().openInputStream(imageUri);
            Bitmap d = BitmapFactory.decodeStream(logoStream);
            logoStream.close();
            // Scales the preview so its longer side is at most the larger of the default width and
            // height. For example, with a maximum of 512, a 2000x1000 image becomes 512x256 (1000
            // * 512 / 2000), and a 900x1800 image becomes 256x512. Smaller images are kept at
            // their own size.
            int imageSizeMax = Math.max(ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);
            int h = d.getHeight();
            int w = d.getWidth();
            if (Math.max(h, w) > imageSizeMax) {
                int newW = w;
                int newH = h;
                if (w > h) {
                    newW = imageSizeMax;
                    newH = h * imageSizeMax / w;
                } else {
                    newH = imageSizeMax;
                    newW = w * imageSizeMax / h;
                }
                d = Bitmap.createScaledBitmap(d, newW, newH, true);
            }
            // The scaled bitmap is only for the preview. The upload task reopens avatarUrl and
            // resizes the original image itself, so the sent logo does not depend on this scaling.
            if (d != null) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), d);
                avatarMimeType = mime;
                avatarUrl = imageUri;
                if (loadLogoOrPhotoText != null) {
                    loadLogoOrPhotoText.setVisibility(View.GONE);
                }
                if (previewLayout != null) {
                    if (previewImg != null) {
                        previewImg.setImageDrawable(bd);
                    }
                    previewLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            DialogActivity.showDialogForActivity(this, new DialogInfo("Создание сообщества", "Не удалось получить изображение", 0), null, false);
        }
    }

    /**
     * Any result other than RESULT_OK returns -1 even for known codes, so a cancelled pick never
     * changes the logo.
     */
    public int getTypeOfImageRequesByCodeAndResult(int requestCode, int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            return -1;
        }
        if (requestCode == 50) {
            return 1;
        } else if (requestCode == 5556) {
            return 2;
        }
        return -1;
    }

    /**
     * Returns the field text with surrounding whitespace trimmed by StringEx.trimStr. A null
     * field, a missing Editable or any exception gives null, which addParamValue then skips.
     */
    public String getStrValueFromEdit(EditText edit) {
        if (edit == null) {
            return null;
        }
        try {
            Editable editable = edit.getEditableText();
            if (editable == null)
                return null;
            String str = editable.toString();
            str = StringEx.trimStr(str);
            return str;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Skips an entry whose name or value is null, so a missing field adds no key at all. An empty
     * string is still added and sent as an empty form field.
     */
    public void addParamValue(HashMap<String, String> map, String paramName, String paramValue) {
        if (map == null)
            return;
        if (paramName == null || paramValue == null)
            return;
        map.put(paramName, paramValue);
    }

    /**
     * Reflects the checkbox directly. Without the checkbox view, the community counts as open.
     */
    public boolean closedCommunity() {
        if (cbPrivateCommunity != null)
            return cbPrivateCommunity.isChecked();
        return false;
    }

    /**
     * Only meaningful for open communities. getCommunityParameters reads it only when
     * closedCommunity() is false.
     */
    public boolean freeAccess() {
        if (rbFree != null)
            return rbFree.isChecked();
        return false;
    }

    /**
     * Chooses the parent in this order: the inner org id in one-org mode, the root element id in
     * inner-org and inner-com modes, and otherwise the spinner's selected element, but only while
     * the parent row is visible. -1 means no parent, and no parent_id is then sent.
     */
    public int getParentId() {
        if (MarketAppInfo.isRVSCenterOneOrg()) {
            return NClient.currentOrLastInnerOrgId();
        }
        if (MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
            return NClient.currentOrLastInnerRootElementId();
        }
        if (parentLayout == null || parentLayout.getVisibility() != View.VISIBLE) {
            return -1;
        }
        if (parentSpinner == null || parentSpinner.getSelectedItem() == null) {
            return -1;
        }
        Element el = (Element) parentSpinner.getSelectedItem();
        if (el == null) {
            return -1;
        }
        return el.getId();
    }

    /**
     * Builds the form fields for the create request. The name is sent twice, as "title" and
     * "full_name". Contact fields are left out in the three inner and one-org modes, and
     * is_company is always "0". For example, an open community with free access selected and no
     * parent gives closed_community=0 and free_access=1 with no parent_id, while a closed one
     * gives closed_community=1 and no free_access key.
     */
    public HashMap<String, String> getCommunityParameters() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String str = getStrValueFromEdit(nameValue);
        addParamValue(hashMap, "title", str);
        addParamValue(hashMap, "full_name", str);
        addParamValue(hashMap, "description", getStrValueFromEdit(descriptionValue));
        if (!MarketAppInfo.isRVSCenterOneOrg() && !MarketAppInfo.isInnerOrgApp() && !MarketAppInfo.isInnerComApp()) {
            addParamValue(hashMap, "phones", getStrValueFromEdit(phoneValue));
            addParamValue(hashMap, "emails", getStrValueFromEdit(emailValue));
            addParamValue(hashMap, "website", getStrValueFromEdit(siteValue));
        }
        addParamValue(hashMap, "is_company", "0");
        int parentId = getParentId();
        if (parentId >= 0) {
            addParamValue(hashMap, "parent_id", String.valueOf(parentId));
        }
        if (closedCommunity()) {
            addParamValue(hashMap, "closed_community", "1");
        } else {
            addParamValue(hashMap, "closed_community", "0");
            addParamValue(hashMap, "free_access", freeAccess() ? "1" : "0");
        }
        return hashMap;
    }

    /**
     * Reduces the server's JSON reply to the keys "error", "id", "minitel" and "photo_id", with
     * empty strings for missing parts. If the text is not valid JSON, the failure is logged and
     * the returned map may be empty, so callers must allow for absent keys.
     */
    public static HashMap<String, String> parseResponse(String response) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject root = new JSONObject(response);
            // "error" or "errors" may be a string, an array or an object
            Object errors = JsonEx.getObjectDef(root, "error", null);
            if (errors == null) {
                errors = JsonEx.getObjectDef(root, "errors", null);
            }
            String errorsStr = "";
            if (errors != null) {
                if (errors instanceof String) {
                    errorsStr = StringEx.strDef((String) errors, "");
                } else if (errors instanceof JSONArray) {
                    // An empty error array counts as no error and leaves errorsStr empty. A
                    // non-empty array or object is passed on as its JSON text, which
                    // invalidateErrorText then searches for known phrases.
                    if (((JSONArray) errors).length() > 0) {
                        errorsStr = ((JSONArray) errors).toString();
                    }
                } else if (errors instanceof JSONObject) {
                    errorsStr = ((JSONObject) errors).toString();
                }
            }
            map.put("error", errorsStr);
            // Without a "company" object, all three fields become empty strings. The task then
            // parses the id as -1 and reports an unknown response format.
            JSONObject company = JsonEx.getJSONObjectDef(root, "company", null);
            if (company != null) {
                map.put("id", JsonEx.getString(company, "id", ""));
                map.put("minitel", JsonEx.getString(company, "minitel", ""));
                map.put("photo_id", JsonEx.getString(company, "photo_id", ""));
            } else {
                map.put("id", "");
                map.put("minitel", "");
                map.put("photo_id", "");
            }
        } catch (Exception e) {
            RVSLog.logError("CBCA", "error parseResponse()=" + response, e);
        }
        return map;
    }

    /**
     * Fills the parent spinner either with the current user's parent elements whose cat id is 1
     * (bOwner true), or with elements from ForumPresentityHandler.presentityMap whose cat id is
     * neither 1 nor 2. Duplicates are dropped with contains, which relies on Element's equals. The
     * parent row is shown and the first item selected only when the list is not empty.
     */
    public void fillParentSpinner(boolean bOwner) {
        ArrayList<Element> listOfElements = new ArrayList<Element>();
        if (bOwner) {
            if (NClient.currentUser() != null && NClient.currentUser().userElement != null) {
                for (Element el : NClient.currentUser().userElement.getParents()) {
                    if (el == null)
                        continue;
                    if (el.getCatId() != 1)
                        continue;
                    if (!listOfElements.contains(el)) {
                        listOfElements.add(el);
                    }
                }
            }
        } else {
            // The key set is copied into a new HashSet, so the loop iterates a snapshot rather
            // than the live map view. A null map gives an empty list.
            Set<Element> children = ForumPresentityHandler.presentityMap != null ? new HashSet<Element>(ForumPresentityHandler.presentityMap.keySet()) : null;
            if (children != null) {
                for (Element el : children) {
                    if (el == null)
                        continue;
                    if (el.getCatId() == 1)
                        continue;
                    if (el.getCatId() == 2)
                        continue;
                    if (!listOfElements.contains(el)) {
                        listOfElements.add(el);
                    }
                }
            }
        }
        // The adapter is created on the first call and reused afterwards. Both branches refill the
        // shared parentElements list in place, so the adapter's reference to that list stays
        // valid.
        if (parentAdapter == null) {
            parentElements.clear();
            parentElements.addAll(listOfElements);
            parentAdapter = new ParentCommunityAdapter(this, android.R.layout.simple_spinner_item, parentElements, getTextSizeForSpinner());
            parentSpinner.setAdapter(parentAdapter);
        } else {
            parentElements.clear();
            parentElements.addAll(listOfElements);
            parentAdapter.notifyDataSetChanged();
        }
        if (parentElements != null && parentElements.size() > 0) {
            if (parentLayout != null)
                parentLayout.setVisibility(View.VISIBLE);
            if (parentSpinner != null)
                parentSpinner.setSelection(0);
        }
    }

    /**
     * Shows or hides the three contact rows together. Their values are still sent by
     * getCommunityParameters in every mode except the three special modes.
     */
    public void showPhoneEmailSite(boolean bShow) {
        if (talvovanCreateCommunityPhoneLayout != null)
            talvovanCreateCommunityPhoneLayout.setVisibility(bShow ? View.VISIBLE : View.GONE);
        if (talvovanCreateCommunityEmailLayout != null)
            talvovanCreateCommunityEmailLayout.setVisibility(bShow ? View.VISIBLE : View.GONE);
        if (talvovanCreateCommunitSitelLayout != null)
            talvovanCreateCommunitSitelLayout.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches screens. The form screen always starts from clearAllFields and forgets any created
     * id and name. The final screen opens only when a valid id and name are already set, so a
     * failed creation stays on the form. Any unknown stage shows the choose screen.
     */
    public void setStage(int nStage, int nAddParam) {
        switch (nStage) {
            case CREATE_COMMUNITY_STAGE: //clear
                clearAllFields();
                // In these two modes, the parent comes from getParentId's app-mode branches, so
                // the spinner row stays hidden and an explanatory block is shown in its place.
                if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp()) {
                    if (parentLayout != null)
                        parentLayout.setVisibility(View.GONE);
                    if (talvovanCreateCommunityInnerOrgLayout != null)
                        talvovanCreateCommunityInnerOrgLayout.setVisibility(View.VISIBLE);
                    showPhoneEmailSite(false);
                } else {
                    if (talvovanCreateCommunityInnerOrgLayout != null)
                        talvovanCreateCommunityInnerOrgLayout.setVisibility(View.GONE);
                    showPhoneEmailSite(true);
                    // A -1 parent kind, as from the "new" tile, skips fillParentSpinner, so the
                    // parent row stays hidden after clearAllFields.
                    if (nAddParam == PARENT_IS_ORG) {
                        fillParentSpinner(true);
                    } else if (nAddParam == PARENT_IS_COMMUNITY) {
                        fillParentSpinner(false);
                    }
                }
                currentCommunityId = -1;
                currentCommunityName = null;
                createCommunityScrollView_stage0.setVisibility(View.GONE);
                createCommunityScrollView.setVisibility(View.VISIBLE);
                communityDecorateScrollView_stage2.setVisibility(View.GONE);
                break;
            // Reached from the task's onPostExecute after the id and name have been stored.
            // changeCommunityNameAndUrl fills the final screen's link and caption before it is
            // shown.
            case COMMUNITY_ADD_PARAMS_STAGE:
                if (currentCommunityId >= 0 && currentCommunityName != null && currentCommunityName.length() > 0) {
                    createCommunityScrollView_stage0.setVisibility(View.GONE);
                    createCommunityScrollView.setVisibility(View.GONE);
                    changeCommunityNameAndUrl(currentCommunityName);
                    communityDecorateScrollView_stage2.setVisibility(View.VISIBLE);
                }
                break;
            case CHOOSE_TYPE_STAGE:
            default:
                currentCommunityId = -1;
                currentCommunityName = null;
                createCommunityScrollView_stage0.setVisibility(View.VISIBLE);
                createCommunityScrollView.setVisibility(View.GONE);
                communityDecorateScrollView_stage2.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets the fixed texts and styles of the final screen once in onCreate. Only the link text and
     * caption change later, through changeCommunityNameAndUrl.
     */
    public void initDoneStage() {
        if (communityDoneUrlText != null)
            setFontToTextView(communityDoneUrlText, doneResFontSizeSP);
        if (communityDoneUrlCaptionText != null)
            setFontToTextView(communityDoneUrlCaptionText, doneResFontSizeSP);
        if (communityDoneInviteText != null) {
            setFontToTextView(communityDoneInviteText, doneResFontSizeSP);
            communityDoneInviteText.setText("Пригласите в сообщество и канал первых участников:");
        }
        if (communityDoneChangeNameBtn != null) {
            FontController.setFontToChild(communityDoneChangeNameBtn, this, doneResFontSizeSP);
            communityDoneChangeNameBtn.setTextColor(Color.parseColor("#FFFFFF"));
            communityDoneChangeNameBtn.setText("Выбрать");
            communityDoneChangeNameBtn.setAllCaps(false);
        }
        if (communityDoneInviteUsersBtn != null) {
            FontController.setFontToChild(communityDoneInviteUsersBtn, this, doneResFontSizeSP);
            communityDoneInviteUsersBtn.setTextColor(Color.parseColor("#FFFFFF"));
            communityDoneInviteUsersBtn.setText("Пригласить");
            communityDoneInviteUsersBtn.setAllCaps(false);
        }
        if (communityDoneEndBtn != null) {
            FontController.setFontToChild(communityDoneEndBtn, this, doneResFontSizeSP);
            // The End button is recolored with the rounded-pill drawable and keeps its XML layout
            // params, because bFitToParent is false.
            invalidateBtn(communityDoneEndBtn, TALVOVAN_BTN_OK_COLOR, false, false);
            communityDoneEndBtn.setText("Завершить создание сообщества");
        }
    }

    /**
     * Stores the new unique name and rebuilds the final screen's link text and caption from it as
     * HTML. A null or empty name is ignored, so a blank rename result keeps the previous name.
     */
    public void changeCommunityNameAndUrl(String newCommunityName) {
        if (newCommunityName == null || newCommunityName.length() == 0)
            return;
        currentCommunityName = newCommunityName;

        if (communityDoneUrlText != null) {
            String url = "https://communities.example/" + currentCommunityName;
            String anchor = String.format("<u><a href=\"%s\">%s</a></u>", url, "communities.example/" + currentCommunityName);
            String message = "Сообщество и канал успешно созданы и доступны по адресу " + anchor;
            communityDoneUrlText.setText(Html.fromHtml(message));
            // The custom movement method makes the anchor inside the HTML text respond to taps.
            // setLinksClickable alone would not do that.
            communityDoneUrlText.setMovementMethod(CustomMovementMethod.getInstance(this));
            communityDoneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            communityDoneUrlText.setLinksClickable(true);
        }
        if (communityDoneUrlCaptionText != null) {
            String h = String.format("Вы можете вместо <b>%s</b> выбрать другое уникальное имя:", currentCommunityName);
            communityDoneUrlCaptionText.setText(Html.fromHtml(h));
        }
    }

    /**
     * Central lookup of the server endpoints by the *_URL keys. The OK handler treats a null or
     * empty result as "no URL configured".
     */
    public static String getCommunityChangeUrl(int nId) {
        switch (nId) {
            case CREATE_COMMUNITY_URL:
                return TalvovanUsedWebLinks.getUrlCreateCommunity();
            case CHANGE_COMMUNITY_UNIQUE_NAME_URL:
                return TalvovanUsedWebLinks.getUrlChangeCommunityUniqueName();
            case INVITE_USERS_TO_COMMUNITY_URL:
                return TalvovanUsedWebLinks.getUrlInviteUsersToCommunity();
            default:
                return null;
        }
    }

    /**
     * Turns the server's error text into a user message by case-insensitive substring matching.
     * For example, "Empty Title" is lowercased to "empty title" and matches the second case. A
     * JSON array such as ["invalid user"] still matches, because only containment is checked.
     * Unmatched text is logged and shown as a generic unknown-error message.
     */
    public static String invalidateErrorText(String errorText) {
        if (errorText == null || errorText.length() == 0)
            return "Неизвестная ошибка";
        String s = errorText.toLowerCase();
        if (s.contains("invalid user")) {
            return "Неверно задан пользователь";
        } else if (s.contains("empty title")) {
            return "Не задано название";
        } else if (s.contains("failed to create community or organization")) {
            return "Не удалось создать сообщество";
        }
        RVSLog.logError("CBCA", String.format("invalidateErrorText > %s", s));
        return "Неизвестная ошибка";
    }

    /**
     * Spinner adapter for parent elements that shows each element's name. Both the closed view and
     * the drop-down rows reuse convertView, have a white background and use the size given at
     * construction. Only drop-down rows may wrap onto several lines and get 5 dp of vertical
     * padding.
     */
    public static class ParentCommunityAdapter extends ArrayAdapter {

        public ParentCommunityAdapter(final Context context, final int textViewResourceId, final ArrayList<Element> objects, float _textSize) {
            super(context, textViewResourceId, objects);
            this.textSize = _textSize;
            this.context = context;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final Element item = (Element) getItem(position);
            // A null item returns convertView unchanged, which can be null when nothing is being
            // recycled.
            if (item == null)
                return convertView;
            View v = null;
            if (convertView == null) {
                final LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
                v = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            } else {
                v = convertView;
            }
            // The cast relies on simple_spinner_item having a TextView as its root view.
            TextView tvName = (TextView) v;
            tvName.setText(item.getName());
            v.setBackgroundColor(Color.WHITE);
            tvName.setEllipsize(null);
            FontController.setDefaultTypefaceToView(tvName, getContext());
            FontController.setTextSizeToView(tvName, textSize);
            return v;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            final Element item = (Element) getItem(position);
            if (item == null)
                return convertView;
            View v = null;
            if (convertView == null) {
                final LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
                v = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            } else {
                v = convertView;
            }
            TextView tvName = (TextView) v;
            v.setBackgroundColor(Color.WHITE);
            tvName.setEllipsize(null);
            // Allows long names to wrap in the drop-down list, while the closed spinner view keeps
            // its default single-line layout.
            tvName.setSingleLine(false);
            tvName.setText(item.getName());

            final int nPaddingTopDP = 5;
            int nPaddingTop = FontController.getPixelsFromDP(nPaddingTopDP, getContext());

            FontController.setDefaultTypefaceToView(tvName, getContext());
            tvName.setPadding(0, nPaddingTop, tvName.getPaddingRight(), nPaddingTop);
            FontController.setTextSizeToView(tvName, textSize);
            return v;
        }

        @Override
        public boolean isEnabled(final int position) {
            return true;
        }
        /**
         * Text size in sp, fixed at construction from getTextSizeForSpinner.
         */
        private float textSize;
        private Context context;
    }


    /**
     * Recolors a type tile with colorPrimary and sets 11.5dp top and bottom padding. A
     * missing background, or one that isn't a GradientDrawable, throws; the exception is swallowed
     * and the tile is left untouched.
     */
    public void invalidateLayoutBg(LinearLayout layout) {
        if (layout == null)
            return;
        try {
            Drawable drawable = layout.getBackground().getConstantState().newDrawable().mutate();
            int newColor = ResImages.safeGetColorFromResById(this, R.color.colorPrimary);
            ((GradientDrawable) drawable).setColor(newColor);
            OldCompat.setBackground(layout, drawable);

            int nPixelsPadding = FontController.getPixelsFromDP(11.5f, this);

            layout.setPadding(layout.getPaddingLeft(), nPixelsPadding, layout.getPaddingRight(), nPixelsPadding);
        } catch (Exception e) {
            //No Action
        }
    }


    /**
     * One-shot background job that creates the community. onPreExecute clears the result fields,
     * doInBackground sends the multipart POST and fills either errorText or the new id and unique
     * name, and onPostExecute applies the outcome to the activity if it is still valid. An empty
     * errorText after the run means success.
     */
    public static class httpPostCreateCommunityTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private String errorText = "";
        private String modalJobCaption = "";
        private CreateTalvovanCommunityActivity activity;
        private String url = "";
        private Uri imgUri = null;
        private int newCommunityId = -1;
        private String newCommunityMinitel = null;
        private String imgMimeType = null;
        private HashMap<String, String> paramsToSend = null;
        private String userInfo = "";

        /**
         * The URL must already be prepared by the caller, as the OK handler does with
         * RVS.prepareUrlForTalvovan. The parameter map is used as given, not copied.
         */
        public httpPostCreateCommunityTask(CreateTalvovanCommunityActivity activity, String url, Uri imgUri, String imgMimeType, HashMap<String, String> paramsToSend, String modalJobCaption, String userInfo) {
            this.activity = activity;
            this.url = url;
            this.imgUri = imgUri;
            this.imgMimeType = imgMimeType;
            this.paramsToSend = paramsToSend;
            this.modalJobCaption = modalJobCaption;
            this.userInfo = userInfo;
        }

        @Override
        public boolean isVisualActivityValid() {
            return BaseActivity.isActivityValid(activity);
        }

        @Override
        protected void onPreExecute() {

            // Resetting here means a reused instance cannot report an old id or error from an
            // earlier run.
            errorText = "";
            newCommunityId = -1;
            newCommunityMinitel = null;
        }

        @Override
        protected Void doInBackground(final Void... params) {

            // The modal progress is started only when a caption is given.
            if (modalJobCaption != null && modalJobCaption.length() > 0) {
                HardJobProgress.modalJobStarted(modalJobCaption);
            }

            HttpURLConnection connection = null;
            try {

                URL getUrl = new URL(url);
                connection = (HttpURLConnection) getUrl.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("charset", "utf-8");

                connection.setUseCaches(false);

                // The timestamp makes the boundary string differ on each request, so it is
                // unlikely to appear inside a field value.
                final String boundary = "----bimv1.7.0cbca" + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream request = new DataOutputStream(
                        connection.getOutputStream());

                // An empty parameter map ends the run with a message before any form part is
                // written.
                if (paramsToSend == null || paramsToSend.size() == 0) {
                    errorText = "Не задано ни одно из информационных полей";
                    return null;
                }
                // The body opens with "--boundary". Each later part is preceded by
                // "\r\n--boundary\r\n", and each part is a Content-Disposition header, a blank
                // line and the value as UTF-8. For example, two fields give --B, title header,
                // blank line, value, then \r\n--B and the next header. Entries with a null key or
                // value are skipped without a separator.
                request.writeBytes("--" + boundary + "\r\n");
                boolean bFirst = true;
                int nWrittenFields = 0;
                for (Map.Entry<String, String> entry : paramsToSend.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key == null || value == null)
                        continue;
                    if (!bFirst) {
                        request.writeBytes("\r\n--" + boundary + "\r\n");
                    }
                    request.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key));
                    byte[] bytes = StringEx.getUTF8Bytes(value);
                    request.write(bytes, 0, bytes.length);
                    bFirst = false;
                    nWrittenFields++;
                }
                if (nWrittenFields == 0) {
                    errorText = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }

                boolean bIconSent =false;
                // The logo is attached only when both the Uri and the MIME type are set. A PNG
                // type keeps PNG compression with a .png name, and anything else is recompressed
                // as JPEG with a .jpg name. GraphicUtils resizes it with a 1600 limit first. Any
                // failure is logged and the request goes on without a photo part, with bIconSent
                // left false.
                if (imgUri != null && imgMimeType != null) {
                    try {
                        String ext = "png";
                        final ContentResolver contentResolver = activity.getContentResolver();
                        if (contentResolver != null) {
                            final InputStream inputStream2 = contentResolver.openInputStream(imgUri);
                            Bitmap.CompressFormat compressType = Bitmap.CompressFormat.JPEG;
                            if (imgMimeType.toLowerCase().contains("png")) {
                                compressType = Bitmap.CompressFormat.PNG;
                            } else {
                                ext = "jpg";
                            }
                            InputStream finalImgStream = GraphicUtils.getResizedBmpStream(inputStream2, 1600, compressType);
                            if (finalImgStream != null) {
                                String fileName = "avatar" + "." + ext;
                                request.writeBytes("\r\n--" + boundary + "\r\n");
                                request.writeBytes("Content-Disposition: form-data; name=\"photo\"; filename=\"" + fileName + "\"\r\n");
                                request.writeBytes(String.format("Content-Type: %s\r\n\r\n", imgMimeType));
                                StringEx.copyStream(finalImgStream, request);
                                bIconSent = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        RVSLog.logExceptStackTrace(e);
                        RVSLog.logError("CBCA", "!!! error when adding logo to post request -> " + e.getMessage());
                    }
                }

                // The closing boundary ends with "--", which marks the end of the multipart body
                // for the server.
                request.writeBytes("\r\n--" + boundary + "--\r\n");

                request.flush();
                request.close();

                // Any status other than 200 is a failure. The headers are logged to help diagnose
                // it, and no body is read.
                int serverResponseStatus = connection.getResponseCode();
                if (serverResponseStatus != 200) {
                    errorText = "Ошибка соединения с сервером";
                    RVSLog.logError("CBCA", String.format("error code=%d url=%s", serverResponseStatus, url));
                    RVSLog.logHeaders(connection);
                    return null;
                }

                String response = StringEx.readStream(connection.getInputStream());
                if (response == null || response.length() == 0) {
                    errorText = "Не удалось получить ответ";
                    RVSLog.logError("CBCA", String.format("error %s, empty response, url=%s", userInfo, url));
                    RVSLog.logHeaders(connection);
                    return null;
                }
                // Error text from the server takes priority. Even when an id is present, a
                // non-empty error ends the run with that mapped message.
                HashMap<String, String> map = CreateTalvovanCommunityActivity.parseResponse(response);
                String errorCodes = map.get("error");
                if (errorCodes != null && errorCodes.length() > 0) {
                    errorText = invalidateErrorText(errorCodes);
                    RVSLog.logError("CBCA", String.format("error %s, url=%s, error in response=%s, response=%s", userInfo, url, errorCodes, response));
                    return null;
                }

                String newCommunityIdStr = map.get("id");
                newCommunityMinitel = map.get("minitel");
                // An id that cannot be parsed becomes -1, which the format check below rejects.
                newCommunityId = StringEx.strToInt(newCommunityIdStr, -1);
                // A missing photo id after sending a logo is only logged. The community still
                // counts as created without its logo.
                if (bIconSent) {
                    int newPhotoId = StringEx.strToInt(map.get("photo_id"), -1);
                    if (newPhotoId <= 0) {
                        RVSLog.logError("CBCA", String.format("error %s, photo for id=%d < 0, not loaded, url=%s", userInfo, newCommunityId, url));
                    }
                }

                // Success requires an id of at least 0 and a non-empty unique name. The unique
                // name is what the final screen shows and what the rename screen starts from.
                if (newCommunityId < 0 || newCommunityMinitel.length() <= 0) {
                    errorText = "Неизвестный формат ответа";
                    RVSLog.logError("CBCA", String.format("error %s, url=%s, wrong response format=%s", userInfo, url, response));
                    return null;
                }
            } catch (IOException e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("CBCA", String.format("exception sending %s url=%s", userInfo, url), e);
                errorText = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
                return null;
            }
            finally {
                // Runs on every exit path, including the early returns above, so the modal
                // progress is always closed and the connection released.
                HardJobProgress.modalJobDone();
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Does nothing if the activity is no longer valid. The server-side community may still
            // exist in that case.
            if (!isVisualActivityValid())
                return;
            // On success, the id and name are stored before setStage, because
            // COMMUNITY_ADD_PARAMS_STAGE checks them before it switches screens.
            if (errorText.length() == 0) {
                activity.currentCommunityName = newCommunityMinitel;
                activity.currentCommunityId = newCommunityId;
                activity.setStage(COMMUNITY_ADD_PARAMS_STAGE, -1);
            } else {
                // The failure dialog leaves the form screen and its input as they were, so the
                // user can fix the fields and press OK again.
                DialogActivity.showDialogForActivity(activity, new DialogInfo("Создание сообщества", errorText, 0), null, true);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // From the form screen, back returns to the choose screen, except in the two modes that
        // have no choose screen. From the choose or final screen, back uses the default behavior,
        // so leaving the final screen this way does not open the forum the way the End button
        // does.
        if (createCommunityScrollView.getVisibility() == View.VISIBLE && (!(MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp()))) {
            setStage(CHOOSE_TYPE_STAGE, -1);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public String getActivityCurrentStateDescription() {

        // Used to describe the activity's state in diagnostics. A null name is printed as
        // "(null)", because setStage nulls it outside the final screen.
        return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s", currentCommunityId, StringEx.strDef(currentCommunityName, "(null)"));
    }

    /**
     * Maps a type tile's view id to the parent kind. The "new" tile and any other id give -1,
     * which makes setStage skip the parent spinner.
     */
    public int getAddParamFromId(int viewId) {

        int nAddParam = -1;
        switch (viewId) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
                nAddParam = PARENT_IS_ORG;
                break;
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
                nAddParam = PARENT_IS_COMMUNITY;
                break;
        }

        return nAddParam;
    }
}
