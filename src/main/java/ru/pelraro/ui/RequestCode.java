package ru.pelraro.ui;

/**
 * The codes the app's activities, fragments and dialogs pass with startActivityForResult,
 * setTargetFragment and requestPermissions, and get back as ints in their results.
 * Ids stay in the lower 16 bits, as fragment request codes must.
 */
public enum RequestCode {
    UNKNOWN(0),
    ADD_ACCOUNT_FROM_CHOOSER(1),
    ADD_ADDRESS(2),
    ATTACH_MONEY(3),
    CANCEL_LOADING(4),
    CANCEL_TRANSACTION(5),
    CHANGE_PIN(6),
    CLEAR_BIN(7),
    CLEAR_SPAM(8),
    COLLECT_DEBUG_INFO(9),
    CREATE_FOLDER(10),
    CROP_AVATAR(11),
    DELETE_DIALOG(12),
    DELETE_FILTER(13),
    DELETE_FOLDER(14),
    DELETE_WEB_VIEW(15),
    EDIT_WEB_VIEW(16),
    EXIT_ALL(17),
    FACEBOOK_LIKE(18),
    FILE_FROM_ANOTHER_APP(19),
    FILE_FROM_GALLERY_BROWSER(20),
    FILTER_ADDED_SUCCESS(21),
    GET_ATTACH_FROM_ANOTHER_APP(22),
    GET_ATTACH_FROM_CLOUD(23),
    GET_ATTACH_FROM_FILE_BROWSER(24),
    GET_ATTACH_FROM_GALLERY_BROWSER(25),
    GET_BASE_PERMISSIONS(26),
    GET_CONTACTS_PERMISSION(27),
    GET_EXTERNAL_STORAGE_PERMISSION(28),
    GET_FINGERPRINT_PERMISSION(29),
    GET_SOUND_FILE(30),
    GET_VITAL_PERMISSIONS(31),
    GOOGLE_SHARE(32),
    INPUT_FIRST_NAME(33),
    INPUT_LAST_NAME(34),
    LOAD_ATTACH_PERMISSION(35),
    LOGOUT(36),
    MARK_ALL_AS_READ(37),
    MARK_WITH_META_THREADS(38),
    MOVE_DIALOG(39),
    MOVE_TO_FOLDER(40),
    MOVE_WITH_META_THREADS(41),
    NO_SPAM_DIALOG(42),
    PLUS_ONE(43),
    PROGRESS(44),
    READ_MAIL(45),
    REMOVE_DIALOG(46),
    REMOVE_FROM_TRASH_DIALOG(47),
    RENAME_FOLDER(48),
    SAVE_ATTACHMENT(49),
    SAVE_DRAFT(50),
    SAVE_SMART_LOCK_ACCOUNT(51),
    SAVE_TO_CLOUD(52),
    SELECT_ADDRESS_FOR_BCC_FIELD(53),
    SELECT_ADDRESS_FOR_CC_BCC_FIELD(54),
    SELECT_ADDRESS_FOR_CC_FIELD(55),
    SELECT_ADDRESS_FOR_TO_FIELD(56),
    SELECT_AVATAR_SOURCE(57),
    SELECT_DRAFT_SCALE(58),
    SELECT_PHONE(59),
    SELECT_SCALE(60),
    SET_PIN(61),
    SIGN_IN_DIALOG(62),
    SPAM_DIALOG(63),
    TAKE_PHOTO(64),
    TERMINATE_SESSIONS(65),
    VALIDATE_PIN(66),
    VALIDATE_PIN_BEFORE_ENTER_SETTINGS(67),
    ARCHIVE_MAIL(68),
    ARCHIVE_THREAD(69),
    MOVE_MAIL(70),
    MOVE_THREAD(71),
    REMOVE_THREAD(73),
    SPAM_THREAD(75);

    private final int mId;

    RequestCode(int id) {
        mId = id;
    }

    public int id() {
        return mId;
    }

    /**
     * @return the code with this id, or {@link #UNKNOWN} for an id no code has (another
     * component's request)
     */
    public static RequestCode from(int id) {
        for (RequestCode code : values()) {
            if (code.mId == id) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
