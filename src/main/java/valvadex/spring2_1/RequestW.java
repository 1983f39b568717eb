/*
 * Adapts a Spring reactive server request and its exchange to the agent's Request interface.
 * Headers are cached on first use, and query parameters are loaded lazily by prepareParameter.
 * Every method that reads params calls prepareParameter first. Header and parameter getters return
 * the first value of a multi-valued entry. Attributes are read from and written to the exchange,
 * unlike the Reactor Netty adapter.
 */
package valvadex.spring2_1;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestW implements Request {
    ServerHttpRequest req;
    /**
     * Null until prepareParameter runs.
     */
    protected MultiValueMap<String, String> params;
    HttpHeaders headers;
    private ServerWebExchange exchange;

    public RequestW(ServerHttpRequest req, ServerWebExchange exchange) {
        this.req = req;
        this.exchange = exchange;
    }

    public Enumeration getHeaderNames() {
        Set<String> names = req.getHeaders().keySet();
        return new IteratorEnumeration(names.iterator());
    }

    public Enumeration getParameterNames() {
        prepareParameter();
        return new IteratorEnumeration(this.params.keySet().iterator());
    }

    /**
     * Loads the query parameters once. If Spring returns null, a placeholder map is used, whose
     * get returns null, so getParameter reports no value.
     */
    protected void prepareParameter() {
        if (params == null) {
            params = req.getQueryParams();
            if (params == null) {
                params = new MultiValueMap<String, String>() {
                    @Override
                    public int size() {
                        return 0;
                    }

                    @Override
                    public boolean isEmpty() {
                        return false;
                    }

                    @Override
                    public boolean containsKey(Object key) {
                        return false;
                    }

                    @Override
                    public boolean containsValue(Object value) {
                        return false;
                    }

                    @Override
                    public List<String> get(Object key) {
                        return null;
                    }

                    @Override
                    public List<String> put(String key, List<String> value) {
                        return null;
                    }

                    @Override
                    public List<String> remove(Object key) {
                        return null;
                    }

                    @Override
                    public void putAll(Map<? extends String, ? extends List<String>> m) {

                    }

                    @Override
                    public void clear() {

                    }

                    @Override
                    public Set<String> keySet() {
                        return null;
                    }

                    @Override
                    public Collection<List<String>> values() {
                        return null;
                    }

                    @Override
                    public Set<Entry<String, List<String>>> entrySet() {
                        return null;
                    }

                    @Override
                    public void add(String key, String value) {

                    }

                    @Override
                    public void addAll(MultiValueMap<String, String> values) {

                    }

                    @Override
                    public void addAll(String key, List<? extends String> values) {

                    }

                    @Override
                    public String getFirst(String key) {
                        return null;
                    }

                    @Override
                    public void set(String key, String value) {

                    }

                    @Override
                    public void setAll(Map<String, String> values) {

                    }

                    @Override
                    public Map<String, String> toSingleValueMap() {
                        return null;
                    }
                };
            }
        }
    }

    @Override
    public String getHeader(String key) {
        if (headers == null) {
            headers = req.getHeaders();
        }
        // Only the first value of a repeated header is returned, and an empty list is treated as
        // absent.
        List<String> h = headers.get(key);
        if (h == null || h.size() == 0)
            return null;
        return h.get(0);
    }

    public String getParameter(String key) {
        prepareParameter();
        List<String> h = this.params.get(key);
        if (h == null || h.size() == 0)
            return null;
        return h.get(0);
    }

    public String getRequestURI() {
        // URI.getPath returns the decoded path, while getRequestURL below uses the raw,
        // still-encoded path.
        return req.getURI().getPath();
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer(req.getURI().getRawPath());
    }

    public String getMethod() {
        return req.getMethod().name();
    }

    public String getQueryString() {
        // URI.getQuery returns the decoded query, or null when there is none.
        return req.getURI().getQuery();
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getRemoteAddr() {
        InetSocketAddress addr = req.getRemoteAddress();
        return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
    }

    public void setCharacterEncoding(String enc) {

    }

    public boolean isSupportAttr() {
        // Returns true because attributes are stored in the exchange's attribute map.
        return true;
    }

    public Object getAttribute(String key) {
        return exchange.getAttribute(key);
    }

    public void setAttribute(String key, Object value) {
        exchange.getAttributes().put(key,value);
    }

}
