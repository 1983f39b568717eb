/*
 * Adapts a Reactor Netty server response to the agent's Response: the status and headers are read
 * from the wrapped response, while the redirect, message, HTML and cookie calls do nothing and
 * return false.
 */
package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Response;

public class ResponseReact implements Response {
    private HttpServerResponse resp;

    public ResponseReact(HttpServerResponse resp) {
        this.resp = resp;
    }

    public int getStatus() {
        return resp.status().code();
    }

    public boolean sendRedirect(String url) {
        return false;
    }

    public boolean sendMessage(String message) {
        return false;
    }

    public boolean sendHtml(String html) {
        return false;
    }

    public String getHeader(String key) {
        return resp.responseHeaders().get(key);
    }

    public boolean setNewClientCookie(long wclientid) {
        return false;
    }
}
