/*
 * Runs one HTTP request through HttpURLConnection for a command and turns the outcome into a
 * CommandStatus, retrying when the attempt fails with an IOException. onExecute drives the loop.
 * executeRequest first calls setUpConnection, which resolves the session setter and host provider,
 * builds the URL and prepares headers, timeouts and session. performConnect then connects and
 * reads the body, and processResponse passes the Response to a delegate and a processor from the
 * API factory. The attempts share instance state: the current connection, the host provider, the
 * session setter, the status code, and the counting output stream with its captured headers.
 * setUpConnection must run before the URL hooks and performConnect, because they read that state.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.AttachmentsUploadCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.NavigationHost;
import ru.pelraro.utils.stream.CountingInputStream;
import ru.pelraro.utils.stream.CountingOutputStream;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * P is the type of the request parameter object. T is the data that onPostExecuteRequest produces
 * and that an OK status carries.
 */
@LogConfig(logLevel = Level.D, logTag = "NetworkCommand")
public abstract class NetworkCommand<P, T> extends AttachmentsUploadCommand<P, CommandStatus<?>> implements NavigationHost {

    /**
     * Sentinel held until a response code or URL error is recorded; isAlreadyDone treats it as not
     * done.
     */
    public static final int STATUS_CODE_NOT_EXECUTED = -100;
    /**
     * getErrorResponse maps this value to ERROR_RETRY_LIMIT_EXCEEDED instead of a plain ERROR.
     */
    private static final int STATUS_CODE_TIMEOUT = -1;
    /**
     * Stored when the URL cannot be parsed; like the not-executed sentinel, isAlreadyDone does not
     * count it as done.
     */
    private static final int STATUS_CODE_ERROR = -2;
    /**
     * Prefix of the analytics event name; getLoggerEventName appends the response group of the
     * status code.
     */
    private static final String ANALYTICS_EVENT_NAME = "Http_Request_";

    public static final String URL_PATH_PARAM_PREFIX = "{";
    public static final String URL_PATH_PARAM_SUFFIX = "}";
    /**
     * Matches tokens that start with 0x or @ followed by letters and digits;
     * saveExceptionForLogger masks them in exception messages.
     */
    public static final String REGULAR_EXPRESSION = "0x[0-9a-zA-Z]*|@[0-9a-zA-Z]*";
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile(REGULAR_EXPRESSION);
    private final Context mContext;

    /**
     * Passed to setConnectTimeout, so it is in milliseconds; the read timeout below uses the same
     * unit.
     */
    private static final int PARAM_CONNECT_TIMEOUT = 20000;
    private static final int PARAM_READ_TIMEOUT = 30000;
    /**
     * Total number of attempts, counting the first one, that shouldRetry allows by default.
     */
    private static final int MAX_ATTEMPT_COUNT = 3;
    /**
     * Character limit for response text in the verbose log: 1024 * 512 = 524288.
     */
    private static final int MAX_RESPONSE_SIZE_FOR_LOG = 1024 * 512;

    private final Log mLog = Log.getLog(this);

    public static final String PARAM_HEADER_USER_AGENT = "User-Agent";

    /**
     * compareAndSet only replaces the sentinel, so the first code stored in this command's life
     * stays for all later attempts.
     */
    private AtomicInteger mStatusCode = new AtomicInteger(STATUS_CODE_NOT_EXECUTED);

    /**
     * The annotation ties the User-Agent header to getUserAgent; addHeaders hands this command to
     * HttpMethod.parseHeadersAdd to collect such headers.
     */
    @Param(method = HttpMethod.HEADER_ADD, name = PARAM_HEADER_USER_AGENT, alias = "getUserAgent", required = true)
    private CommandCallback mHostProvider;

    /**
     * Replaced on every attempt and disconnected in executeRequest; the reference stays set
     * afterwards, and logResponse and notifyOnTrafficReceived still read header fields from it.
     */
    private HttpURLConnection mConnection;

    private ProtocolAnnotation.SessionSetter mSessionSetter;

    /**
     * Last URL built by onCreateUrl; the EOF log message includes it.
     */
    private String mUrl;

    /**
     * Snapshot of request headers taken when getOutputStream first opens the body stream; reset to
     * null at the start of each attempt.
     */
    private Map<String, List<String>> mOutputHeaders;

    /**
     * Null unless getOutputStream was used during this attempt; its byte count is added to the
     * sent-traffic total.
     */
    private CountingOutputStream mStatisticalOutputStream;

    private String mAuthToken;


    /**
     * @param params container with request params
     */
    public NetworkCommand(Context context, P params) {
        // Passes a null host provider; getHostProvider resolves one lazily on first use.
        this(context, params, null);
    }

    /**
     * A non-null hostProvider here takes precedence over annotation metadata and the API factory.
     */
    public NetworkCommand(Context context, P params, CommandCallback hostProvider) {
        super(params);
        mHostProvider = hostProvider;
        mContext = context;
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        // Every command of this type runs on the executor that the context returns for the name
        // NETWORK.
        return commandContext.getSingleCommandExecutor("NETWORK");
    }

    /**
     * A HostProviderInfo annotation on the concrete class wins; otherwise CommandAnnotations may
     * supply a provider, or null.
     */
    @Nullable
    private CommandCallback getHostProviderFromMeta() {
        HostProviderInfo hostProvider = getClass().getAnnotation(HostProviderInfo.class);
        return hostProvider != null ? createHostProvider(hostProvider) : CommandAnnotations.createHostProvider(getContext(), getClass());
    }

    /**
     * Builds a preference-backed provider from the annotation's name, key and default resources
     * and its three policy parameters.
     */
    protected CommandCallback createHostProvider(HostProviderInfo hostProviderInfo) {
        return new PreferenceHostProvider(getContext(), hostProviderInfo.getName(), hostProviderInfo.getPrimaryKeyRes(),
                hostProviderInfo.getPrimaryDefaultRes(), null, new DefaultParamsPolicy(hostProviderInfo.getFirstPolicyParam(),
                hostProviderInfo.getSecondPolicyParam(), hostProviderInfo.getThirdPolicyParam()));
    }

    /**
     * Resolution order is: the constructor argument, then class metadata, then the API factory.
     * The result is cached in the field.
     */
    @NonNull
    protected CommandCallback getHostProvider() {
        if (mHostProvider == null) {
            mHostProvider = getHostProviderFromMeta();

            if(mHostProvider == null) {
                mHostProvider = getApiInterface().getApiFactory().createHostProvider(mContext);
            }
        }

        return mHostProvider;
    }

    @Override
    public boolean isAlreadyDone() {
        // Any stored HTTP code, 404 or 500 included, counts as done; only the sentinel and the URL
        // error value do not.
        int statusCode = mStatusCode.get();
        return statusCode != STATUS_CODE_NOT_EXECUTED && statusCode != STATUS_CODE_ERROR;
    }

    /**
     * The loop ends once an attempt yields a status. An IOException leaves result null, which
     * causes a retry, and only the first such exception is kept. SocketTimeoutException must be
     * caught before InterruptedIOException because it is a subclass; otherwise timeouts would be
     * reported as cancellation. BadSignTokenException likewise precedes BadSessionException.
     * Example: three IOExceptions give attemptsCount 3; shouldRetry sees 3 < 3 is false, and the
     * result is ERROR_RETRY_LIMIT_EXCEEDED carrying the first exception.
     */
    @Override
    protected CommandStatus<?> onExecute(CommandContext context) {
        CommandStatus<?> result = null;
        IOException exception = null;
        int attemptsCount = 0;
        do {
            attemptsCount++;
            try {
                Response response = executeRequest();
                if (!isCancelled()) {
                    result = processResponse(response);
                    if (result == null) {
                        // This IllegalStateException is not caught by the handlers below, so it
                        // leaves onExecute.
                        throw new IllegalStateException("processResponse() must return CommandStatus<?> NOT NULL!");
                    }
                } else {
                    mLog.w("Command is cancelled. Response will not be processed.");
                    result = new CommandStatus.CANCELLED<Object>();
                }
            }

            catch (SocketTimeoutException e) {
                mLog.w("SocketTimeoutException while requesting server: " + attemptsCount + " attempt", e);
                if(exception == null) {
                    exception = e;
                }
            }

            catch (InterruptedIOException e) {
                mLog.w("Network command was interrupted while requesting server", e);
                result = new CommandStatus.CANCELLED<Object>();
                // The catch consumed the interruption, so the flag is set again for code further
                // up the thread.
                Thread.currentThread().interrupt();
            }

            catch (IOException e) {
                mLog.w("IOException while requesting server: " + attemptsCount + " attempt", e);
                if(exception == null) {
                    exception = e;
                }
            }

            catch (BadSignTokenException e) {
                mLog.w("Invalid security token", e);
                // In the base class getNoAuthInfo throws UnsupportedOperationException, so this
                // branch needs a subclass that overrides it.
                result = new CommandStatus.NO_AUTH<Object>(getNoAuthInfo());
            }

            catch (BadSessionException e) {
                mLog.w("No session specified in the context of request", e);
                // A plain bad session uses the failure info carried by the exception, not the
                // command's own info.
                result = new CommandStatus.BAD_SESSION<Object>(e.getNoAuthInfo());
            }

        } while(shouldRetry(attemptsCount, result));

        // Each attempt either sets result, records the first exception or throws, so exception is
        // non-null whenever result is null here.
        if (result == null) {
            mLog.e("Error while sending request to the server", exception);
            saveTryCountForLogger(attemptsCount);
            saveExceptionForLogger(exception);
            result = new CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED<Object>(exception);
        }
        return result;
    }

    /**
     * Retries only while no status was produced, the command is not cancelled, and fewer than
     * getMaxAttemptCount attempts were made.
     */
    protected boolean shouldRetry(int tryCount, CommandStatus<?> status) {
        return status == null && !isCancelled() && tryCount < getMaxAttemptCount();
    }

    /**
     * Converts a thread interrupt into InterruptedIOException, which onExecute treats as
     * cancellation before any network work starts.
     */
    private void checkInterruption() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }
    }

    @Override
    protected synchronized void setResult(CommandStatus<?> result) {
        super.setResult(result);
        if(result != null) {
            addLoggerParam("result", result.getClass().getSimpleName());
        }
    }

    private void saveTryCountForLogger(int tryCount) {
        addLoggerParam("attemptCount", String.valueOf(tryCount));
    }

    private void saveExceptionForLogger(Exception exception) {
        addLoggerParam("exceptionType", exception.getClass().getName());

        String message = exception.getMessage();
        if (message != null) {
            message = message.trim().replaceAll("\\s+", "_");
            message = IDENTIFIER_PATTERN.matcher(message).replaceAll("[identifier]");
            if(message.length() > 30) {
                message = message.substring(0,30);
            }
            addLoggerParam("exceptionMessage", message);
        }
    }

    @Nullable
    protected MessageIdCallback getTrafficListener() {
        return null;
    }

    protected boolean statusOK() {
        return statusOK(getResult());
    }

    protected int getMaxAttemptCount() {
        return MAX_ATTEMPT_COUNT;
    }

    public String getUserAgent() {
        // Reads the field directly rather than calling getHostProvider, so it relies on a provider
        // set in the constructor or resolved by an earlier getHostProvider call.
        return mHostProvider.getUserAgent();
    }

    //Helper methods
    public static boolean statusOK(Object result) {
        // Checks the runtime class only; null and any other status give false.
        return result instanceof CommandStatus.OK;
    }

    public static boolean statusRedirect(Object result) {
        return result instanceof CommandStatus.REDIRECT;
    }

    /**
     * The cast to OK of T is unchecked; the guard makes a non-OK result throw before the cast.
     */
    protected T getOkData() {
        if(!statusOK()) {
            throw new IllegalStateException("you try to get result not for OK status !");
        }
        return ((CommandStatus.OK<T>)getResult()).getData();
    }

    public T getOkData(CommandStatus<?> result) {
        if(!statusOK(result)) {
            throw new IllegalStateException("you try to get result not for OK status !");
        }
        return ((CommandStatus.OK<T>)result).getData();
    }

    /**
     * Returning null makes processResponse ask the API factory for the delegate.
     */
    protected ResponseDelegate getCustomDelegate() {
        return null;
    }

    /**
     * Overridable so a subclass can supply its own processor; by default the factory builds one
     * from the response and delegate.
     */
    protected NetworkResponseProcessor getResponseProcessor(Response response, ProtocolAnnotation.ApiFactory factory, ResponseDelegate delegate) {
        return factory.createResponseProcessor(response, delegate);
    }

    /**
     * The API interface is built anew here, and the delegate comes from getCustomDelegate or else
     * from the factory. Logging happens before processing. For string responses, logResponse calls
     * getText, which decodes the body and empties the byte array, so the processor receives a
     * Response whose getData is empty and only getText holds the body.
     */
    protected CommandStatus<?> processResponse(Response response) {

        ProtocolAnnotation.ApiFactory apiFactory = getApiInterface().getApiFactory();

        ResponseDelegate responseDelegate = getCustomDelegate();
        if (responseDelegate == null) {
            responseDelegate = apiFactory.createResponseDelegate(this);
        }

        logResponse(response);

        NetworkResponseProcessor responseProcessor = getResponseProcessor(response, apiFactory, responseDelegate);
        return responseProcessor.process();
    }

    /**
     * Writes a size line, then one line per response header, then the text body cut at 512K
     * characters. A header with values a and b is logged as "Key: a, b". The status line entry has
     * a null key and is printed without a key.
     */
    private void logResponse(Response response) {
        StringBuilder responseLog = new StringBuilder();

        if (isStringResponse()) {
            responseLog.append("Processing text response of ").append(response.getDataLength()).append(" bytes");
        } else {
            responseLog.append("Processing binary/stream response");
        }
        responseLog.append("\n\n");

        if (null != mConnection) {
            final Map<String, List<String>> headers = mConnection.getHeaderFields();

            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (null != entry.getKey()) {
                    responseLog.append(entry.getKey()).append(": ");
                }
                final List<String> value = entry.getValue();
                if (null != value) {
                    for (String s : value) {
                        responseLog.append(s).append(", ");
                    }
                    if (value.size() > 0) {
                        // Drops the trailing ", " left after the last value.
                        responseLog.setLength(responseLog.length() - 2);
                    }
                } else {
                    // A null value list is logged as the word null.
                    responseLog.append("null");
                }
                responseLog.append("\n");
            }
        }
        if (isStringResponse()) {
            String text = response.getText();
            if(text.length() > MAX_RESPONSE_SIZE_FOR_LOG) {
                responseLog.append("\n[Response was cut]\n").append(text.substring(0, MAX_RESPONSE_SIZE_FOR_LOG));
            }
            else {
                responseLog.append("\n").append(text);
            }
        }
        responseLog.append("\n");
        mLog.v(responseLog.toString());
    }


    /**
     * Instantiates the creator class reflectively on every call, so it needs an accessible
     * no-argument constructor. Reflection failures are logged and end in IllegalArgumentException.
     */
    protected ProtocolAnnotation.ApiInterface getApiInterface() {
        Class<? extends ProtocolAnnotation.ApiInterfaceCreator> automationClass = getAuthInfo().getApiCreatorClass();

        try {
            ProtocolAnnotation.ApiInterfaceCreator apiInterfaceCreator = automationClass.newInstance();
            return apiInterfaceCreator.createApiInterface(getAuthInfo().getApiName());
        } catch (InstantiationException e) {
            mLog.e("InstantiationException", e);
        } catch (IllegalAccessException e) {
            mLog.e("IllegalAccessException", e);
        }

        throw new IllegalArgumentException("unknow api:" + getAuthInfo().getApiName());
    }

    /**
     * Maps the timeout sentinel to ERROR_RETRY_LIMIT_EXCEEDED and every other code to an ERROR
     * carrying that code.
     */
    protected CommandStatus<?> getErrorResponse(int statusCode) {
        if(statusCode == STATUS_CODE_TIMEOUT) {
            return new CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED<Object>();
        }
        else {
            return new CommandStatus.ERROR<Object>(statusCode);
        }
    }

    /**
     * A malformed URL becomes an error Response with an empty body instead of an exception. Other
     * IOExceptions reach the retry loop. The finally block disconnects the connection whatever the
     * outcome.
     */
    protected Response executeRequest() throws IOException, BadSessionException {
        Response responseData;

        try {
            setUpConnection();
            responseData = performConnect();
        } catch (MalformedURLException e) {
            mLog.e("Url encoding error", e);
            mStatusCode.compareAndSet(STATUS_CODE_NOT_EXECUTED, STATUS_CODE_ERROR);
            // The status is -2 unless an earlier attempt already stored a code, because
            // compareAndSet only replaces the sentinel.
            responseData = new Response(mStatusCode.get(), new byte[0], e);
        } finally {
            if (mConnection != null) {
                mLog.d("Disconnected");
                mConnection.disconnect();
            }
        }

        return responseData;
    }

    /**
     * The session setter and host provider are set before onCreateUrl because URL building uses
     * both. The interrupt check comes before any network I/O. The counting stream and header
     * snapshot are cleared so that figures from a previous attempt are not reused.
     */
    private void setUpConnection() throws IOException, BadSessionException {
        ProtocolAnnotation.ApiFactory factory = getApiInterface().getApiFactory();
        mSessionSetter = factory.createSessionSetter(this);
        mHostProvider = getHostProvider();
        checkInterruption();

        mUrl = onCreateUrl();
        mLog.i("Requesting url: " + trimPassword(mUrl));

        mStatisticalOutputStream = null;
        mOutputHeaders = null;
        URL url = new URL(mUrl);
        // The connection is wrapped for Firebase performance monitoring. The cast fails with
        // ClassCastException for a URL whose scheme does not yield an HttpURLConnection.
        URLConnection connection = FirebasePerfUrlConnection.instrument(url.openConnection());
        mConnection = (HttpURLConnection) connection;
        onPrepareConnection(mConnection);
    }

    /**
     * Request headers are taken before connect(). If a subclass already opened the body stream,
     * the snapshot from getOutputStream is used instead.
     */
    private Response performConnect() throws IOException {
        Map<String, List<String>> headers = getRequestHeaders();

        mConnection.connect();
        mLog.v("Connected");
        notifyOnTrafficSent(headers);

        return processInput();
    }

    /**
     * Only status 200 reads a body. Any other code yields an empty body and reports just the
     * response headers as received traffic.
     */
    private Response processInput() throws IOException {
        Response responseData;

        int statusCode = mConnection.getResponseCode();
        mStatusCode.compareAndSet(STATUS_CODE_NOT_EXECUTED, statusCode);
        addLoggerParam("httpStatusCode", String.valueOf(statusCode));

        if (statusCode == 200) {
            CountingInputStream inputStream = null;
            try {
                inputStream = new CountingInputStream(getInputStream());
                byte[] data = getResponseData(inputStream);
                // The count is taken after any gzip wrapper, so it measures decompressed bytes.
                notifyOnTrafficReceived(inputStream.getBytesRead());
                responseData = new Response(statusCode, data, null);
            } finally {
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        mLog.e("Exception while closing input stream", e);
                    }
                }
            }
        } else {
            notifyOnTrafficReceived(0);
            responseData = new Response(statusCode, new byte[0], null);
        }
        return responseData;
    }

    private Map<String, List<String>> getRequestHeaders() {
        // Uses the live request properties unless a snapshot was taken when the body stream was
        // opened.
        return mOutputHeaders == null ? mConnection.getRequestProperties() : mOutputHeaders;
    }

    private void notifyOnTrafficSent(Map<String, List<String>> headers) {
        MessageIdCallback trafficListener = getTrafficListener();
        if(trafficListener != null) {
            // The sent size is the header estimate plus the body bytes written through the
            // counting stream, if one was opened.
            long headersSize = computeHeadersLength(headers);
            trafficListener.onMessageIdAdded(mStatisticalOutputStream != null ? headersSize + mStatisticalOutputStream.getBytesWritten() : headersSize);
        }
    }

    private void notifyOnTrafficReceived(long dataSize) {
        MessageIdCallback trafficListener = getTrafficListener();
        if(trafficListener != null) {
            // The received size is the response header estimate plus the body bytes counted while
            // reading.
            trafficListener.onMessageIdRemoved(computeHeadersLength(mConnection.getHeaderFields()) + dataSize);
        }
    }

    /**
     * Each header adds its key's UTF-8 length plus 1, the UTF-8 lengths of its values, and one per
     * separator between values. Example: key Accept with values a and bc gives 6 + 1 + 1 + 2 + 1 =
     * 11. A null key, as on the status line, adds only its values.
     */
    private long computeHeadersLength(Map<String, List<String>> headers) {
        long headersSize = 0;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            final String key = header.getKey();
            final List<String> values = header.getValue();
            if (key != null) {
                headersSize += (key.getBytes(Charset.forName("UTF-8")).length + 1);
            }
            for (String value : values) {
                headersSize += value.getBytes(Charset.forName("UTF-8")).length;
            }
            if(values.size() > 0) {
                headersSize += values.size() - 1;
            }
        }
        return headersSize;
    }

    private String trimPassword(String url) {
        // The match is case-insensitive and runs up to the next ampersand; the replacement always
        // writes Password with a capital P. Example: "?login=a&password=xyz&b=1" becomes
        // "?login=a&Password=***&b=1".
        return url.replaceAll("(?i)Password=[^&]+", "Password=***");
    }

    /**
     * True makes logResponse log the body as text, which also decodes it; false logs only headers.
     */
    protected boolean isStringResponse() {
        return true;
    }

    /**
     * When false, the session and platform parameters are skipped, but the URL is still signed.
     */
    protected boolean needPlatformParams() {
        return true;
    }

    /**
     * Starts from the host provider's base builder, then adds path segments, then GET params, then
     * the onPrepareUrl hook. Session and platform params follow, and signing comes last so it sees
     * every parameter. Requires mHostProvider and mSessionSetter to be set, as setUpConnection
     * does.
     */
    public final String onCreateUrl() throws BadSessionException {
        Uri.Builder builder = mHostProvider.getUrlBuilder();

        builder = appendUrlPath(builder);
        builder = appendGetParameters(builder);
        Uri preparedUri = onPrepareUrl(builder);
        builder = preparedUri.buildUpon();

        if (needPlatformParams()) {
            onSetupSessionInUrl(builder);
            mHostProvider.getPlatformSpecificParams(builder);
        }

        // The params source is a snapshot built from the builder just before signing.
        mHostProvider.sign(builder, new UriParamsSource(builder.build()));
        return builder.build().toString();
    }

    private Uri.Builder appendUrlPath(Uri.Builder builder) {
        // Segments that resolve to null or empty are skipped, so they leave no empty path part.
        String[] pathSegments = CommandAnnotations.getPathSegments(getClass());
        if (pathSegments != null) {
            for (String segment : pathSegments) {
                String segmentValue = getSegmentValue(segment);
                if (!TextUtils.isEmpty(segmentValue)) {
                    builder.appendPath(segmentValue);
                }
            }
        }
        return builder;
    }

    private Uri.Builder appendGetParameters(Uri.Builder builder) {

        // GET parameters come only from the params object, not from fields of the command.
        List<NameValuePair> params = HttpMethod.parseGetParams(getParams());

        for (NameValuePair param : params) {
            builder.appendQueryParameter(param.getName(), param.getValue());
        }
        return builder;
    }

    /**
     * addRequestProperty appends values, so a name also set by setHeaders ends up with both
     * values. Headers come from the command first, then from the params object.
     */
    private void addHeaders(HttpURLConnection connection) {
        List<NameValuePair> headers = HttpMethod.parseHeadersAdd(this);
        // addAll requires parseHeadersAdd to return a modifiable list.
        headers.addAll(HttpMethod.parseHeadersAdd(getParams()));

        for (NameValuePair headerAdd : headers) {
            mLog.i("Header set to request: " + headerAdd.getName() + ": "
                    + headerAdd.getValue());
            connection.addRequestProperty(headerAdd.getName(),
                    headerAdd.getValue());
        }

        if (headers.isEmpty()) {
            mLog.i("No headers set to connection");
        }
    }

    /**
     * setRequestProperty replaces any earlier value, so a later entry with the same name wins.
     */
    private void setHeaders(HttpURLConnection connection) {
        List<NameValuePair> headers = HttpMethod.parseHeadersSet(this);
        headers.addAll(HttpMethod.parseHeadersSet(getParams()));

        for (NameValuePair headerAdd : headers) {
            mLog.i("Header added to request: " + headerAdd.getName() + ": "
                    + headerAdd.getValue());
            connection.setRequestProperty(headerAdd.getName(),
                    headerAdd.getValue());
        }

        if (headers.isEmpty()) {
            mLog.i("No headers added to connection");
        }
    }

    /**
     * A segment wrapped in braces is looked up as a path param; any other segment is used
     * literally. Example: "{id}" resolves through getUrlPathParam("id"), while "messages" stays as
     * is.
     */
    private String getSegmentValue(String segment) {
        return segment.startsWith(NetworkCommand.URL_PATH_PARAM_PREFIX) && segment.endsWith(NetworkCommand.URL_PATH_PARAM_SUFFIX)
                ? getUrlPathParam(segment.substring(NetworkCommand.URL_PATH_PARAM_PREFIX.length(), segment.length() - NetworkCommand.URL_PATH_PARAM_SUFFIX.length()))
                : segment;
    }

    /**
     * The first param whose name equals the segment wins. If none matches,
     * IllegalArgumentException stops URL building.
     */
    private String getUrlPathParam(String segment) {
        List<NameValuePair> pathParams = HttpMethod.parseUrlPathParams(getParams());

        for (NameValuePair next : pathParams) {
            if (next.getName().equals(segment)) {
                return next.getValue();
            }
        }

        throw new IllegalArgumentException("Can't find param with name " + segment);
    }

    /**
     * Reads the API type from the concrete class's annotations on every call.
     */
    CommandAnnotations.ApiType getAuthInfo() {
        return CommandAnnotations.getApiType(getClass());
    }

    /**
     * Needs mSessionSetter, which setUpConnection creates before the URL is built.
     */
    protected void onSetupSessionInUrl(Uri.Builder builder) throws BadSessionException {
        mSessionSetter.applySession(builder);
    }

    /**
     * Hook for subclasses to change the URI after the path and GET params are added, before
     * session, platform params and signing.
     */
    @NonNull
    protected Uri onPrepareUrl(Uri.Builder uriBuilder) throws BadSessionException {
        return uriBuilder.build();
    }

    /**
     * A gzip Content-Encoding gets a GZIPInputStream. Otherwise, on API level 19 and below, a body
     * larger than Integer.MAX_VALUE is wrapped in LimitedInputStream with that length.
     */
    private InputStream getInputStream() throws IOException {
        InputStream inputStream;

        if ("gzip".equalsIgnoreCase(mConnection.getContentEncoding())) {
            inputStream = new GZIPInputStream(mConnection.getInputStream());
        } else {
            inputStream = mConnection.getInputStream();

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                long maxContentSize = getContentLength();
                if (maxContentSize > Integer.MAX_VALUE) {
                    inputStream = new LimitedInputStream(inputStream, maxContentSize);
                }
            }
        }
        return inputStream;
    }

    /**
     * HttpURLConnection.getContentLength returns -1 when the length is unknown or does not fit in
     * an int, so the header is parsed as a long. Example: "3000000000" gives 3000000000. With no
     * header the result is -1. A malformed value throws NumberFormatException.
     */
    private long getContentLength() {
        int size = mConnection.getContentLength();
        if (size > 0) {
            return size;
        } else {
            String contentLenStr = mConnection.getHeaderField("Content-Length");

            if(!TextUtils.isEmpty(contentLenStr)) {
                return Long.parseLong(contentLenStr);
            } else {
                return -1;
            }

        }
    }

    /**
     * Any other IOException passes up to the retry loop without this log entry.
     */
    protected byte[] getResponseData(InputStream data) throws IOException {

        byte[] content = null;

        try {
            // An EOFException is logged and rethrown instead of returning a partial body.
            content = readByParts(data);
        } catch (EOFException e) {
            mLog.e("EOFException occurs while reading response on request '" + mUrl + "'", e);
            throw e;
        }

        return content;
    }

    /**
     * Reads in chunks of 4048 bytes until end of stream. If the command is cancelled mid-read, the
     * loop stops and the bytes read so far are returned.
     */
    private byte[] readByParts(InputStream data) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        int readLength;

        final byte[] buffer = new byte[4048];
        readLength = 0;
        while (!isCancelled() && readLength != -1) {
            readLength = data.read(buffer, 0, buffer.length);

            if (readLength > 0) {
                dataOutputStream.write(buffer, 0, readLength);
            }
        }

        return byteArrayOutputStream.toByteArray();
    }

    private byte[] readWhole(InputStream data, int length) throws IOException {
        int readLength = 0;
        int readCount = 0;
        byte[] content = new byte[length];
        while (!isCancelled() && readLength != length && readCount != -1) {
            readCount = data.read(content, readLength, length - readLength);
            readLength += readCount;
        }
        return content;
    }

    /**
     * Headers that are set are applied before headers that are added, then the timeouts and input
     * are configured. The session is applied to the connection last.
     */
    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException, IOException {

        setHeaders(connection);
        addHeaders(connection);
        connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        connection.setReadTimeout(PARAM_READ_TIMEOUT);

        connection.setDoInput(true);
        setUpSession(connection);
    }

    /**
     * Null until setUpConnection runs in the first attempt.
     */
    protected ProtocolAnnotation.SessionSetter getSessionSetter() {
        return mSessionSetter;
    }

    protected void setUpSession(URLConnection connection) throws BadSessionException {
        mSessionSetter.applySession(connection);
    }

    /**
     * Final so every event name carries the Http_Request_ prefix.
     */
    @Override
    public final String getLoggerEventName() {
        return ANALYTICS_EVENT_NAME + getLoggerEventNameInternal();
    }

    protected String getLoggerEventNameInternal() {
        // Groups the stored status code; before any response this is the -100 sentinel.
        return ResponseGroup.from(getStatusCode()).getValue();
    }

    /**
     * Joins the raw path segment templates with underscores, for example messages and {id} give
     * "messages_{id}". With no segments, the class simple name is used.
     */
    @Override
    public String getLoggerParamName() {
        StringBuilder builder = new StringBuilder();
        String[] pathSegments = CommandAnnotations.getPathSegments(getClass());
        if (pathSegments != null) {
            for (String segment : pathSegments) {
                if (builder.length() != 0) {
                    builder.append("_");
                }
                builder.append(segment);
            }
        }

        String params = builder.toString();

        if(TextUtils.isEmpty(params)) {
            params = getClass().getSimpleName();
        }
        return params;
    }

    /**
     * Writes into the shared logger map, so a later call with the same key overwrites the earlier
     * value.
     */
    protected void addLoggerParam(String key, String param) {
        Map<String, String> map = getParamsForLogger();
        map.put(key, param);
    }

    public Context getContext() {
        return mContext;
    }

    protected HttpURLConnection getConnection() {
        return mConnection;
    }

    protected int getStatusCode() {
        return mStatusCode.get();
    }

    /**
     * True for 300, 301, 302, 303, 304, 305 and 307; note that 304 Not Modified counts here.
     */
    public boolean isRedirect(int statusCode) {
        return statusCode == HttpURLConnection.HTTP_MULT_CHOICE
		|| statusCode == HttpURLConnection.HTTP_MOVED_PERM
		|| statusCode == HttpURLConnection.HTTP_MOVED_TEMP
		|| statusCode == HttpURLConnection.HTTP_SEE_OTHER
		|| statusCode == HttpURLConnection.HTTP_NOT_MODIFIED
		|| statusCode == HttpURLConnection.HTTP_USE_PROXY
		|| statusCode == 307
		;	}

    protected OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        // Created once per connection. Request headers are captured before the output stream is
        // opened, because they cannot be read after that.
        if (mStatisticalOutputStream == null) {
            // Bytes written through the returned stream are later added to the sent-traffic figure
            // in notifyOnTrafficSent.
            mOutputHeaders = connection.getRequestProperties();
            mStatisticalOutputStream = new CountingOutputStream(connection.getOutputStream());
        }
        return mStatisticalOutputStream;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * Base commands have no auth API; subclasses that can report auth failures override this.
     */
    public AuthFailureInfo getNoAuthInfo() {
        throw new UnsupportedOperationException("Cmd hasn't auth api implementation");
    }

    /**
     * Stored only; in the shown code, getAuthToken is the only reader.
     */
    protected void setAuthToken(String authToken) {
        this.mAuthToken = authToken;
    }

    /**
     * Called from ResponseDelegate.onResponseOk. A null return there raises IllegalStateException,
     * and a PostExecuteException becomes an ERROR status.
     */
    @NonNull
    protected abstract T onPostExecuteRequest(Response response) throws PostExecuteException;

    /**
     * Thrown by onPostExecuteRequest when the response cannot be turned into data; it does not
     * trigger a retry.
     */
    public static class PostExecuteException extends Exception {

        private static final long serialVersionUID = -534233124;

        public PostExecuteException() {
        }

        public PostExecuteException(String message, Throwable cause) {
            super(message, cause);
        }

        public PostExecuteException(String message) {
            super(message);
        }

        public PostExecuteException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Carries the failure info that onExecute puts into a BAD_SESSION status. No retry follows.
     */
    public static class BadSessionException extends Exception {

        private static final long serialVersionUID = -3035311927929667680L;

        @NonNull
        private AuthFailureInfo mNoAuthInfo;

        public BadSessionException(@NonNull AuthFailureInfo noAuthInfo) {
            setNoAuthInfo(noAuthInfo);
        }


        public BadSessionException(String message, Throwable cause, @NonNull AuthFailureInfo noAuthInfo) {
            super(message, cause);
            setNoAuthInfo(noAuthInfo);
        }

        public BadSessionException(String message, @NonNull AuthFailureInfo noAuthInfo) {
            super(message);
            setNoAuthInfo(noAuthInfo);
        }

        public BadSessionException(Throwable cause, @NonNull AuthFailureInfo noAuthInfo) {
            super(cause);

            setNoAuthInfo(noAuthInfo);
        }

        private void setNoAuthInfo(AuthFailureInfo noAuthInfo) {
            this.mNoAuthInfo = noAuthInfo;
        }

        @NonNull
        public AuthFailureInfo getNoAuthInfo() {
            return mNoAuthInfo;
        }
    }

    /**
     * Caught before its parent in onExecute and mapped to NO_AUTH using the command's
     * getNoAuthInfo rather than the exception's info.
     */
    public static final class BadSignTokenException extends BadSessionException {

        private static final long serialVersionUID = 6050969192085384354L;

        public BadSignTokenException(@NonNull AuthFailureInfo noAuthInfo) {
            super(noAuthInfo);
        }

        public BadSignTokenException(String message, Throwable cause, @NonNull AuthFailureInfo noAuthInfo) {
            super(message, cause, noAuthInfo);
        }

        public BadSignTokenException(String message, @NonNull AuthFailureInfo noAuthInfo) {
            super(message, noAuthInfo);
        }

        public BadSignTokenException(Throwable cause, @NonNull AuthFailureInfo noAuthInfo) {
            super(cause, noAuthInfo);
        }
    }

    /**
     * Holds the whole body in memory. data is copied on the way in and on getData().
     */
    public final static class Response {
        /**
         * Null until getText decodes the body; after that, text holds it and data is empty.
         */
        private String text;
        private int statusCode;
        private byte[] data;
        private Exception exception;

        /**
         * data must be non-null, since its length is read for the copy.
         */
        public Response(int statusCode, byte[] data, Exception exception) {
            this.statusCode = statusCode;
            this.exception = exception;

            this.data = Arrays.copyOf(data, data.length);
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Returns a copy, so callers cannot change the stored bytes.
         */
        public byte[] getData() {
            return Arrays.copyOf(data, data.length);
        }

        public int getDataLength() {
            return data.length;
        }

        public Exception getException() {
            return exception;
        }

        /**
         * Kept as a public entry to the same one-time decoding that getText triggers.
         */
        @Deprecated
        public void decodeText() {
            decodeBody();
        }

        /**
         * Decodes as UTF-8 only once. Afterwards data is emptied, so getData() and
         * getDataLength() return an empty array and 0.
         */
        private void decodeBody() {
            // On a null array, text becomes empty, and getText returns "" rather than null.
            if (data == null) {
                text = "";
            } else {
                if(text == null) {
                    try {
                        text = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                        ignored.printStackTrace();
                    }

                    data = new byte[0];
                }
            }
        }

        /**
         * Decodes on first call only; later calls return the cached string.
         */
        public String getText() {
            if(text == null) {
                decodeBody();
            }
            return text;
        }
    }

    /**
     * Inner class, so its default callbacks reach the enclosing command's methods. processResponse
     * gets an instance from getCustomDelegate or the factory and passes it to the response
     * processor.
     */
    public abstract class ResponseDelegate {

        /**
         * Records the extracted status under the logger key status before returning it.
         */
        final String getResponseStatus(String content) {
            String responseStatus = getResponseStatusImpl(content);
            addLoggerParam("status", responseStatus);
            return responseStatus;
        }

        boolean isStringResponse() {
            return NetworkCommand.this.isStringResponse();
        }

        protected abstract String getResponseStatusImpl(String content);

        protected abstract CommandStatus<?> onFolderAccessDenied();

        /**
         * Maps the response's HTTP code through getErrorResponse.
         */
        protected CommandStatus<?> onError(Response response) {
            return NetworkCommand.this.getErrorResponse(response.getStatusCode());
        }

        /**
         * The token is not used here; the base getNoAuthInfo throws unless a subclass overrides
         * it.
         */
        protected CommandStatus<?> onUnauthorized(String authToken) {
            return new CommandStatus.NO_AUTH<Object>(NetworkCommand.this.getNoAuthInfo());
        }

        /**
         * Turns the command's parsed data into an OK status; a PostExecuteException becomes an
         * ERROR wrapping that exception.
         */
        protected CommandStatus<?> onResponseOk(Response response) {
            CommandStatus<?> status;
            try {
                T result = NetworkCommand.this.onPostExecuteRequest(response);
                if (result == null) {
                    throw new IllegalStateException("result must not be null!");
                }
                status = new CommandStatus.OK<T>(result);
            } catch (PostExecuteException e) {
                status = new CommandStatus.ERROR<Object>(e);
            }
            return status;
        }

        protected CommandStatus<?> onNotModified() {
            return new CommandStatus.NOT_MODIFIED<T>();
        }

        /**
         * Always yields status code 400; the error object is not read here.
         */
        protected CommandStatus<?> onBadRequest(JSONObject error) {
            return new CommandStatus.ERROR_WITH_STATUS_CODE(HttpURLConnection.HTTP_BAD_REQUEST);
        }

    }
}
