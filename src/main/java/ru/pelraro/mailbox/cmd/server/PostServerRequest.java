/*
 * Sends a command as an HTTP request whose body holds the form-encoded parameters parsed from the
 * command params. The request signature covers those same parameters. The superclass's host
 * provider is wrapped so that signing sees the built URL plus the POST params. Connection
 * preparation then sets the method, enables output and writes the body.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

import ru.pelraro.auth.request.entity.EncodedHttpEntity;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "PostServerRequest", logCategory = "NETWORK")
public abstract class PostServerRequest<P extends BaseParams, T> extends CommandStatusUtils<P, T> {

	private final Log log = Log.getLog(this);

	private List<NameValuePair> mPostParams;

	public PostServerRequest(Context context, P params, CommandCallback hosts) {
		super(context, params, hosts);
	}

	public PostServerRequest(Context context, P params) {
		super(context, params);
	}

	@Override
	protected CommandCallback getHostProvider() {
		return new SigningHostProvider(super.getHostProvider());
	}

	/**
	 * Delegates every call unchanged except sign, which ignores the signing params passed in and
	 * builds its own from the URL and POST params.
	 */
	private class SigningHostProvider implements CommandCallback {

		private CommandCallback mDelegate;

		public SigningHostProvider(CommandCallback delegate) {
			mDelegate = delegate;
		}

		@Override
		public Uri.Builder getUrlBuilder() {
			return mDelegate.getUrlBuilder();
		}

		@Override
		public String getUserAgent() {
			return mDelegate.getUserAgent();
		}

		@Override
		public void getPlatformSpecificParams(Uri.Builder builder) {
			mDelegate.getPlatformSpecificParams(builder);
		}

		@Override
		public void sign(Uri.Builder builder, SignatureSource signingParams) {
			// the signature also covers the POST params
			mDelegate.sign(builder,
					new UriWithExtraParams(builder.build(), getPostParams()));
		}
	}

	@Override
	protected void onPrepareConnection(HttpURLConnection connection) throws IOException, NetworkCommand.BadSessionException {
		// Superclass preparation runs first. The method must be set before the connection is made,
		// and setDoOutput must come before the output stream is opened for the body.
		super.onPrepareConnection(connection);
		try {
			connection.setRequestMethod(getHttpMethod());
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			HttpEntity entity = buildRequestEntity();
			writeEntity(connection, entity);
		} catch (IOException e) {
			// Logged here and rethrown so the caller still sees the failure.
			log.e("Unable to prepare connection", e);
			throw e;
		}
	}

	protected String getHttpMethod() {
		return "POST";
	}

	protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
		OutputStream outputStream = null;
		try {
			outputStream = getOutputStream(connection);
			entity.writeTo(outputStream);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					log.d("cant handle", e);
				}
			}
		}
	}

	protected HttpEntity buildRequestEntity() throws IOException {
		List<NameValuePair> postParams = getPostParams();
		// Only parameter names are logged, never their values. An empty list still produces an
		// empty UTF-8 encoded body.
		if (!postParams.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Following POST params will be added to request:\n");
			for (NameValuePair postParam : postParams) {
				sb.append(postParam.getName()).append("\n");
			}
			log.i(sb.toString());
		} else {
			log.w("No POST params in POST request");
		}
		return new EncodedHttpEntity(postParams, "UTF-8");
	}

	protected List<NameValuePair> getPostParams() {
		// Parsed on first use and cached, so the signature and the body both use one list. Later
		// changes to params are not picked up.
		if (mPostParams == null) {
			mPostParams = HttpMethod.parsePostParams(getParams());
		}
		return mPostParams;
	}

}
