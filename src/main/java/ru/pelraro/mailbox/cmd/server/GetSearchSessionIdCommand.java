/*
 * Fetches a hash from the abjs path: the response text is parsed as a JSON object and its AbjsHash
 * string is wrapped in an AbjsHashResult. getCustomDelegate installs a status delegate that
 * reports "OK" for any result string, so the status never depends on the body. A malformed body or
 * a missing key surfaces instead as a PostExecuteException from parseHash.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

@UrlPath(pathSegments = {"cgi-bin", "abjs"})
public class GetSearchSessionIdCommand extends MailBaseCommand<GetSearchSessionIdCommand.Params, GetSearchSessionIdCommand.AbjsHashResult> {

	@Override
	protected ResponseDelegate getCustomDelegate() {
		return createDelegate();
	}

	@Override
	protected AbjsHashResult onPostExecuteRequest(Response response) throws PostExecuteException {
		return parseHash(response);
	}

	public GetSearchSessionIdCommand(Context context, Params params) {
		super(context, params);
	}

	// JSONObject.getString throws JSONException when the key is absent, so both bad syntax and a
	// missing AbjsHash end up in the same rethrow.
	protected AbjsHashResult parseHash(Response response) throws PostExecuteException {
		try {
			JSONObject data = new JSONObject(response.getText());
			String hash = data.getString("AbjsHash");
			return new AbjsHashResult(hash);
		} catch (JSONException e) {
			throw new PostExecuteException("bad json ?", e);
		}
	}

	// A new anonymous delegate is built on each call; its override ignores the result text
	// entirely.
	protected CommandStatusUtils<Params, AbjsHashResult>.StatusDelegate createDelegate() {
		return new DefaultStatusDelegate() {

			@Override
			protected String getResponseStatusImpl(String result) {
				return "OK";
			}
		};
	}

	// Immutable holder for the parsed hash; the value is exactly the string read from the JSON.
	public static class AbjsHashResult {

		private final String hash;

		public AbjsHashResult(String hash) {
			this.hash = hash;
		}

		public String getHash() {
			return hash;
		}
	}


	public static class Params extends BaseParams {

		@Param(method = HttpMethod.GET, name = "now")
		private static final String NOW = "TIMESTAMP";

		@Param(method = HttpMethod.GET, name = "nojs")
		private static final String NO_JS = String.valueOf(1);

		public Params(MailboxContext context) {
			super(context);
		}
	}
}
