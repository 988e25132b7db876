/*
 * Runs one HTTP request off the main thread and returns the response data together with a cookie
 * string that collects what the server set. doInBackground reads the url, cookie, referer, user
 * agent and redirect flag from the callback's params and builds a client with createHttpClient. It
 * sends a GET when the callback's headers list is null and a form-encoded POST of those pairs
 * otherwise. Set-Cookie name=value parts are added to the cookie, and either the Location header
 * or the body becomes the data. onPostExecute hands the two-entry list, or null on failure, back
 * to the same callback on the main thread.
 */
package app.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpFetchTask extends AsyncTask<String, Void, List<NameValuePair>> {
    /**
     * Supplies the request inputs in doInBackground and receives the result in onPostExecute; both
     * dereference it without a check, so it must be non-null.
     */
    private RequestTemplate callback;

    public HttpFetchTask(RequestTemplate cb) {
        super();

        callback = cb;
    }

    @Override
    protected void onPostExecute(List<NameValuePair> results) {
        // Runs on the UI thread; results is null when there was no response or an exception was
        // caught, otherwise it holds the "cookie" entry followed by the "data" entry.
        callback.onResponse(results);
    }

    /**
     * Builds a new client with redirects off, a 30 s connect timeout, a 60 s read timeout,
     * HTTP/1.1 and a UTF-8 content charset, mapping http to port 80 and https to 443. A non-empty
     * strCrt makes the https socket factory use a keystore holding only that PEM certificate; an
     * empty one uses the default SSL factory. A null strCrt throws at length(). Any failure is
     * rethrown as is.
     */
    private static HttpClient createHttpClient(String strCrt) {
        SSLSocketFactory sslFactory;
        KeyStore keystore;
        HttpParams params;
        SchemeRegistry schemeRegistry;
        ClientConnectionManager cm;

        if (strCrt.length() > 0) {
            // trust the given certificate
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(strCrt.getBytes()));
                // The subject DN string serves only as the entry alias, since the keystore holds
                // this one entry.
                String alias = cert.getSubjectX500Principal().getName();
                keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty keystore; setCertificateEntry throws
                // KeyStoreException on a keystore that was never loaded.
                keystore.load(null, null);
                keystore.setCertificateEntry(alias, cert);

                params = new BasicHttpParams();
                // Redirects are not followed, so doInBackground sees the 301/302 response itself
                // and can read its Location header.
                params.setBooleanParameter("http.protocol.handle-redirects", false);
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                HttpConnectionParams.setSoTimeout(params, 60000);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");

                schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", new SSLSocketFactory(keystore), 443));

                // The manager owns the client's connections; doInBackground shuts it down in its
                // finally block after the single request.
                cm = new ThreadSafeClientConnManager(params, schemeRegistry);
                return new DefaultHttpClient(cm, params);
            } catch (final Throwable e) {
                // rethrow lets checked exceptions such as CertificateException or
                // KeyStoreException leave this method without a throws clause.
                throw rethrow(e);
            }
        } else {
            try {
                sslFactory = SSLSocketFactory.getSocketFactory();

                params = new BasicHttpParams();
                params.setBooleanParameter("http.protocol.handle-redirects", false);
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                HttpConnectionParams.setSoTimeout(params, 60000);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");

                schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", sslFactory, 443));

                cm = new ThreadSafeClientConnManager(params, schemeRegistry);
                return new DefaultHttpClient(cm, params);
            } catch (final Throwable e) {
                throw rethrow(e);
            }
        }
    }

    /**
     * Outcome is tracked in result: 1 once a response has been read, -1 if execute returned null,
     * -2 if any Exception was thrown; only a positive result produces the list. Errors thrown
     * through rethrow are not caught here and propagate out of the task.
     */
    @Override
    protected List<NameValuePair> doInBackground(String... ids) {
        HttpClient httpClient = null;
        HttpResponse response = null;
        String cookie = "";
        String data = "";
        String crt = "";
        int result = -1;
        List<NameValuePair> params;
        List<NameValuePair> headers;

        List<NameValuePair> list = new ArrayList<NameValuePair>();
        String url = null;
        String referer = null;
        String ua = null;

        // Only the exact string "1" switches 301/302 handling to returning the Location header;
        // the default "0" reads the body.
        String redirect = "0";
        try {
            // getParams carries the request settings, while the getHeaders list chooses the method
            // and supplies the POST form fields.
            params = callback.getParams();
            headers = callback.getHeaders();

            if (params != null) {
                for (NameValuePair param : params) {
                    String name = param.getName();
                    // Names other than the five checked are ignored; if a name repeats, its last
                    // value wins.
                    if (name.equals("url")) {
                        url = param.getValue();
                        Log.i("Info", "url="+url);
                    } else if (name.equals("cookie")) {
                        cookie = param.getValue();
                    } else if (name.equals("referer")) {
                        referer = param.getValue();
                    } else if (name.equals("ua")) {
                        ua = param.getValue();
                    } else if (name.equals("redirect")) {
                        redirect = param.getValue();
                    }
                }
            }

            // PEM text handed to createHttpClient; because it is non-empty, the keystore branch
            // there is taken.
            crt = "-----BEGIN CERTIFICATE-----\n"
                    + "MIIDijCCAnICCQD5NTfWE+mKkDANBgkqhkiG9w0BAQUFADCBhjELMAkGA1UEBhMC\n"
                    + "QVUxDDAKBgNVBAgMA05TVzEPMA0GA1UEBwwGU3lkbmV5MQ4wDAYDVQQKDAVUVlRB\n"
                    + "QjEPMA0GA1UECwwGU1RSRUFNMRcwFQYDVQQDDA5hdTEudHZ0YWIuaW5mbzEeMBwG\n"
                    + "CSqGSIb3DQEJARYPaW5mb0B0dnRhYi5pbmZvMB4XDTE3MDcxMjIzMzAzOFoXDTI3\n"
                    + "MDcxMDIzMzAzOFowgYYxCzAJBgNVBAYTAkFVMQwwCgYDVQQIDANOU1cxDzANBgNV\n"
                    + "BAcMBlN5ZG5leTEOMAwGA1UECgwFVFZUQUIxDzANBgNVBAsMBlNUUkVBTTEXMBUG\n"
                    + "A1UEAwwOYXUxLnR2dGFiLmluZm8xHjAcBgkqhkiG9w0BCQEWD2luZm9AdHZ0YWIu\n"
                    + "aW5mbzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMAIPedKPq9voViE\n"
                    + "tus89gCWDBSf686Fzeb7RclLFzwvEtaupvMNGtrM8dfTVLJFZ3ZisKEpq2yrAN8M\n"
                    + "PFy2A96nwZZGgqmCPcBWzqKwLMnS0nydll0R7MuACqCDjnn7RWnj2DWPWPvmQIZR\n"
                    + "+9Y18kuHJcIQl+6DMXgsfwIoMMa9+2tPpzWnlkf3OTr+gVuGxN+bsIcvqBkA8J/P\n"
                    + "MnC8gGKLeGHt8lTp/VCKTFrcXMDFzkE0kDqdrnY7R91Tk7NcYIIufo6BcQRVy5NL\n"
                    + "rrGG7yJDnHKGR80gIe6FRr8u7zFk/45XYaD+We+Id2h0/FyMMTIS1Ut23b2dTG0o\n"
                    + "bf+NkF0CAwEAATANBgkqhkiG9w0BAQUFAAOCAQEAG93ZX3sXcPwlZbBrzBNhXT49\n"
                    + "rgb/rD8TTwg+8MKxRTMwRw+HDmXq9yW48BJrwBh0AFinaxbDNhljlCaOSSxmKvEH\n"
                    + "FKxGVNxif/hUyOjVflcQT17/UEvqYn5gFRYR++Zjt4DHvEBAZ5eQCc9Woox91+90\n"
                    + "KSeKwEmQUtBCHMXvCc2TPbknjMzV+F5VGxtWJUeC/8ay5OGMDhgUa0RsC14DaaG9\n"
                    + "mZRw9q95xcTIn5nXpszBG53JA5eRERV/o729Wxn93bGyIUe5zb1KiriNbMBKWH8m\n"
                    + "Hudk2Fxcljv7frfDnO5GE1altcLT3jC66bsFqptDFGsDm+T2tJ7kp7OaDrWNWg==\n"
                    + "-----END CERTIFICATE-----";

            httpClient = HttpFetchTask.createHttpClient(crt);
            // Only null selects GET; an empty but non-null list still sends a POST with an empty
            // form body.
            if (headers == null) {
                HttpGet httpGet = new HttpGet(url);
                // Empty strings count as absent, so no blank header is sent.
                if (referer != null && referer.length() > 0) {
                    httpGet.addHeader("Referer", referer);
                }
                if (ua != null && ua.length() > 0) {
                    httpGet.addHeader("user-agent", ua);
                }

                if (cookie != null && cookie.length() > 0) {
                    httpGet.addHeader("Cookie", cookie);
                }

                response = httpClient.execute(httpGet);
            }
            else {
                // the pairs are sent as a url-encoded form body
                HttpPost httpPost = new HttpPost(url);
                // The pairs are encoded as name=value joined by '&'; the constructor can throw
                // UnsupportedEncodingException, which ends in result -2.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(headers);
                httpPost.setEntity(entity);

                if (referer != null && referer.length() > 0) {
                    // setHeader replaces any header of the same name already on the request,
                    // whereas the GET branch uses addHeader.
                    httpPost.setHeader("Referer", referer);
                }
                if (ua != null && ua.length() > 0) {
                    httpPost.setHeader("user-agent", ua);
                }

                if (cookie != null && cookie.length() > 0) {
                    httpPost.setHeader("Cookie", cookie);
                }

                response = httpClient.execute(httpPost);
            }

            if (response != null) {
                int respCode = response.getStatusLine().getStatusCode();
                // A null cookie value from params becomes empty so the concatenation below does
                // not start with "null"; the cookie that was sent is kept and response cookies are
                // added after it.
                if (cookie == null || cookie.length() <= 0) {
                    cookie = "";
                }

                Header[] headerFields = response.getAllHeaders();

                // append the name=value parts of each Set-Cookie header to the cookie
                for (Header header : headerFields) {
                    if (header.getName().equals("Set-Cookie")) {
                        String value = header.getValue();
                        // Example: "sid=abc; Path=/; HttpOnly" splits into "sid=abc", " Path=/"
                        // and " HttpOnly"; Path=/ is skipped, HttpOnly has no '=' and is skipped,
                        // so only "sid=abc;" is added.
                        String[] fields = value.split(";");
                        for (int j = 0; j < fields.length; j++) {
                            // Attribute parts are recognised by substring match, in both the
                            // capitalised and lower-case spellings.
                            if (fields[j].indexOf("Expires=") != -1) {
                                continue;
                            }
                            if (fields[j].indexOf("Path=/") != -1) {
                                continue;
                            }
                            if (fields[j].indexOf("Domain=") != -1) {
                                continue;
                            }

                            if (fields[j].indexOf("expires=") != -1) {
                                continue;
                            }
                            if (fields[j].indexOf("path=/") != -1) {
                                continue;
                            }
                            if (fields[j].indexOf("domain=") != -1) {
                                continue;
                            }
                            if (fields[j].indexOf("Max-Age=") != -1 || fields[j].indexOf("max-age=") != -1) {
                                continue;
                            }
                            if (fields[j].indexOf("SameSite=") != -1 || fields[j].indexOf("samesite=") != -1) {
                                continue;
                            }
                            // Parts with no '=' at all, such as Secure or HttpOnly, are dropped.
                            if (fields[j].indexOf("=") == -1) {
                                continue;
                            }

                            if (cookie.length() > 0) {
                                cookie = cookie + " ";
                            }
                            // Spaces are removed and each pair ends with ';', with a single space
                            // between pairs: adding a=1 then b=2 to an empty cookie gives "a=1;
                            // b=2;".
                            cookie = cookie + fields[j].replace(" ", "") + ";";
                        }
                    }
                }

                // With redirect "1", a 301 or 302 yields the Location value; if no Location header
                // exists, data stays "" but result is still 1. Any other status, including 303 and
                // 307, falls through to reading the body.
                if (redirect.equals("1") && (respCode == 301 || respCode == 302)) {
                    for (Header header : headerFields) {
                        if (header.getName().equals("Location")) {
                            data = header.getValue();
                            Log.i("Info", "300 response="+data);
                            break;
                        }
                    }
                }
                else {
                    // The status code is not checked here, so an error page body is returned as
                    // data with result 1.
                    data = EntityUtils.toString(response.getEntity());
                    Log.i("Info", "OK response="+data);
                }

                result = 1;
            } else {
                result = -1;
            }
        } catch (Exception exception) {
            result = -2;
        } finally {
            // each task has its own client: close its connections, read or not
            if (httpClient != null) {
                // Releases the connections in both the success and exception paths, after the
                // entity has already been read into data.
                httpClient.getConnectionManager().shutdown();
            }
        }

        if (result > 0) {
            // Entries are added in a fixed order: "cookie" first, then "data".
            list.add(new BasicNameValuePair("cookie", cookie));
            list.add(new BasicNameValuePair("data", data));
        }
        else
        {
            return null;
        }

        return list;
    }

    /**
     * T is erased, so the cast is unchecked and the original throwable is thrown unchanged; the
     * RuntimeException return type exists only so callers can write "throw rethrow(e)" and end the
     * branch.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }
}
