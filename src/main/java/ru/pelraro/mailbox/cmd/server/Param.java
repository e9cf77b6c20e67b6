package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks a field as a param for the command.
 * <p/>
 * Possible situations:
 * <ul>
 * <li>{@code enum Type.STRING}. Converts the data object using
 * {@link String#valueOf(Object)} and uses it as the call param.</li>
 * <li>{@code enum Type.COLLECTION}. Converts each item of the incoming array or collection
 * using {@link String#valueOf(Object)} and uses it as an indexed call param.</li>
 * <li>{@code enum Type.COMPLEX_OBJECT}. Each entry of a map, or each param created by a
 * {@link RequestParamsProvider}, is set as a separate param for the command.</li>
 * <li>{@code enum Type.PARENT_OBJECT}. Parsed the same way as {@code Type.COMPLEX_OBJECT},
 * but the result is put into a JSON object and only one param is created for the call.</li>
 * </ul>
 */
@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface Param {

    /**
     * Param's http method.
     * @return Param's http method. Default is {@code HttpMethod.GET}.
     */
    HttpMethod method() default HttpMethod.GET;

    /**
     * Param's alias.
     * @return Param's alias.
     */
    String alias() default "";

    /**
     * Param's name.
     * @return Param's name.
     */
    String name() default "";


    /**
     * Param's type.
     * @return Param's type.
     */
    Type type() default Type.STRING;

    /**
     * Param's required flag.
     * @return Param's required flag.
     */
    boolean required() default false;

    // Chooses how a field's value is turned into request params.
    enum Type {

        STRING {
            @Override
            public List<NameValuePair> parse(String name, Object obj) {
                List<NameValuePair> result = new ArrayList<NameValuePair>();
                result.add(new ParamNameValuePair(name, String.valueOf(obj)));
                return result;
            }
        },

        COLLECTION {
            @Override
            public List<NameValuePair> parse(String name, Object obj) {
                // Anything that is not an array is cast to Collection, so another type throws
                // ClassCastException and a null value throws NullPointerException here.
                return (obj.getClass().isArray() ? parseArray(name, obj) : parseCollection(name, (Collection<?>) obj));
            }

            private List<NameValuePair> parseArray(String name, Object obj) {
                List<NameValuePair> result = new ArrayList<NameValuePair>();
                // Array.getLength and Array.get also handle primitive arrays, whose items are
                // boxed before String.valueOf.
                int length = Array.getLength(obj);
                for (int i = 0; i < length; i++) {
                    String item = String.valueOf(Array.get(obj, i));
                    result.add(new ParamNameValuePair(name, item, i));
                }
                return result;
            }

            private List<NameValuePair> parseCollection(String name, Collection<?> collection) {
                List<NameValuePair> result = new ArrayList<NameValuePair>();
                int i = 0;
                for (Object item : collection) {
                    // The index counts iteration order, so for an unordered collection the index
                    // given to each item can vary between calls.
                    result.add(new ParamNameValuePair(name, String.valueOf(item), i++));
                }
                return result;
            }
        },

        COMPLEX_OBJECT {
            @Override
            List<NameValuePair> parse(String name, Object obj) {
                List<NameValuePair> result = new ArrayList<NameValuePair>();
                // Values that are neither a Map nor a RequestParamsProvider give an empty list, so
                // no params are sent and no error is raised.
                if (obj instanceof Map<?, ?>) {
                    Map<?, ?> mapParams = (Map<?, ?>) obj;
                    for (Map.Entry<?, ?> entry : mapParams.entrySet()) {
                        result.add(new ParamNameValuePair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
                    }
                } else if (obj instanceof RequestParamsProvider) {
                    result.addAll(((RequestParamsProvider) obj).createParams());
                }
                return result;
            }
        },

        PARENT_OBJECT {
            @Override
            List<NameValuePair> parse(String name, Object parent) {
                List<NameValuePair> result = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                try {
                    // Repeated names overwrite earlier ones in the JSON object, so with duplicates
                    // only the last value is kept.
                    for (NameValuePair param : COMPLEX_OBJECT.parse(name, parent)) {
                        json.put(param.getName(), param.getValue());
                    }
                } catch (JSONException ignored) {
                    // If any put fails, the whole param is dropped and an empty list is returned
                    // instead of a partial object.
                    return result;
                }
                // The single param keeps the field's name and carries the object serialized as a
                // JSON string, e.g. a map {a=1} becomes "{\"a\":\"1\"}".
                result.add(new ParamNameValuePair(name, json.toString()));
                return result;
            }
        };

        /**
         * Each constant turns one annotated field's value into the name/value pairs sent with the
         * request.
         */
        abstract List<NameValuePair> parse(String name, Object obj);

    }
}
