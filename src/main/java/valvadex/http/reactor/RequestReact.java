/*
 * Adapts a Reactor Netty server request to the agent's Request interface. The constructor splits
 * off the query string after the first '?' and parses it into a single-valued map. The getters
 * then read headers, method, path and remote address straight from the wrapped request. Attributes
 * are unsupported, so the attribute and encoding methods do nothing.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestReact implements Request {
    HttpServerRequest req;
    String queryString;

    /**
     * Stays null when there is no query string or parsing fails. The parameter getters treat null
     * as having no parameters.
     */
    Map<String, String> params;

    public RequestReact(HttpServerRequest req) {
        this.req = req;

        String uri = this.req.uri();
        int queryIndex = uri.indexOf("?");
        queryString = null;
        // A '?' at index 0 is not treated as a query separator, so the query string stays null.
        if (queryIndex > 0) {
            queryString = uri.substring(queryIndex + 1);
        }

        try {
            // This params is the field and is always null at this point; the block-local params
            // declared below shadows it until it is assigned.
            if (queryString != null && (params == null || params.size() == 0)) {
                Map<String, String> params = new HashMap<>();
                char[] chars = queryString.toCharArray();
                StringBuilder sb = new StringBuilder();
                boolean isKey = true;
                String key = null;
                String val = null;
                // Both '&' and '=' act as a separator that flips between key and value. For
                // example, "a=1&b=2" stores a=1 and b=2, while "a&b=2" stores a="b" and drops the
                // trailing "2". No percent-decoding is applied, and a repeated key keeps its last
                // value.
                for (int i = 0; i < chars.length; i++) {
                    switch (chars[i]) {
                        case '&':
                        case '=':
                            if (isKey) {
                                key = sb.toString();
                                sb = new StringBuilder();
                            } else {
                                val = sb.toString();
                                sb = new StringBuilder();
                                params.put(key, val);
                            }
                            isKey = !isKey;
                            break;
                        default:
                            sb.append(chars[i]);
                            break;
                    }
                }
                // The trailing token is stored as the value of the last key only when it follows
                // that key's separator; a trailing bare key is not stored.
                if (!isKey) {
                    val = sb.toString();
                    if (key != null && val != null)
                        params.put(key, val);
                }
                this.params = params;
            }
        }catch(Throwable t){
            // Parsing errors are logged at most ten times per process, since logCount is shared
            // across instances and is not synchronized.
            if(logCount-- > 0){
                Logger.println("Spring Boot 2" , "queryString parsing error" , t);
            }
        }

    }

    public Enumeration getHeaderNames() {

        Set<String> names = req.requestHeaders().names();
        return new IteratorEnumeration(names.iterator());
    }

    public Enumeration getParameterNames() {
        if (params == null) {
            return new EmptyEnumeration();
        }

        return new IteratorEnumeration(params.keySet().iterator());
    }

    public String getHeader(String key) {

        return req.requestHeaders().get(key);
    }

    public String getParameter(String key) {

        if (params != null) {
            return params.get(key);
        }
        return null;
    }

    public String getRequestURI() {
        return "/" + req.path();
    }

    public StringBuffer getRequestURL() {

        return new StringBuffer("/" + req.path());
    }

    public String getMethod() {
        return req.method().name();
    }

    public String getQueryString() {

        return queryString;
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getRemoteAddr() {
        InetSocketAddress addr = req.remoteAddress();
        return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
    }

    public void setCharacterEncoding(String enc) {

    }

    public boolean isSupportAttr() {
        return false;
    }

    public Object getAttribute(String key) {

        return null;
    }

    public void setAttribute(String key, Object value) {

    }
    /**
     * Shared by all instances. It caps query parsing error logs at ten.
     */
    static int logCount = 10;
}
