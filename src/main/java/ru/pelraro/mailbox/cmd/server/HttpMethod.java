package ru.pelraro.mailbox.cmd.server;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Where a {@link Param} goes in the request: the query string, the form body, a "{name}" path
 * segment, or a request header (set or added). The parse methods read the annotated fields of an
 * object and its superclasses, static constants included.
 */
public enum HttpMethod {
    GET,
    POST,
    URL,
    HEADER_SET,
    HEADER_ADD;

    public static List<NameValuePair> parseGetParams(Object source) {
        return GET.parse(source);
    }

    public static List<NameValuePair> parsePostParams(Object source) {
        return POST.parse(source);
    }

    public static List<NameValuePair> parseUrlPathParams(Object source) {
        return URL.parse(source);
    }

    public static List<NameValuePair> parseHeadersSet(Object source) {
        return HEADER_SET.parse(source);
    }

    public static List<NameValuePair> parseHeadersAdd(Object source) {
        return HEADER_ADD.parse(source);
    }

    /**
     * A field's value is read from the getter its alias names when there is one. A null value
     * sends nothing; an empty name stands for the field's own name.
     */
    private List<NameValuePair> parse(Object source) {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        if (source == null) {
            return result;
        }
        for (Class<?> type = source.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Param param = field.getAnnotation(Param.class);
                if (param == null || param.method() != this) {
                    continue;
                }
                Object value = TextUtils.isEmpty(param.alias()) ? readField(field, source) : callGetter(param.alias(), source);
                if (value != null) {
                    String name = TextUtils.isEmpty(param.name()) ? field.getName() : param.name();
                    result.addAll(param.type().parse(name, value));
                }
            }
        }
        return result;
    }

    private static Object readField(Field field, Object source) {
        try {
            field.setAccessible(true);
            return field.get(source);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can't read param field " + field.getName(), e);
        }
    }

    private static Object callGetter(String name, Object source) {
        for (Class<?> type = source.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod(name);
                getter.setAccessible(true);
                return getter.invoke(source);
            } catch (NoSuchMethodException e) {
                // declared further up
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Can't call param getter " + name, e);
            }
        }
        throw new IllegalArgumentException("No param getter " + name + " in " + source.getClass().getName());
    }
}
