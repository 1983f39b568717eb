package valvadex.http.undertow;

import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.spring2_1.RequestW;

/**
 * Spring's request on Undertow, read as RequestW reads it. There is no exchange yet, so it holds no
 * attributes.
 */
public class RequestUndertow extends RequestW {

    public RequestUndertow(ServerHttpRequest req) {
        super(req, null);
    }

    /**
     * Reports no attribute support, so getAttribute always gives null and setAttribute drops the
     * value.
     */
    public boolean isSupportAttr() {
        return false;
    }

    public Object getAttribute(String key) {
        return null;
    }

    public void setAttribute(String key, Object value) {
    }
}
