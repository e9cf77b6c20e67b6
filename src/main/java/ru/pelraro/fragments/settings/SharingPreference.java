/*
 * Builds a settings row with three image buttons for sharing the app. One sends the share text to
 * any app; the email and SMS buttons both open one share activity with different layouts and
 * message templates. createButtonDrawable assembles each button's image at run time from the
 * resource IDs in a ShareButtons constant: a state-dependent background with an icon on top,
 * wrapped in a ripple on Lollipop and later. The click listeners are private fields wired in
 * onCreateView, and they read strings from the preference's context and start activities through
 * it.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.Preference;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailapp.RegShareEmailActivity;

public class SharingPreference extends Preference {

    /**
     * Each constant carries five drawable resource IDs: four backgrounds for the selected,
     * pressed, normal and focused states, and the icon drawn over them. The constructor takes them
     * in that order, which differs from the order in which createButtonDrawable checks the states.
     */
    public enum ShareButtons {
        APPS(R.drawable.btn_settings_share_bg_selected,
                R.drawable.btn_settings_share_bg_pressed,
                R.drawable.btn_settings_share_bg_normal,
                R.drawable.btn_settings_share_bg_focused,
                R.drawable.ic_settings_share_share),


        EMAIL(R.drawable.btn_settings_email_bg_selected,
                R.drawable.btn_settings_email_bg_pressed,
                R.drawable.btn_settings_email_bg_normal,
                R.drawable.btn_settings_email_bg_focused,
                R.drawable.ic_settings_share_mail),


        SMS(R.drawable.btn_settings_sms_bg_selected,
                R.drawable.btn_settings_sms_bg_pressed,
                R.drawable.btn_settings_sms_bg_normal,
                R.drawable.btn_settings_sms_bg_focused,
                R.drawable.ic_settings_share_sms);

        final int bgSelected;
        final int bdPressed;
        final int bgNormal;
        final int bgFocused;
        /**
         * Icon resource, loaded with VectorDrawableCompat rather than the plain resource loader
         * used for the backgrounds.
         */
        final int resId;

        ShareButtons(int bgSelected, int bdPressed, int bgNormal, int bgFocused, int resId) {
            this.bgSelected = bgSelected;
            this.bdPressed = bdPressed;
            this.bgNormal = bgNormal;
            this.bgFocused = bgFocused;
            this.resId = resId;
        }

        public int getBgSelected() {
            return bgSelected;
        }

        public int getBdPressed() {
            return bdPressed;
        }

        public int getBgNormal() {
            return bgNormal;
        }

        public int getBgFocused() {
            return bgFocused;
        }

        public int getResId() {
            return resId;
        }
    }

    public SharingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SharingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharingPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The layout is set before super.onCreateView, which inflates the layout resource, so the
        // three image views looked up below exist in the returned view.
        setLayoutResource(R.layout.share_preference);
        final View view = super.onCreateView(parent);
        final ImageView shareAppIcon = (ImageView) view.findViewById(R.id.share_app);
        final ImageView shareEmailIcon = (ImageView) view.findViewById(R.id.share_email);
        final ImageView shareSmsIcon = (ImageView) view.findViewById(R.id.share_sms);
            // Fresh drawables are built for every created view, one layered stack of state
            // background plus icon per button.
            final Drawable shareAppDrawable = createButtonDrawable(getContext(), ShareButtons.APPS);
            final Drawable shareEmailDrawable = createButtonDrawable(getContext(), ShareButtons.EMAIL);
            final Drawable shareSmsDrawable = createButtonDrawable(getContext(), ShareButtons.SMS);
            shareAppIcon.setImageDrawable(shareAppDrawable);
            shareEmailIcon.setImageDrawable(shareEmailDrawable);
            shareSmsIcon.setImageDrawable(shareSmsDrawable);



        // The listeners are fields created with the instance, so every view built by this
        // preference shares the same three listeners.
        shareAppIcon.setOnClickListener(shareAppListener);
        shareEmailIcon.setOnClickListener(emailListener);
        shareSmsIcon.setOnClickListener(smsListener);
        return view;
    }

    /**
     * Builds one button image from bottom to top: a background chosen by state, the icon over it,
     * then an optional ripple. For EMAIL, a pressed touch shows btn_settings_email_bg_pressed with
     * ic_settings_share_mail drawn above it. It is static and keeps no state, so other screens can
     * reuse it with any constant.
     */
    public static Drawable createButtonDrawable(Context context, ShareButtons buttons) {
        final Resources resources = context.getResources();
        final Drawable bgPressed = resources.getDrawable(buttons.getBdPressed());
        final Drawable bgSelected = resources.getDrawable(buttons.getBgSelected());
        // The focused background is itself a two-layer stack: the button's own focused background
        // with the shared settings_btn_focused vector drawn over it.
        final LayerDrawable bgFocused = new LayerDrawable(
                new Drawable[]{resources.getDrawable(buttons.getBgFocused()),
                        VectorDrawableCompat.create(resources, R.drawable.settings_btn_focused, null)});
        final Drawable bgNormal = resources.getDrawable(buttons.getBgNormal());
        final StateListDrawable stateListDrawable = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, so the order sets priority.
        // Pressed beats selected and selected beats focused, so a view that is both selected and
        // focused shows the selected image.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, bgPressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, bgSelected);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, bgFocused);
        // The wildcard matches every state set, so it must stay last; placed earlier it would hide
        // every entry added after it.
        stateListDrawable.addState(StateSet.WILD_CARD, bgNormal);
        // The icon is the upper layer, so it stays visible whichever background the state list
        // shows.
        Drawable result = new LayerDrawable(
                new Drawable[]{stateListDrawable, VectorDrawableCompat.create(context.getResources(), buttons.getResId(), null)});
        // RippleDrawable exists only from API 21; older devices get the plain layered image, with
        // state changes but no ripple.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // One ripple color for all states comes from btn_primary_ripple. With a null mask the
            // ripple is masked against the content layers.
            final ColorStateList colorStateList = ColorStateList.valueOf(resources.getColor(R.color.btn_primary_ripple));
            result = new RippleDrawable(colorStateList, result, null);
        }
        return result;
    }

    /**
     * Sends the app's share text to an app that accepts plain text, then records an analytics
     * event with a single Type=Share parameter.
     */
    private final View.OnClickListener shareAppListener = new View.OnClickListener() {
        @Analytics
        @Override
        public void onClick(View v) {
            // The share intent is started before the event is logged, so if starting it throws, no
            // event is recorded.
            shareApp();
            final Context context = getContext();
            Map<String, String> sharingParams = new LinkedHashMap<String, String>();
            sharingParams.put("Type", String.valueOf("Share"));
            // Contexts that implement AnalyticsExempt suppress only the event; the share itself
            // still happens.
            if (!(context instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(context).logEvent("Social_Links_View", sharingParams);
            }
        }
    };

    /**
     * The email and SMS buttons open the same share activity; only the layout ID and the message
     * template differ.
     */
    private final View.OnClickListener emailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openChooser(R.layout.reg_share_email_chooser_activity, getEmailTemplate());
        }
    };

    private final View.OnClickListener smsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openChooser(R.layout.reg_share_sms_chooser_activity, getSmsTemplate());
        }
    };

    /**
     * Starts RegShareEmailActivity with the layout to show under "extra_content_view" and the
     * template text under "msg_type", plus the common extras added by putShareExtras.
     */
    private void openChooser(int contentViewId, String msgType) {
        final Intent shareIntent = new Intent(getContext(), RegShareEmailActivity.class);
        shareIntent.putExtra("extra_content_view", contentViewId);
        shareIntent.putExtra("msg_type", msgType);
        putShareExtras(shareIntent);
        getContext().startActivity(shareIntent);
    }

    private void shareApp() {
        // ACTION_SEND with type text/plain lets the system offer apps that accept shared text. The
        // intent is not wrapped in a chooser, so a default app may open directly.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
        shareIntent.setType("text/plain");
        getContext().startActivity(shareIntent);
    }

    private String getSmsTemplate() {
        return getContext().getString(R.string.extra_sms_sharing_template);
    }

    private String getEmailTemplate() {
        return getContext().getString(R.string.extra_email_sharing_template);
    }

    private String getEmailLabel() {
        return getContext().getString(R.string.setting_share_via_email);
    }

    private String getSmsLabel() {
        return getContext().getString(R.string.setting_share_via_sms);
    }

    private String getEmailSendEvent() {
        return getContext().getString(R.string.flurry_tell_email_send);
    }

    private String getSmsSendEvent() {
        return getContext().getString(R.string.flurry_tell_sms_send);
    }

    /**
     * The extra keys themselves come from string resources, so sender and receiver must read the
     * same resources. Both the email and SMS labels and both send-event names are added, whichever
     * button was pressed.
     */
    private void putShareExtras(Intent intent) {
        intent.putExtra(getContext().getString(R.string.extra_email_fragment_label_key), getEmailLabel());
        intent.putExtra(getContext().getString(R.string.extra_sms_fragment_label_key), getSmsLabel());
        intent.putExtra(getContext().getString(R.string.extra_title_key), getTellFriendsTitle());
        intent.putExtra(getContext().getString(R.string.flurry_tell_email_send_key), getEmailSendEvent());
        intent.putExtra(getContext().getString(R.string.flurry_tell_sms_send_key), getSmsSendEvent());
    }

    /**
     * Public, unlike the other getters, and sent as the title extra to the share activity.
     */
    public CharSequence getTellFriendsTitle() {
        return getContext().getString(R.string.tell_friends);
    }

    /**
     * Formats the generic share text with the sharing_via_apps_name string as its format argument;
     * a template with one %s placeholder receives the name there.
     */
    private String getShareText() {
        return getContext().
                getString(R.string.sharing_via_apps_text_info_generic, getContext().getString(R.string.sharing_via_apps_name));
    }

}
