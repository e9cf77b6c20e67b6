package ru.pelraro.uikit.view;

/**
 * The fonts the app bundles under assets/fonts, in the order of FontTextView's fontName values.
 */
public enum Fonts {
    FONT_ROBOTO_REGULAR("Roboto-Regular.ttf"),
    FONT_ROBOTO_MEDIUM("Roboto-Medium.ttf"),
    FONT_ROBOTO_LIGHT("Roboto-Light.ttf");

    private final String mFileName;

    Fonts(String fileName) {
        mFileName = fileName;
    }

    String getFileName() {
        return mFileName;
    }
}
