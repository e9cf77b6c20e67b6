/*
 * Maps each share type to a fixed package string, with UNIFIED as the fallback whose package is
 * null.
 */
package ru.pelraro.mailbox.content;

public enum SocialShareType {
    VK("com.vkontakte.android"),
    FB("com.facebook.katana"),
    OK("ru.ok.android"),
    GP("com.google.android.apps.plus"),
    UNIFIED(null);

    private final String mPkg;

    SocialShareType(String pkg) {
        mPkg = pkg;
    }

    public String getPkg() {
        return mPkg;
    }

    /**
     * Compares constant names ignoring case, so "vk" gives VK, while null or unmatched text gives
     * UNIFIED.
     */
    public static SocialShareType create(String type) {
        for (SocialShareType shareType : SocialShareType.values()) {
            if (shareType.toString().equalsIgnoreCase(type)) {
                return shareType;
            }
        }
        return UNIFIED;
    }
}
