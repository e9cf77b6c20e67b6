package ru.pelraro.auth.request.entity;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * A POST body of form fields, url-encoded in the given charset
 * ({@code application/x-www-form-urlencoded}).
 */
public class EncodedHttpEntity extends UrlEncodedFormEntity {

    public EncodedHttpEntity(List<? extends NameValuePair> params, String charset) throws UnsupportedEncodingException {
        super(params, charset);
    }
}
