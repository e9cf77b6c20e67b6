// Stand-in for the Facebook SDK's AppInviteContent (com.facebook.android:facebook-share).
package com.facebook.share.model;

/**
 * Unlike the library's class, this stub has no getters, so only toString exposes the two URLs.
 */
public final class AppInviteContent {

    private final String applinkUrl;
    private final String previewImageUrl;

    private AppInviteContent(String applinkUrl, String previewImageUrl) {
        this.applinkUrl = applinkUrl;
        this.previewImageUrl = previewImageUrl;
    }

    @Override
    public String toString() {
        return "AppInviteContent{" + applinkUrl + ", " + previewImageUrl + "}";
    }

    public static final class Builder {

        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(applinkUrl, previewImageUrl);
        }
    }
}
