/*
 * Adapts a Spring reactive server response to the agent's Response interface. Only the status and
 * header reads are implemented; the redirect, message and cookie operations return false.
 */
package valvadex.spring2_1;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;

public class ResponseW implements Response {
    private ServerHttpResponse resp;
    private static int logCount = 10;

    public ResponseW(ServerHttpResponse resp) {
        this.resp = resp;

    }

    public int getStatus() {
        try{
            // Any failure, including a missing status code, yields 0. Up to ten such failures per
            // process are logged.
            return resp.getStatusCode().value();
        }catch(Throwable t){
            if(logCount-- > 0) {
                Logger.println("Spring Boot 2.1.x", "invalid spring-boot plugin version: " + t.toString());
            }
        }
        return 0;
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
        return resp.getHeaders().getFirst(key);
    }

    public boolean setNewClientCookie(long wclientid) {
        return false;
    }

}
