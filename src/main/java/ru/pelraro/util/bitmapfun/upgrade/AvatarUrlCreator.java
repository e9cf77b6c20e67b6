/*
 * Builds the avatar image URL for an email and a name. createUrl takes the scheme and host from a
 * PreferenceHostProvider, and buildUrl appends the "pic" path, an encoded email and name query,
 * and a square size snapped to one of four fixed sizes. When the theme is set it also appends a
 * theme parameter.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

public class AvatarUrlCreator {
   private final CommandCallback server;
    private final String theme;

    private AvatarUrlCreator(Builder builder) {
        this.server = builder.server;
        this.theme = builder.defaultTheme;
    }

   /**
    * Rounds up to the smallest fixed size that is not below size, capped at 180: 40 gives 45, 90
    * gives 90, 91 gives 180, and 0 or a negative value gives 32.
    */
   public static int toAvatarSize(int size) {
        return size <= AvatarSize.IMAGE_SIZE_32x32.getSize() ?
             AvatarSize.IMAGE_SIZE_32x32.getSize() :
             size <= AvatarSize.IMAGE_SIZE_45x45.getSize() ?
                 AvatarSize.IMAGE_SIZE_45x45.getSize() :
                 size <= AvatarSize.IMAGE_SIZE_90x90.getSize() ?
                     AvatarSize.IMAGE_SIZE_90x90.getSize() :
                     AvatarSize.IMAGE_SIZE_180x180.getSize();
    }

    /**
     * Returns null when both email and name are empty, or when encoding the email fails. Width and
     * height get the same snapped size, so size 60 adds width=90 and height=90.
     */
    public String buildUrl(final String email, final String name, final int size) {
        String url = null;
        String query = buildQuery(email, name);
        if (!TextUtils.isEmpty(query)) {
            int avatarSize = toAvatarSize(size);
            Uri.Builder builder = server.getUrlBuilder().appendPath("pic").encodedQuery(query).appendQueryParameter("width", String.valueOf(avatarSize)).appendQueryParameter("height", String.valueOf(avatarSize));
            // The parameter value is the fixed string shan01, added only when theme is non-empty.
            url = (!TextUtils.isEmpty(theme) ? builder.appendQueryParameter("theme", "shan01") : builder).build().toString();
        }
        return url;
    }

    /**
     * The email comes first with no leading ampersand, so a name alone gives a query that starts
     * with "&name=". A failure encoding the name is printed, and the query keeps only the email
     * part.
     */
    private static String buildQuery(String email, String name) {
        StringBuilder query = new StringBuilder();
        if (!TextUtils.isEmpty(email)) {
            try {
                query.append("email=").append(URLEncoder.encode(email, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        if (!TextUtils.isEmpty(name)) {
            try {
                query.append("&name=").append(URLEncoder.encode(name, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return query.toString();
    }

    /**
     * Builds a new host provider and builder on every call.
     */
    public static String createUrl(Context context,String email, String name, int size) {
        CommandCallback provider = new PreferenceHostProvider(context, "avatar", R.string.avatar_default_scheme, R.string.avatar_default_host);
        Builder builder = new Builder(provider);
        return builder.build().buildUrl(email, name, size);
    }    public static enum AvatarSize {
           IMAGE_SIZE_32x32(32),
           IMAGE_SIZE_45x45(45),
           IMAGE_SIZE_90x90(90),
           IMAGE_SIZE_180x180(180);

        private final int size;

        AvatarSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    public static class Builder {
        private final CommandCallback server;
        /**
         * Only this initializer sets it, so every built creator has a non-empty theme.
         */
        private String defaultTheme = "shan01";

        public Builder(CommandCallback server) {
            this.server = server;
        }

        public AvatarUrlCreator build() {
            return new AvatarUrlCreator(this);
        }
    }

}
