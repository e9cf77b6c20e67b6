package ru.pelraro.auth.request.entity;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The body of a sign-in POST request: its form fields, url-encoded like every form body of the
 * app ({@link EncodedHttpEntity}).
 */
public class PostParamsEntity extends EncodedHttpEntity {

    public PostParamsEntity(List<? extends NameValuePair> params, String charset) throws UnsupportedEncodingException {
        super(params, charset);
    }
}
