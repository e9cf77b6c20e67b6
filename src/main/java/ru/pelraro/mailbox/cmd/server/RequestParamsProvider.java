/*
 * Single-method source of name/value pairs used as request parameters.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import org.apache.http.NameValuePair;

public interface RequestParamsProvider {
    List<NameValuePair> createParams();
}
