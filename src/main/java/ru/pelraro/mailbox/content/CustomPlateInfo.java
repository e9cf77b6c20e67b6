/*
 * Holds the server-described content of a custom plate: its buttons, texts, image URL, type and
 * the close-button flag. Values arrive only through setters, and lists are stored as given,
 * without being copied. The two index constants give button positions their roles, and
 * getAgreeButton and getDisagreeButton read the list by those positions. A ButtonPayload can carry
 * intent parts, a URL or an action, and TextInfo holds one styled text. Every class is
 * Serializable with an explicit serialVersionUID.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.update.CustomPlateButtonAction;

public class CustomPlateInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored instances readable while the fields stay compatible;
     * changing it makes earlier serialised data fail to deserialise.
     */
    private static final long serialVersionUID = 7295189120986472120L;

    /**
     * Position 0 of the button list is the disagree button and position 1 is the agree button;
     * CustomPlate maps these to its left and right actions.
     */
    public static final int BUTTON_DISAGREE_INDEX = 0;
    public static final int BUTTON_AGREE_INDEX = 1;

    /**
     * Null until setButtons is called, and the button getters below then throw
     * NullPointerException; the same applies to mTexts and getText.
     */
    private List<Button> mButtons;
    private List<TextInfo> mTexts;
    private String mImageUrl;
    private String mType;
    private boolean mVisibleCloseButton;

    public boolean isVisibleCloseButton() {
        return mVisibleCloseButton;
    }

    public void setVisibleCloseButton(boolean visibleCloseButton) {
        this.mVisibleCloseButton = visibleCloseButton;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public List<Button> getButtons() {
        return mButtons;
    }

    @Nullable
    public Button getAgreeButton() {
        // With a one-button list the agree button is null and the disagree button is that single
        // entry, and with an empty list both are null; any buttons past index 1 are reached only
        // through getButtons.
        return mButtons.size() > BUTTON_AGREE_INDEX ? mButtons.get(BUTTON_AGREE_INDEX) : null;
    }

    @Nullable
    public Button getDisagreeButton() {
        return mButtons.size() > BUTTON_DISAGREE_INDEX ? mButtons.get(BUTTON_DISAGREE_INDEX) : null;
    }

    public void setButtons(List<Button> buttons) {
        this.mButtons = buttons;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public List<TextInfo> getTexts() {
        return mTexts;
    }

    public TextInfo getText() {
        // Returns only the first entry, and null when the list is empty or its first element is
        // null; later texts are reached only through getTexts.
        return mTexts.size() > 0 && mTexts.get(0) != null ? mTexts.get(0) : null;
    }

    public void setTexts(List<TextInfo> texts) {
        this.mTexts = texts;
    }

    /**
     * The colours are stored as plain strings and are not parsed or checked here.
     */
    public static class Button implements Serializable {
        private static final long serialVersionUID = -7315411151921901083L;

        private ButtonPayload mPayload;
        private String mTitle;
        private String mFillColor;
        private String mStrokeColor;
        private String mTextColor;

        public String getFillColor() {
            return mFillColor;
        }

        public void setFillColor(String fillColor) {
            this.mFillColor = fillColor;
        }

        public void setPayload(ButtonPayload payload) {
            this.mPayload = payload;
        }

        public ButtonPayload getPayload() {
            return mPayload;
        }

        public String getStrokeColor() {
            return mStrokeColor;
        }

        public void setStrokeColor(String strokeColor) {
            this.mStrokeColor = strokeColor;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public String getTitle() {
            return this.mTitle;
        }

        public String getTextColor() {
            return mTextColor;
        }

        public void setTextColor(String textColor) {
            this.mTextColor = textColor;
        }


    }

    @Override
    public String toString() {
        return "CustomPlateInfo{" +
                "mButtons=" + mButtons +
                ", mTexts=" + mTexts +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mType='" + mType + '\'' +
                ", mVisibleCloseButton=" + mVisibleCloseButton +
                "'}";
    }

    /**
     * Holds three nullable alternatives for what a button does; nothing here requires that only
     * one is set or that any is set.
     */
    public static class ButtonPayload implements Serializable {


        private static final long serialVersionUID = 337036562968499597L;

        @Nullable
        private IntentInfo mIntentInfo;
        @Nullable
        private String mUrl;
        @Nullable
        private CustomPlateButtonAction mAction;

        public void setIntentInfo(@Nullable IntentInfo intentInfo) {
            this.mIntentInfo = intentInfo;
        }

        @Nullable
        public IntentInfo getIntentInfo() {
            return mIntentInfo;
        }

        public void setUrl(@Nullable String url) {
            this.mUrl = url;
        }

        @Nullable
        public String getUrl() {
            return mUrl;
        }

        public void setAction(@Nullable CustomPlateButtonAction action) {
            this.mAction = action;
        }

        @Nullable
        public CustomPlateButtonAction getAction() {
            return mAction;
        }

        /**
         * Holds the parts of an intent as strings plus a map of string extras; it only stores them
         * and builds nothing itself.
         */
        public static class IntentInfo implements Serializable {
            private static final long serialVersionUID = 7363002281792971070L;
            private String mType;
            private String mComponentClassName;
            private String mComponentPackage;
            private String mCategory;
            private String mAction;
            private Map<String, String> mExtras;
            private String mUri;

            public String getType() {
                return this.mType;
            }

            public void setType(String type) {
                this.mType = type;
            }

            public String getComponentClassName() {
                return mComponentClassName;
            }

            public void setComponentClassName(String componentClassName) {
                this.mComponentClassName = componentClassName;
            }

            public String getComponentPackage() {
                return mComponentPackage;
            }

            public void setComponentPackage(String componentPackage) {
                this.mComponentPackage = componentPackage;
            }

            public String getCategory() {
                return mCategory;
            }

            public void setCategory(String category) {
                this.mCategory = category;
            }

            public String getAction() {
                return mAction;
            }

            public void setAction(String action) {
                this.mAction = action;
            }

            public Map<String, String> getExtras() {
                return mExtras;
            }

            public void setExtras(Map<String, String> extras) {
                this.mExtras = extras;
            }

            public String getUri() {
                return this.mUri;
            }

            public void setUri(String uri) {
                this.mUri = uri;
            }

            @Override
            public String toString() {
                // Prints only the action, URI and extras, so the type, component and category
                // fields never show up in logs.
                return "IntentInfo{" +
                        "mAction='" + mAction + '\'' +
                        ", mUri='" + mUri + '\'' +
                        ", mExtras=" + mExtras +
                        '}';
            }
        }
    }

    /**
     * Alignment and size are plain ints that stay 0 when unset, and what their values mean is left
     * to the code that reads them; mFormattedText is stored separately from mText, and neither is
     * derived from the other.
     */
    public static class TextInfo implements Serializable {

        private static final long serialVersionUID = 8172648448791108951L;

        private int mAlignment;
        private int mSize;
        private String mText;
        private String mTextColor;
        private String mFormattedText;

        public void setAlignment(int alignment) {
            this.mAlignment = alignment;
        }

        public void setSize(int size) {
            this.mSize = size;
        }

        public void setText(String text) {
            this.mText = text;
        }

        public void setTextColor(String textColor) {
            this.mTextColor = textColor;
        }

        public int getAlignment() {
            return mAlignment;
        }

        public int getSize() {
            return mSize;
        }

        public String getText() {
            return mText;
        }

        public String getTextColor() {
            return mTextColor;
        }

        public String getFormattedText() {
            return mFormattedText;
        }

        public void setFormattedText(String formattedText) {
            this.mFormattedText = formattedText;
        }

        @Override
        public String toString() {
            return "TextInfo{" +
                    "mAlignment=" + mAlignment +
                    ", mSize=" + mSize +
                    ", mTextColor='" + mTextColor + '\'' +
                    ", mText='" + mText + '\'' +
                    ", mFormattedText='" + mFormattedText + '\'' +
                    '}';
        }
    }
}
