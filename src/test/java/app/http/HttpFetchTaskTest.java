/*
 * Tests HttpFetchTask against a one-shot local server. serve starts a thread that records the raw
 * request into received and answers with a given status head and body. fetch runs the task through
 * an anonymous RequestTemplate and pumps the Robolectric main looper until onResponse is called.
 * Each test then checks the results list, which is cookie then data, and the request the server
 * recorded. The tests cover a GET with headers and Set-Cookie merging, a POST body, the redirect
 * flag and a refused connection.
 */
package app.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpFetchTaskTest {
    /** The request line, headers and body that the server received. */
    private final StringBuffer received = new StringBuffer();

    /** Serves one response on 127.0.0.1, header names as written, and returns its url. */
    private String serve(String head, String body) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough because only one
        // connection is ever accepted.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // try-with-resources closes the socket and the server after one exchange, so each
            // serve call answers exactly one request.
            try (server; Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                int length = 0;
                // Headers end at the first empty line. readLine drops the CR, so the blank CRLF
                // line reads as empty, and so does end of stream, which also ends the loop.
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    received.append(line).append('\n');
                    if (line.startsWith("Content-Length:")) {
                        // 15 is the length of "Content-Length:". The match is case-sensitive, so a
                        // lower-case header name would leave length at 0 and no body would be
                        // recorded.
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                // A blank line separates headers from body in received, which lets the POST test
                // match the body after two newlines.
                received.append('\n').append(new String(in.readNBytes(length), UTF_8));
                // body.length() counts chars, which equals the byte count only for ASCII bodies
                // like the ones used here. Connection: close marks the end of the exchange.
                socket.getOutputStream().write((head + "\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes(UTF_8));
            } catch (IOException ignored) {
            }
        }).start();
        // The url is returned before accept runs, because the socket is already bound and
        // listening when the thread starts.
        return "http://127.0.0.1:" + server.getLocalPort() + "/page";
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // The loop stops at LF or at end of stream, so a last line without LF is still returned.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static List<NameValuePair> pairs(String... namesAndValues) {
        List<NameValuePair> list = new ArrayList<>();
        // Arguments alternate name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }

    /** Runs an HttpFetchTask as an app would and waits for what reaches onResponse. */
    private static List<NameValuePair> fetch(List<NameValuePair> params, List<NameValuePair> headers)
            throws InterruptedException {
        // Every onResponse call is collected, so a null result can still be counted and exactly
        // one call can be asserted.
        List<List<NameValuePair>> answers = new ArrayList<>();
        new HttpFetchTask(new RequestTemplate() {
            @Override
            public List<NameValuePair> getParams() {
                return params;
            }

            @Override
            public List<NameValuePair> getHeaders() {
                return headers;
            }

            @Override
            public void onResponse(List<NameValuePair> results) {
                answers.add(results);
            }
        }).execute();
        // The task's answer can come through the main looper, which Robolectric runs only when
        // idled. So the looper is idled every 10 ms until an answer arrives or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A timeout leaves the list empty and fails here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void getSendsHeadersAndAddsSetCookiePairsToTheCookie() throws Exception {
        String url = serve("HTTP/1.1 200 OK\r\n"
                + "Set-Cookie: a=1; Path=/; Expires=Wed, 21 Oct 2037 07:28:00 GMT; HttpOnly\r\n"
                + "Set-Cookie: b=2; domain=example.com", "hello");

        List<NameValuePair> result = fetch(pairs("url", url, "cookie", "c=0", "referer", "http://ref/", "ua", "Agent/1"), null);

        // Each Set-Cookie value is cut at its first ';' and its attributes are dropped. Each cut
        // value is appended with its ';' after the given cookie and a space: "c=0" + " a=1;" + "
        // b=2;" gives "c=0 a=1; b=2;".
        assertEquals(pairs("cookie", "c=0 a=1; b=2;", "data", "hello").toString(), result.toString());
        String request = received.toString();
        assertTrue(request, request.startsWith("GET /page HTTP/1.1\n"));
        assertTrue(request, request.contains("\nCookie: c=0\n"));
        assertTrue(request, request.contains("\nReferer: http://ref/\n"));
        // The user agent header arrives with a lower-case name, because the server records header
        // names as written.
        assertTrue(request, request.contains("\nuser-agent: Agent/1\n"));
    }

    @Test
    public void headersGoOutAsUrlEncodedPostBody() throws Exception {
        String url = serve("HTTP/1.1 200 OK", "posted");

        // Non-null headers turn the request into a POST with the pairs form-encoded: "a b" becomes
        // "a+b" and "1&2" becomes "1%262".
        List<NameValuePair> result = fetch(pairs("url", url), pairs("name", "a b", "x", "1&2"));

        // With no cookie param and no Set-Cookie, the cookie result is an empty string.
        assertEquals(pairs("cookie", "", "data", "posted").toString(), result.toString());
        String request = received.toString();
        assertTrue(request, request.startsWith("POST /page HTTP/1.1\n"));
        assertTrue(request, request.endsWith("\n\nname=a+b&x=1%262"));
    }

    @Test
    public void redirectOneReturnsTheLocationElseTheBody() throws Exception {
        String head = "HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1/next";

        // With redirect set to 1, the 302 is not followed and data holds its Location. Without the
        // flag, data is the 302's own body.
        assertEquals("http://127.0.0.1/next",
                fetch(pairs("url", serve(head, "moved"), "redirect", "1"), null).get(1).getValue());
        assertEquals("moved", fetch(pairs("url", serve(head, "moved")), null).get(1).getValue());
    }

    @Test
    public void failedFetchGivesNull() throws Exception {
        int port;
        // Binding a server and then closing it leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }

        // A failed connection gives onResponse null instead of a results list.
        assertNull(fetch(pairs("url", "http://127.0.0.1:" + port + "/"), null));
    }
}
