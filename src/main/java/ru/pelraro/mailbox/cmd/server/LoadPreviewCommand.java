/*
 * Downloads a preview image from the URL in Params, streams the body into an OutputStream, and
 * builds a Result that says how long the image may be cached. A stored ETag is sent as
 * If-None-Match. A 304 reply becomes a NOT_MODIFIED status carrying a Result built only from
 * headers, and other statuses go to the base processing. The expiry date is taken first from the
 * user's cache setting, then from the Expires header, then from now plus max-age.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.cmd.PreviewOutput;
import ru.pelraro.mailbox.cmd.ResponseBody;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.MemoryUtils;

@ServerCommand
@LogConfig(logTag = "LoadPreviewCommand", logLevel = Level.I)
public class LoadPreviewCommand extends MailBaseCommand {

    /**
     * Shared by the command and Params; the log level is I, so the d() calls here are expected to
     * be filtered out.
     */
    private final static Log log = Log.getLog(LoadPreviewCommand.class);

    /**
     * Read once at construction, so a later settings change does not affect a command already
     * created; zero or less disables the override.
     */
    private final int cacheSeconds;
    /**
     * Receives the body bytes and is closed by getResponseData, so it cannot be written again
     * after one read.
     */
    private final OutputStream outputStream;

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return createResult(response);
    }

    public LoadPreviewCommand(Context context, Params params) {
        // Wrapping a ByteArrayOutputStream in BitmapOutputBuffer lets createResult attach the
        // downloaded bytes to the Result as its response body.
        this(new PreviewOutput.BitmapOutputBuffer(new ByteArrayOutputStream()), context, params, null);
    }

    public LoadPreviewCommand(OutputStream outputStream, Context context, Params params) {
        this(outputStream, context, params, null);
    }

    LoadPreviewCommand(OutputStream outputStream, Context context, Params params, CommandCallback callback) {
        super(context, params, callback);
        this.outputStream = outputStream;
        cacheSeconds = SettingsActivity.getPreviewCacheSeconds(context);
    }

    /**
     * Example: with cacheSeconds 600 the expiry is now plus 600 s whatever the headers say. With
     * 0, a valid future Expires is used, and without one it is now plus maxAge. maxAge is the
     * larger of the header max-age (two days if absent) and Params.mMaxAge, so header 300 and
     * params 3600 give 3600. maxAge is stored even when the date comes from elsewhere.
     */
    protected Result createResult(final NetworkCommand.Response response) {
        Date expiryCacheDate = getCacheExpiryDate();
        if (expiryCacheDate == null) {
            expiryCacheDate = getExpiresDate();
        }
        final long headerMaxAge = getMaxAge();
        final long maxAge = headerMaxAge < ((Params) getParams()).mMaxAge ? ((Params) getParams()).mMaxAge : headerMaxAge;
        final Date cachedDate = expiryCacheDate != null ? expiryCacheDate : getDateAfterSeconds(maxAge);
        final String headerEtag = getEtag();
        // The header ETag wins; otherwise the tag that was sent is kept, so a 304 without an ETag
        // header still yields the known tag.
        String currentEtag = headerEtag != null ? headerEtag : ((Params) getParams()).mEtag;
        final boolean isAvatar = isAvatar();
        log.d(String.format("etag. image is loaded: etag=%s, expiredDate=%s, maxAge=%s", currentEtag,cachedDate, maxAge));
        // Only a BitmapOutputBuffer is attached as the body; with a caller-supplied stream the
        // Result has a null response and the caller keeps its own bytes.
        return outputStream instanceof PreviewOutput.BitmapOutputBuffer ? new Result(cachedDate, isAvatar, currentEtag, maxAge, ((PreviewOutput.BitmapOutputBuffer) outputStream)) :
                new Result(cachedDate, isAvatar, currentEtag, maxAge);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        if (getParams() != null) {
            sb.append(getParams().toString());
        }
        if (getResult() != null) {
            sb.append(getResult().toString());
        }
        return sb.toString();
    }

    @Override
    protected CommandStatus<?> processResponse(NetworkCommand.Response response) {
        // On 304 no body is read; the Result is built from the headers and the sent ETag so the
        // caller can refresh its cache dates.
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            log.d("etag. not modified");
            final Result result = createResult(response);
            return new CommandStatus.NOT_MODIFIED<Result>(result);
        }
        log.d("etag. download image");
        return super.processResponse(response);
    }

    /**
     * Returning null lets createResult fall through to the Expires header.
     */
    private Date getCacheExpiryDate() {
        if (cacheSeconds <= 0) {
            return null;
        }
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.add(Calendar.SECOND, cacheSeconds);
        return dateCalendar.getTime();
    }

    /**
     * Parses an RFC 1123 style date with Locale.US so day and month names parse whatever the
     * device locale. A date already past, or falling on today, is replaced by now plus two days. A
     * parse failure or a missing header gives null.
     */
    private Date getExpiresDate() {
        String expiresValue = getConnection().getHeaderField("Expires");
        Date date = null;
        if (expiresValue != null) {
            try {
                date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(expiresValue);
                Date currentDate = new Date();
                if (date.before(currentDate) || isSameDay(date, currentDate)) {
                    date = getDefaultExpiryDate();
                }
            } catch (ParseException ex) {
                date = null;
            }
        }
        return date;
    }

    /**
     * Adds the given seconds to the current time in milliseconds; used with maxAge when no other
     * expiry is found.
     */
    private Date getDateAfterSeconds(long seconds) {
        long longSeconds = new Date().getTime();
        return new Date(longSeconds + seconds * 1000);
    }

    private String getEtag() {
        return getConnection().getHeaderField("ETag");
    }

    private Date getDefaultExpiryDate() {
        Calendar defaultExpiryDateCalendar = Calendar.getInstance();
        defaultExpiryDateCalendar.setTime(new Date());
        defaultExpiryDateCalendar.add(Calendar.DAY_OF_MONTH, 2);
        return defaultExpiryDateCalendar.getTime();
    }

    private boolean isAvatar() {
        // Only the exact header value "avatar" marks the image as an avatar; an absent header
        // gives false.
        return "avatar".equals(getConnection().getHeaderField("X-Icon_Type"));
    }

    /**
     * Spaces are stripped and the header is split on commas, so "public, max-age=3600" gives 3600.
     * Only the first max-age directive is looked at. A missing header, no directive, or a
     * non-numeric value all give the default of 172800 seconds, which is two days.
     */
    private Long getMaxAge() {
        String expiresValue = getConnection().getHeaderField("Cache-Control");
        Long result = 60 * 60 * 24 * 2L;
        if (expiresValue != null) {
            String[] split = expiresValue.replace(" ", "").split(",");
            for (String current : split) {
                if (current.startsWith("max-age=")) {
                    try {
                        return Long.valueOf(current.replace("max-age=", ""));
                    } catch (NumberFormatException e) {
                        // malformed max-age: fall back to the default
                    }
                    // A malformed first max-age stops the search instead of trying later
                    // directives.
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected boolean isStringResponse() {
        return false;
    }

    /**
     * If free memory is below input.available() the body is skipped and nothing is written.
     * Otherwise it is copied in 1 KB chunks into outputStream. The returned array is always empty
     * because the data lives in outputStream. Both streams are closed in finally, and close
     * failures are printed and swallowed.
     */
    @Override
    protected byte[] getResponseData(InputStream input) throws IOException {
        try {
            if (MemoryUtils.getAvailableMemory() < input.available()) {
                return new byte[0];
            }
            byte[] buf = new byte[1024];
            int size = 0;
            // read returns -1 at end of stream, and a return of 0 also ends the loop.
            while ((size = input.read(buf, 0, buf.length)) > 0) {
                outputStream.write(buf, 0, size);
            }
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new byte[0];
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder params) {
        // The URL from Params is used as is; the builder's query parameters are ignored, and
        // needPlatformParams returns false so none are added.
        return Uri.parse(((Params) getParams()).getUrl());
    }

    @Override
    protected boolean needPlatformParams() {
        return false;
    }

    /**
     * Compares calendar days in the default time zone; null input throws IllegalArgumentException
     * instead of returning false.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // Era, year and day of year together identify one calendar day, so the same date in
        // different years or eras is not equal.
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Holds cache metadata for one download or 304. The expiry date is copied on the way in and
     * out, so callers cannot change it; a null expiredDate fails in the constructor.
     */
    public static class Result {
        private final Date expiredDate;
        private final String etag;
        private final boolean avatar;
        private final long maxAge;
        /**
         * Null when built with the four-argument constructor, which covers 304 results and
         * caller-supplied streams.
         */
        private final ResponseBody response;

        public Result(Date expiredDate, boolean avatar, String etag, long maxAge, ResponseBody response) {
            this.expiredDate = new Date(expiredDate.getTime());
            this.avatar = avatar;
            this.etag = etag;
            this.maxAge = maxAge;
            this.response = response;
        }

        public Result(Date expiredDate, boolean avatar, String etag, long maxAge) {
            this(expiredDate, avatar, etag, maxAge, null);
        }

        public Date getExpiredDate() {
            return new Date(expiredDate.getTime());
        }

        public boolean isAvatar() {
            return avatar;
        }

        public ResponseBody getResponse() {
            return response;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Result{");
            sb.append("mExpiredDate=").append(expiredDate);
            sb.append(", mIsAvatar=").append(avatar);
            sb.append(", etag=").append(etag);
            sb.append(", maxAge=").append(maxAge);
            sb.append('}');
            return sb.toString();
        }

        public String getEtag() {
            return etag;
        }

        public long getMaxAge() {
            return maxAge;
        }
    }

    /**
     * Identifies one preview request; the annotation on mEtag makes the base command send it as
     * the If-None-Match header.
     */
    public static class Params extends BaseParams {
        @Param(method = HttpMethod.HEADER_SET, name = "If-None-Match")
        private final String mEtag;
        private final String mUrl;
        /**
         * Lower bound for the cache lifetime in seconds; 0 from the short constructor leaves the
         * header value in force.
         */
        private final long mMaxAge;

        public Params(MailboxContext context,String url, String etag, long maxAge) {
            super(context);
            mUrl = url;
            mEtag = etag;
            mMaxAge = maxAge;
            log.d(String.format("etag. maxAge=%s etag=%s url=%s", mMaxAge, mEtag, mUrl));
        }

        public Params(MailboxContext context,String url) {
            this(context, url, null, 0);
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Params{");
            sb.append("mEtag='").append(mEtag).append('\'');
            sb.append(", mUrl='").append(mUrl).append('\'');
            sb.append(", mMaxAge=").append(mMaxAge);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Equality covers the base params plus etag, URL and maxAge, so requests for one URL
            // with different tags are distinct.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mMaxAge != params.mMaxAge) return false;
            if (mEtag != null ? !mEtag.equals(params.mEtag) : params.mEtag != null) return false;
            if (mUrl != null ? !mUrl.equals(params.mUrl) : params.mUrl != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mEtag != null ? mEtag.hashCode() : 0);
            result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
            // Folds the 64-bit maxAge into an int by XOR of its high and low halves, matching
            // Long.hashCode.
            result = 31 * result + (int) (mMaxAge ^ (mMaxAge >>> 32));
            return result;
        }
    }
}
