/*
 * Every method is static, and the only shared state is one JsonConverter that serves both
 * fromJson(String, Class) and the JSON branch of createBody. Request building goes through
 * createBody, whose reflection-only throws list also carries JSON failures wrapped in
 * InvocationTargetException. Response handling goes through toApiException, which calls readText
 * to parse a server error body; readText in turn turns read failures into an ApiException. The
 * cookie, User-Agent and header helpers only assemble or test strings.
 */
package com.nd.smartcan.net.core;

import com.nd.android.http.body.ByteArrayBody;
import com.nd.android.http.body.FormBody;
import com.nd.android.http.body.TypedOutput;
import com.nd.android.http.error.HttpException;
import com.nd.android.http.error.StatusException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Helpers of ClientResource: language, bodies, response text, cookies, headers and the mapping of
 * transport errors to ApiException.
 */
public final class ClientResourceUtils {

    private static final String JSON_TYPE = "application/json; charset=UTF-8";

    /**
     * This one instance is used by every call of fromJson(String, Class) and by every JSON body
     * that createBody builds.
     */
    private static final JsonConverter converter = new JsonConverter();

    private ClientResourceUtils() {
    }

    /**
     * The default locale as a language tag, e.g. "zh-CN".
     */
    public static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Without a country the result is just the language, e.g. "en"; otherwise it is "en-US".
        // Unlike Locale.toLanguageTag, script and variant are dropped.
        return isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String text, ValueLookup lookup) {
        // The cast is unchecked, so a lookup result of another type fails only where the caller
        // assigns it.
        return (T) lookup.lookup(text);
    }

    public static <T> T fromJson(String text, Class<T> clazz) throws ApiException {
        return converter.fromJson(text, clazz);
    }

    /**
     * A raw text wins over the body object; a FORM body is sent from a map or from the object's
     * getters, any other body as JSON. No raw text and no body give null (an empty form).
     */
    public static TypedOutput createBody(BodyFormat format, String raw, Object body, Map<String, String> headers,
                                         Map<String, File> files)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Raw text is always labelled as UTF-8 JSON, whatever the format argument says.
        if (!isEmpty(raw)) {
            return new ByteArrayBody(JSON_TYPE, raw.getBytes(StandardCharsets.UTF_8));
        }
        if (body == null) {
            return null;
        }
        if (format == BodyFormat.FORM) {
            FormBody form = new FormBody();
            // Entries with null values are left out, and keys and values become text through
            // String.valueOf.
            if (body instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) body).entrySet()) {
                    if (entry.getValue() != null) {
                        form.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                }
            } else {
                // getMethods lists only public methods, inherited ones included, in no fixed
                // order, so the form fields follow that order.
                for (Method getter : body.getClass().getMethods()) {
                    String name = getter.getName();
                    // Only public getters with no arguments and at least one letter after "get"
                    // count; the declaring-class check excludes getClass. For example, getUserName
                    // becomes the field userName. Boolean "is" getters are not read.
                    if (name.startsWith("get") && name.length() > 3 && getter.getParameterTypes().length == 0
                            && getter.getDeclaringClass() != Object.class) {
                        Object value = getter.invoke(body);
                        if (value != null) {
                            form.add(Character.toLowerCase(name.charAt(3)) + name.substring(4), String.valueOf(value));
                        }
                    }
                }
            }
            return form;
        }
        try {
            // The converter's ApiException is wrapped in InvocationTargetException so that the
            // method keeps its reflection-only throws list.
            return new ByteArrayBody(JSON_TYPE, converter.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (ApiException e) {
            throw new InvocationTargetException(e);
        }
    }

    /**
     * A response error keeps its HTTP status as the code and the parsed body as the error info.
     */
    public static ApiException toApiException(HttpException e) {
        HttpResponse response = e.getResponse();
        ApiException result;
        // A response means the server answered. For example, a 404 with reason "Not Found" becomes
        // code 404, and the body becomes the error info if it parses.
        if (response != null) {
            result = new ApiException(new ResultCode(response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase()));
            try {
                result.setErrorInfo(ServerErrorInfo.parse(readText(response)));
            } catch (ApiException ignored) {
                // no body to parse
            }
        } else if (e instanceof StatusException) {
            // Without a response the exception type decides. StatusException is tested first, so
            // it maps to TIMEOUT whatever its cause is.
            result = new ApiException(ResultCode.TIMEOUT);
        } else if (e.getCause() instanceof UnknownHostException) {
            // UnknownHostException extends IOException, so it must be tested before the
            // IOException branch; otherwise name-resolution failures would report as
            // NETWORK_ERROR.
            result = new ApiException(ResultCode.UNKNOWN_HOST_ERROR);
        } else if (e.getCause() instanceof IOException) {
            result = new ApiException(ResultCode.NETWORK_ERROR);
        } else {
            result = new ApiException(ResultCode.NETWORK_UNKNOWN_ERROR);
        }
        // In every branch the original HttpException stays reachable as the cause.
        result.initCause(e);
        return result;
    }

    public static String readText(HttpResponse response) throws ApiException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            // A response without an entity reads as the empty string, never as null.
            return "";
        }
        try {
            // EntityUtils.toString falls back to UTF-8 only when the entity declares no charset of
            // its own.
            String text = EntityUtils.toString(entity, "UTF-8");
            return text == null ? "" : text;
        } catch (IllegalStateException e) {
            // no content stream (an empty error body)
            return "";
        } catch (IOException e) {
            // A failed read becomes NETWORK_ERROR, with the IOException kept as the cause.
            ApiException ae = new ApiException(ResultCode.NETWORK_ERROR);
            ae.initCause(e);
            throw ae;
        }
    }

    /**
     * "a=b; c=d"; empty when there are no cookies.
     */
    public static String buildCookie(List<NameValue> cookies) {
        StringBuilder sb = new StringBuilder();
        if (cookies != null) {
            for (NameValue cookie : cookies) {
                // The separator goes before every cookie except the first, so cookies a=b and c
                // with a null value give "a=b; c=".
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Characters that stay as they are when header names and values are URI-encoded.
     */
    public static String getAllowedUriChars() {
        return " !#$&'()*+,/:;=?@[]~%\"{}";
    }

    public static String appendUserAgent(String userAgent, String extra) {
        if (isEmpty(userAgent)) {
            // With no base agent the extra is returned alone, without a leading space; otherwise
            // it follows the base after one space.
            return extra;
        }
        return userAgent + " " + extra;
    }

    /**
     * Headers that the framework sets itself and an extra header may not replace.
     */
    public static boolean isReservedHeader(String name) {
        // Locale.US keeps lower-casing stable under locales such as Turkish, where "I" would not
        // become "i". The prefix checks also catch names such as Content-Type, Accept-Language and
        // X-B3-TraceId.
        String key = name.toLowerCase(Locale.US);
        return key.equals("authorization") || key.equals("host") || key.equals("cookie") || key.equals("user-agent")
                || key.startsWith("content-") || key.startsWith("accept") || key.startsWith("x-b3-");
    }
}
