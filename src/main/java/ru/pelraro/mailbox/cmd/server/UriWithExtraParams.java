/*
 * Signing source that adds extra name-value pairs to those read from the URI.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class UriWithExtraParams extends UriParamsSource {

	private List<NameValuePair> extraParams;

	public UriWithExtraParams(Uri base,
	                          List<NameValuePair> extraParams) {
		super(base);
		this.extraParams = extraParams;
	}

	@Override
	public List<NameValuePair> getParams(Uri uri) {
		List<NameValuePair> base = super.getParams(uri);
		List<NameValuePair> tmp = new ArrayList<NameValuePair>(extraParams);
		// Extras come first, and a URI pair is added only if it does not equal an extra. So extras
		// [a=1] and URI [a=1, b=2] give [a=1, b=2].
		for (NameValuePair pair : base) {
			if (!extraParams.contains(pair)) {
				tmp.add(pair);
			}
		}
		return tmp;
	}
}
