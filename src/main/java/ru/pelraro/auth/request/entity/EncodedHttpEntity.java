/*
 * Turns name/value pairs into a url-encoded form string and hands it, with its content type and
 * charset, to StringEntity as the request body.
 */
package ru.pelraro.auth.request.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * A form body (application/x-www-form-urlencoded): the params as name=value pairs joined by '&',
 * names and values percent-encoded in the given charset.
 */
public class EncodedHttpEntity extends StringEntity {

    public EncodedHttpEntity(List<? extends NameValuePair> params, String charset) throws UnsupportedEncodingException {
        super(format(params, charset), ContentType.create("application/x-www-form-urlencoded", charset));
    }

    private static String format(List<? extends NameValuePair> params, String charset) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair param : params) {
            // The '&' goes before every pair but the first, so an empty list gives an empty body.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getName(), charset));
            // A null value writes the bare name: [("a","x y"), ("b", null)] gives "a=x+y&b".
            if (param.getValue() != null) {
                form.append('=').append(URLEncoder.encode(param.getValue(), charset));
            }
        }
        return form.toString();
    }
}
