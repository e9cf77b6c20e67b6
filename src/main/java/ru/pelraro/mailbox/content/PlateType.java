/*
 * Defines each kind of plate in the message list as an enum constant that bundles a type id, a
 * factory for the plate's view model, the root of a tree of TupleNodes, a rule provider that
 * decides whether the plate is shown, and a preference key. The tree holds the screens of one
 * plate. Each node gives an image, a message, two button texts and the actions for agree, disagree
 * and close. Its agree and disagree children are the screens shown after the matching button, and
 * a null child ends the plate there. create maps a name back to a constant by its type id.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.my.mail.R;

import java.util.Locale;

import ru.pelraro.fragments.adapter.PlateAction;
import ru.pelraro.fragments.adapter.PlateAnalytics;
import ru.pelraro.fragments.adapter.PlateShownChecker;
import ru.pelraro.presentation.PlateFactory;

@SuppressWarnings("unused")
public enum PlateType {

    /**
     * The fallback that create returns for any name matching no type id; it has no tree, a rule
     * provider that always shows it, and an empty preference key.
     */
    UNKNOWN(
            "unknown",
            new PlateFactory.NullPlate(),
            null,
            new PlateShownChecker.AlwaysShownRuleProvider(),
            ""
    ),
    /**
     * Also has no tree; its content comes from its own plate factory rather than from TupleNode
     * screens.
     */
    CUSTOM(
            "custom",
            new PlateFactory.CustomPlate2(),
            null,
            new PlateShownChecker.CompositeRuleProvider(),
            ""
    ),
    /**
     * A single-screen plate: both children are null, so agree runs the permission request and
     * ends, disagree does nothing, and close runs the empty action; the cancel text falls back to
     * the common cancel string set by the eight-argument constructor.
     */
    PERMISSION_CONTACTS(
            "permission_contacts",
            new PlateFactory.DefaultPlate(),
            new TupleNode(
                    null,
                    null,
                    new PlateAction.PermissionAction(Permission.READ_CONTACTS),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.img_list_banner_contacts,
                    R.string.permission_contacts_description,
                    R.string.enable
            ),
            new PlateShownChecker.PermissionRuleProvider(Permission.READ_CONTACTS),
            "messages_list_contact_permissions_plate"
    ),
    /**
     * Same shape as the contacts plate but asks for the storage write permission, and it is shown
     * by a rule provider tied to that same permission.
     */
    PERMISSION_EXTERNAL_STORAGE(
            "permission_external_storage",
            new PlateFactory.DefaultPlate(),
            new TupleNode(
                    null,
                    null,
                    new PlateAction.PermissionAction(Permission.WRITE_EXTERNAL_STORAGE),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.ic_prom_lock,
                    R.string.permission_external_storage_plate,
                    R.string.enable
            ),
            new PlateShownChecker.PermissionRuleProvider(Permission.WRITE_EXTERNAL_STORAGE),
            "messages_list_external_storage_permissions_plate"
    ),
    /**
     * A single screen whose agree action enables threads; it is shown under a settings rule
     * provider and tracked by its own preference key.
     */
    THREADS(
            "threads",
            new PlateFactory.DefaultPlate(),
            new TupleNode(
                    null,
                    null,
                    new PlateAction.ThreadsAction(),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.img_list_banner_smile,
                    R.string.enable_threads_plate_text,
                    R.string.enable
            ),
            new PlateShownChecker.SettingsHiddenRuleProvider(),
            "threads_plate_secret_prefs_key"
    ),

    /**
     * A two-level tree. The root asks whether the user enjoys the app, with no-op actions on both
     * buttons. Agree leads to the right child, which runs its own action, and disagree leads to
     * the left child, which opens feedback. Each of the three nodes passes an analytics object,
     * and that selects the ten-argument analytics constructor.
     */
    RATE_APP(
            "rate_app",
            new PlateFactory.AppNamePlate(),
            new TupleNode(
                    new TupleNode(
                            null,
                            null,
                            new PlateAction.PlayMarketAction(),
                            new PlateAction.EmptyAction(),
                            new PlateAction.EmptyAction(),
                            R.drawable.img_list_banner_stars,
                            R.string.rate_app_sec_step_like_message,
                            R.string.rate_app_sec_step_like_btn_ok,
                            R.string.rate_app_sec_step_like_btn_cancel,
                            new PlateAnalytics.LikeAnalytics()
                    ),
                    new TupleNode(
                            null,
                            null,
                            new PlateAction.FeedbackAction(),
                            new PlateAction.EmptyAction(),
                            new PlateAction.EmptyAction(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel,
                            new PlateAnalytics.DislikeAnalytics()
                    ),
                    new PlateAction.NoOpAction(),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really,
                    new PlateAnalytics.EnjoyingAnalytics()
            ),
            new PlateShownChecker.SettingsRuleProvider(),
            "rate_app_secret_prefs_key"
    ),
    /**
     * A single screen whose agree action starts adding a mail account; it is shown only when the
     * account rule provider allows it.
     */
    ADD_MAILBOX(
            "add_mailbox",
            new PlateFactory.DefaultPlate(),
            new TupleNode(
                    null,
                    null,
                    new PlateAction.AddMailAccountAction(),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.img_list_banner_add_mailbox,
                    R.string.add_mailbox_plate_text,
                    R.string.add_mailbox_plate_button
            ),
            new PlateShownChecker.EmailAccountRuleProvider(),
            "add_mailbox_prefs_key"
    ),
    /**
     * Passes null as the message text id, so getTextMsgId yields null for this screen; its plate
     * factory differs from the default one that the other single-screen plates use.
     */
    ADD_GOOGLE(
            "add_google",
            new PlateFactory.GoogleAccountsPlate(),
            new TupleNode(
                    null,
                    null,
                    new PlateAction.AddGoogleAccountAction(),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.img_list_banner_add_mailbox,
                    null,
                    R.string.add_google_plate_button
            ),
            new PlateShownChecker.GoogleAccountRuleProvider(),
            "add_google_prefs_key"
    ),
    /**
     * A single screen whose agree action opens a testing link; it is shown under a connection rule
     * provider.
     */
    TRY_BETA(
            "try_beta",
            new PlateFactory.DefaultPlate(),
            new TupleNode(
                    null,
                    null,
                    new PlateAction.TestingUrlAction(),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.img_list_banner_beta,
                    R.string.try_beta_plate_text,
                    R.string.try_beta_plate_button
            ),
            new PlateShownChecker.ConnectionRuleProvider(),
            "try_beta_prefs_key"
    ),
    /**
     * Same two-level shape as RATE_APP, but the agree child runs an invite action and passes a
     * NoConfirmPlate as its tenth argument, which selects the view-model-mapper constructor
     * instead of the analytics one. The disagree child and the root use the nine-argument
     * constructor, so none of the three nodes records analytics.
     */
    INVITE_FB(
            "invite_fb",
            new PlateFactory.AppNamePlate(),
            new TupleNode(
                    new TupleNode(
                            null,
                            null,
                            new PlateAction.FacebookInviteAction(),
                            new PlateAction.EmptyAction(),
                            new PlateAction.EmptyAction(),
                            R.drawable.img_list_banner_fb_mail,
                            R.string.invite_fb_message,
                            R.string.invite_fb_button_ok,
                            R.string.cancel,
                            new PlateFactory.NoConfirmPlate()
                    ),
                    new TupleNode(
                            null,
                            null,
                            new PlateAction.FeedbackAction(),
                            new PlateAction.EmptyAction(),
                            new PlateAction.EmptyAction(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlateAction.NoOpAction(),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.DefaultRuleProvider(),
            "invite_fb_prefs_key"
    ),
    /**
     * Same tree as INVITE_FB except for the invite action and image on the agree child; the rule
     * provider and preference key differ as well.
     */
    INVITE_ANDROID(
            "invite_android",
            new PlateFactory.AppNamePlate(),
            new TupleNode(
                    new TupleNode(
                            null,
                            null,
                            new PlateAction.GoogleInviteAction(),
                            new PlateAction.EmptyAction(),
                            new PlateAction.EmptyAction(),
                            R.drawable.img_list_banner_hearts,
                            R.string.invite_fb_message,
                            R.string.invite_fb_button_ok,
                            R.string.cancel,
                            new PlateFactory.NoConfirmPlate()
                    ),
                    new TupleNode(
                            null,
                            null,
                            new PlateAction.FeedbackAction(),
                            new PlateAction.EmptyAction(),
                            new PlateAction.EmptyAction(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlateAction.NoOpAction(),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.MailRuleProvider(),
            "invite_android_prefs_key"
    ),
    /**
     * Same tree shape again, with a share action and its own ok button text on the agree child,
     * and a rule provider for sharing the app.
     */
    SHARE_UNIFIED(
            "share_unified",
            new PlateFactory.AppNamePlate(),
            new TupleNode(
                    new TupleNode(
                            null,
                            null,
                            new PlateAction.ShareAction(),
                            new PlateAction.EmptyAction(),
                            new PlateAction.EmptyAction(),
                            R.drawable.img_list_banner_hearts,
                            R.string.invite_fb_message,
                            R.string.intent_share_button_ok,
                            R.string.cancel,
                            new PlateFactory.NoConfirmPlate()
                    ),
                    new TupleNode(
                            null,
                            null,
                            new PlateAction.FeedbackAction(),
                            new PlateAction.EmptyAction(),
                            new PlateAction.EmptyAction(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlateAction.NoOpAction(),
                    new PlateAction.NoOpAction(),
                    new PlateAction.EmptyAction(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.ShareAppRuleProvider(),
            "share_unified_prefs_key"
    );

    @NonNull
    private final String mTypeId;
    @NonNull
    private final PlateFactory mPlateViewModelMapper;
    @NonNull
    private final TupleNode mHead;
    private PlateShownChecker mShownChecker;
    /**
     * Empty for UNKNOWN and CUSTOM.
     */
    private String mPrefKey;

    PlateType(@NonNull String typeId,
              PlateFactory plateViewModelMapper,
              @NonNull TupleNode head,
              PlateShownChecker shownChecker,
              String prefKey) {

        mTypeId = typeId;
        mPlateViewModelMapper = plateViewModelMapper;
        mHead = head;
        mShownChecker = shownChecker;
        mPrefKey = prefKey;
    }

    public PlateShownChecker getShownChecker() {
        return mShownChecker;
    }

    public TupleNode getHead() {
        return mHead;
    }

    public String getPrefKey() {
        return mPrefKey;
    }

    /**
     * Compares each constant's upper-cased type id to the name, ignoring case, and returns the
     * first match, so "rate_app", "RATE_APP" and "Rate_App" all give RATE_APP; a null or unmatched
     * name yields UNKNOWN, because equalsIgnoreCase returns false for null.
     */
    public static PlateType create(String name) {
        for (PlateType type : PlateType.values()) {
            if (type.toString().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // Replaces the enum's default name; for these constants the upper-cased id equals the
        // constant name, so "permission_contacts" becomes "PERMISSION_CONTACTS". Locale.ENGLISH
        // keeps the result independent of the device locale; under a Turkish locale, for example,
        // a lower-case i would become a dotted capital I.
        return mTypeId.toUpperCase(Locale.ENGLISH);
    }

    @NonNull
    PlateFactory getViewModelMapper() {
        return mPlateViewModelMapper;
    }

    /**
     * One screen of a plate and, through its two children, the screens that follow it; a node
     * whose two children are both null is a last screen.
     */
    public static class TupleNode {
        /**
         * The next screen after the agree button; null when agreeing ends the plate.
         */
        private final TupleNode mAgree;
        /**
         * The next screen after the disagree button; null when disagreeing ends the plate.
         */
        private final TupleNode mDisagree;

        @NonNull
        private final PlateAction mAgreeAction;
        @NonNull
        private final PlateAction mDisagreeAction;
        @NonNull
        private final PlateAction mCloseAction;
        @NonNull
        private final Integer mImgId;
        @NonNull
        private final Integer mTextMsgId;
        @NonNull
        private final Integer mBtnOkTextId;
        @NonNull
        private final Integer mBtnCancelTextId;
        /**
         * Optional per-screen view-model factory, set only through the constructor that takes one.
         */
        private final PlateFactory mViewModelMapper;
        /**
         * Optional analytics, set only through the constructors that take it; null otherwise.
         */
        private final PlateAnalytics mAnalytics;

        /**
         * The full constructor, which every other constructor delegates to.
         */
        public TupleNode(TupleNode agree, TupleNode disagree,
                         @NonNull PlateAction agreeAction,
                         @NonNull PlateAction disagreeAction,
                         @NonNull PlateAction closeAction,
                         @DrawableRes Integer imgId,
                         @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId,
                         @StringRes Integer btnCancelTextId,
                         PlateFactory viewModelMapper,
                         PlateAnalytics analytics) {
            this.mAgree = agree;
            this.mDisagree = disagree;
            this.mAgreeAction = agreeAction;
            this.mDisagreeAction = disagreeAction;
            this.mCloseAction = closeAction;
            this.mImgId = imgId;
            this.mTextMsgId = textMsgId;
            this.mBtnOkTextId = btnOkTextId;
            this.mBtnCancelTextId = btnCancelTextId;
            mViewModelMapper = viewModelMapper;
            mAnalytics = analytics;
        }

        /**
         * The shortest form: the cancel text defaults to the common cancel string, and both mapper
         * and analytics stay null.
         */
        public TupleNode(@Nullable TupleNode agree, @Nullable TupleNode disagree,
                         @NonNull PlateAction agreeAction,
                         @NonNull PlateAction disagreeAction,
                         @NonNull PlateAction closeAction,
                         @DrawableRes Integer imgId,
                         @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId) {
            this(agree, disagree,
                    agreeAction, disagreeAction,
                    closeAction,
                    imgId,
                    textMsgId,
                    btnOkTextId,
                    R.string.cancel, null, null);
        }

        /**
         * Chosen at compile time over the mapper form of the same arity when the tenth argument's
         * static type is PlateAnalytics; a bare null literal in that position would be ambiguous
         * and would not compile.
         */
        public TupleNode(@Nullable TupleNode agree, @Nullable TupleNode disagree,
                         @NonNull PlateAction agreeAction,
                         @NonNull PlateAction disagreeAction,
                         @NonNull PlateAction closeAction,
                         @DrawableRes Integer imgId,
                         @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId,
                         @StringRes Integer btnCancelTextId,
                         @Nullable PlateAnalytics analytics) {
            this(agree, disagree,
                    agreeAction, disagreeAction,
                    closeAction,
                    imgId,
                    textMsgId,
                    btnOkTextId,
                    btnCancelTextId, null, analytics);
        }

        /**
         * Lets a caller set the cancel text while mapper and analytics stay null.
         */
        public TupleNode(@Nullable TupleNode agree, @Nullable TupleNode disagree,
                         @NonNull PlateAction agreeAction,
                         @NonNull PlateAction disagreeAction,
                         @NonNull PlateAction closeAction,
                         @DrawableRes Integer imgId,
                         @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId,
                         @StringRes Integer btnCancelTextId) {
            this(agree, disagree,
                    agreeAction, disagreeAction,
                    closeAction,
                    imgId,
                    textMsgId,
                    btnOkTextId,
                    btnCancelTextId, null, null);
        }

        /**
         * Used when the tenth argument is a PlateFactory, as with the invite and share confirm
         * screens.
         */
        public TupleNode(@Nullable TupleNode agree, @Nullable TupleNode disagree,
                         @NonNull PlateAction agreeAction,
                         @NonNull PlateAction disagreeAction,
                         @NonNull PlateAction closeAction,
                         @DrawableRes Integer imgId,
                         @StringRes Integer textMsgId,
                         @StringRes Integer btnOkTextId,
                         @StringRes Integer btnCancelTextId, PlateFactory viewModelMapper) {
            this(agree, disagree,
                    agreeAction, disagreeAction,
                    closeAction,
                    imgId, textMsgId,
                    btnOkTextId,
                    btnCancelTextId,
                    viewModelMapper,
                    null);
        }

        /**
         * Returns the same value as getAgree; the agree child sits on the right.
         */
        public TupleNode getRightChild() {
            return mAgree;
        }

        /**
         * Returns the same value as getDisagree; the disagree child sits on the left.
         */
        public TupleNode getLeftChild() {
            return mDisagree;
        }

        @NonNull
        public PlateAction getRightAction() {
            return mAgreeAction;
        }

        @NonNull
        public PlateAction getLeftAction() {
            return mDisagreeAction;
        }

        @NonNull
        public PlateAction getCloseAction() {
            return mCloseAction;
        }

        public PlateAnalytics getAnalytics() {
            return mAnalytics;
        }

        public TupleNode getAgree() {
            return mAgree;
        }

        public TupleNode getDisagree() {
            return mDisagree;
        }

        @NonNull
        public PlateAction getAgreeAction() {
            return mAgreeAction;
        }

        @NonNull
        public PlateAction getDisagreeAction() {
            return mDisagreeAction;
        }

        @NonNull
        public Integer getImgId() {
            return mImgId;
        }

        @NonNull
        public Integer getTextMsgId() {
            return mTextMsgId;
        }

        @NonNull
        public Integer getBtnOkTextId() {
            return mBtnOkTextId;
        }

        @NonNull
        public Integer getBtnCancelTextId() {
            return mBtnCancelTextId;
        }

        public PlateFactory getNodeViewModelMapper() {
            return mViewModelMapper;
        }

        /**
         * Compares both children recursively plus the four resource ids and leaves out the
         * actions, the mapper and the analytics, so two screens with the same image and texts but
         * different actions are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TupleNode)) return false;

            TupleNode tupleNode = (TupleNode) o;

            if (mAgree != null ? !mAgree.equals(tupleNode.mAgree) : tupleNode.mAgree != null)
                return false;
            if (mDisagree != null ? !mDisagree.equals(tupleNode.mDisagree) : tupleNode.mDisagree != null)
                return false;
            if (mImgId != null ? !mImgId.equals(tupleNode.mImgId) : tupleNode.mImgId != null)
                return false;
            if (mTextMsgId != null ? !mTextMsgId.equals(tupleNode.mTextMsgId) : tupleNode.mTextMsgId != null)
                return false;

            if (mBtnOkTextId != null ? !mBtnOkTextId.equals(tupleNode.mBtnOkTextId) : tupleNode.mBtnOkTextId != null)
                return false;
            return mBtnCancelTextId != null ? mBtnCancelTextId.equals(tupleNode.mBtnCancelTextId) : tupleNode.mBtnCancelTextId == null;

        }

        @Override
        public int hashCode() {
            // Mixes the same six fields as equals, using the usual multiplier 31, so equal nodes
            // always get equal hashes; the children are hashed recursively down to the last
            // screens.
            int result = mAgree != null ? mAgree.hashCode() : 0;
            result = 31 * result + (mDisagree != null ? mDisagree.hashCode() : 0);
            result = 31 * result + (mImgId != null ? mImgId.hashCode() : 0);
            result = 31 * result + (mTextMsgId != null ? mTextMsgId.hashCode() : 0);
            result = 31 * result + (mBtnOkTextId != null ? mBtnOkTextId.hashCode() : 0);
            result = 31 * result + (mBtnCancelTextId != null ? mBtnCancelTextId.hashCode() : 0);
            return result;
        }
    }
}
