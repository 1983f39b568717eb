/*
 * A ResponseW over Spring's reactive response on Undertow, adding no behavior of its own.
 */
package valvadex.http.undertow;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.spring2_1.ResponseW;

public class ResponseUndertow extends ResponseW {

    public ResponseUndertow(ServerHttpResponse resp) {
        super(resp);
    }
}
