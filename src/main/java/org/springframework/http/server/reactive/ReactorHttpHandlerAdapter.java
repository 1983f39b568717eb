/*
 * Starts an HTTP transaction for each Reactor Netty request while
 * WeaveConf.springboot_reactor_handler_enabled is set, stores its txid in a request header named
 * by WeaveConf.wtp_tx_exchange, then hands the Mono from OriginMethod.call() to
 * HookReactive.traceSubscriber together with the context. When the flag is off or no context is
 * started, that Mono is returned unchanged.
 */
package org.springframework.http.server.reactive;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.http.reactor.ResponseReact;
import valvadex.reactive.HookReactive;
import valvadex.spring2_1.WeaveConf;

@Weaving
public class ReactorHttpHandlerAdapter {

    public Mono<Void> apply(HttpServerRequest reactorRequest, HttpServerResponse reactorResponse) {
        TraceContext ctx = null;
        if (WeaveConf.springboot_reactor_handler_enabled) {
            Request req = new RequestReact(reactorRequest);
            Response res = new ResponseReact(reactorResponse);
            ctx = TxTrace.startHttpTx(req, res);
            if (ctx != null) {
                try {
                    HookReactive.hookOperator();
                    // The header lets a later handler on the same request find this context by
                    // txid instead of starting a second transaction; if adding it fails, the error
                    // is only logged and the request goes on.
                    reactorRequest.requestHeaders().add(WeaveConf.wtp_tx_exchange, Long.toString(ctx.txid));
                } catch (Exception e) {
                    Logger.println("spring-boot-2.1", e);
                }
            }
        }

        Mono<Void> m = OriginMethod.call();
        if (ctx == null) {
            return m;
        } else {
            // The context is marked with asyncForward and detached from this thread before it is
            // bound to the returned Mono, so the calling thread does not keep it after returning.
            ctx.asyncForward();
            TraceContextManager.detach();
            return HookReactive.traceSubscriber(m, ctx);
        }
    }

}
