package com.peldavik.s3.http;

import com.peldavik.s3.request2.SubResource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Fills the redirect target of a form upload: the parameters are appended to its query, URL
 * encoded, as S3 does for success_action_redirect.
 */
public abstract class UrlTemplates {

    private UrlTemplates() {
    }

    public static String expand(String url, Map<SubResource, String> parameters) {
        StringBuilder result = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<SubResource, String> p : parameters.entrySet()) {
            result.append(separator).append(p.getKey().toString()).append('=')
                    .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return result.toString();
    }
}
