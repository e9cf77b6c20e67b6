/*
 * Reads the query params of the URI given at construction each time a signature is asked for. It
 * sorts a copy of them by name, joins them with no separator between pairs, and returns the digest
 * as lowercase hex.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Signs the query params of a URI: the MD5 hex digest of its "name=value" pairs sorted by name.
 */
public class UriParamsSource implements CommandCallback.SignatureSource {

    private final Uri mBase;

    public UriParamsSource(Uri base) {
        mBase = base;
    }

    public List<NameValuePair> getParams(Uri uri) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // A repeated name yields one pair per value, in the URI's order, and the values come back
        // decoded. A non-hierarchical URI makes getQueryParameterNames throw
        // UnsupportedOperationException.
        for (String name : uri.getQueryParameterNames()) {
            for (String value : uri.getQueryParameters(name)) {
                params.add(new ParamNameValuePair(name, value));
            }
        }
        return params;
    }

    @Override
    public String getSignature() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(getParams(mBase));
        // Collections.sort is stable, so the values of a repeated name keep their URI order. Names
        // compare by UTF-16 code units, so "B" sorts before "a".
        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair first, NameValuePair second) {
                return first.getName().compareTo(second.getName());
            }
        });
        StringBuilder text = new StringBuilder();
        for (NameValuePair param : params) {
            // Example: ?b=2&a=1 gives the text "a=1b=2".
            text.append(param.getName()).append('=').append(param.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            // %032x left-pads with zeros to 32 digits, which BigInteger would otherwise drop;
            // signum 1 keeps the number non-negative.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
