/*
 * Uploads a crash report as a multipart form to a host taken from the "hockeyapp_cmd" preference.
 * The resource path has a {key} segment between "apps" and "crashes". The form has two parts, log
 * and description, both taken from HockeyappAssertReportParams. No session and no platform params
 * are attached. Upload progress goes to observers, and a finished request yields an empty
 * CommandResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.ReusePolicy;
import ru.pelraro.utils.stream.StringInputStream;

@UrlHost(prefKey = "hockeyapp_cmd",
        defaultScheme = R.string.hockeyapp_default_scheme,
        defaultHost = R.string.hockeyapp_default_host)
@UrlPath(segments = {"api", "2", "apps", "{key}", "crashes", "upload"})
public class HockeyAppCrashUploadCommand extends DataItem {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public HockeyAppCrashUploadCommand(Context context, HockeyappAssertReportParams params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected ReusePolicy getReusePolicy() {
        return new ReusePolicy.Default();
    }

    @Override
    protected boolean needPlatformParams() {
        return false;
    }

    @Override
    protected void addFormParts(MultipartEntityBuilder builder) throws IOException {
        // The log is encoded to UTF-8 bytes in memory, while the description is streamed. Both
        // parts are typed multipart/form-data, and each uses its part name as its file name.
        builder.addBinaryBody("log", ((HockeyappAssertReportParams) getParams()).getLog().getBytes(UTF8), ContentType.MULTIPART_FORM_DATA, "log");
        builder.addBinaryBody("description", new StringInputStream(((HockeyappAssertReportParams) getParams()).getDescription(), UTF8), ContentType.MULTIPART_FORM_DATA, "description");
    }

    // Left empty, so the upload request carries no session or cookie.
    @Override
    protected void setUpSession(URLConnection requestBuilder) throws BadSessionException {

    }

    @Override
    protected void onProgress(long chunkSize, long bytesUploaded, long totalBytes) {
        // Once the command is cancelled, no more progress is sent. Each update holds the running
        // total, for example 4096 of 10000 bytes; chunkSize is not used.
        if (!isCancelled()) {
            notifyObservers(new UploadProgress(bytesUploaded, totalBytes));
        }
    }

    @NonNull
    protected CommandResult buildResult(Response response) throws PostExecuteException {
        // The response body is ignored. Success yields a CommandResult with no data.
        return new CommandResult();
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(Response result) throws PostExecuteException {
        return buildResult(result);
    }

    public static class UploadProgress {
        final long transferred;
        final long total;

        private UploadProgress(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }
    }
}
