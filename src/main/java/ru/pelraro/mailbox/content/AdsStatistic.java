package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A tracking URL of an advertisement or a plate, called when the user does the action it is
 * for (opens, sees on scrolling, closes).
 */
@DatabaseTable(tableName = AdsStatistic.TABLE_NAME)
public class AdsStatistic implements BaseColumns, Serializable {

    public static final String TABLE_NAME = "ads_statistic";
    public static final String COL_NAME_URL = "url";
    public static final String COL_NAME_ACTION_TYPE = "action_type";

    private static final long serialVersionUID = 1L;

    /**
     * The user action a tracking URL is called for.
     */
    public enum ActionType {
        CLICK,
        SHOWNONSCROLL,
        CLOSEDBYUSER,
        EXTERNALPROVIDERERROR,
        INJECTFAIL;

        /**
         * The action named in the configuration (case does not matter), or null for a name this
         * version does not know.
         */
        @Nullable
        public static ActionType from(@Nullable String name) {
            for (ActionType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    @DatabaseField(columnName = _ID, generatedId = true)
    private Long mId;

    @DatabaseField(columnName = COL_NAME_URL)
    private String mUrl;

    @DatabaseField(columnName = COL_NAME_ACTION_TYPE, dataType = DataType.ENUM_STRING)
    private ActionType mActionType;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public void setActionType(ActionType actionType) {
        mActionType = actionType;
    }

    @Override
    public String toString() {
        return "AdsStatistic{" + mActionType + " " + mUrl + "}";
    }
}
