package app.http;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * What the library's caller hands to HttpFetchTask: the request to make and where its answer goes.
 */
public interface RequestTemplate {
    /**
     * The request's "url", and optionally "cookie", "referer", "ua" and "redirect".
     */
    List<NameValuePair> getParams();

    /**
     * Null for a GET. Otherwise the pairs are sent as the url-encoded body of a POST.
     */
    List<NameValuePair> getHeaders();

    /**
     * Gets [cookie, data], or null when the fetch failed.
     */
    void onResponse(List<NameValuePair> results);
}
