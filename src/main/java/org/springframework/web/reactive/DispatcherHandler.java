/*
 * Joins or starts the HTTP transaction for a WebFlux dispatch. When WebServerUtil.getTxid returns
 * a non-zero txid for the request, the context stored under that id is attached to the thread;
 * otherwise a new transaction is started. The Mono from OriginMethod.call() is then bound to the
 * context through HookReactive.traceSubscriber, or returned unchanged when there is no context.
 */
package org.springframework.web.reactive;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.spring2_1.RequestW;
import valvadex.spring2_1.ResponseW;
import valvadex.spring2_1.WebServerUtil;

@Weaving
public class DispatcherHandler {

    public Mono<Void> handle( ServerWebExchange exchange) {

        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        TraceContext ctx = null;
        Request req = new RequestW(request, exchange);
        Response res = new ResponseW(response);
        // a txid in the request means an upstream adapter already started the transaction
        long txid = WebServerUtil.getTxid(request);
        if (txid == 0) {
            ctx = TxTrace.startHttpTx(req, res);
        } else {
            ctx = TraceContextManager.getContext(txid);
            TraceContextManager.attach(ctx);
        }

        // hookOperator runs before OriginMethod.call(), whether or not a context exists.
        HookReactive.hookOperator();
        Mono<Void> m = OriginMethod.call();

        if (ctx == null) {
            return m;
        } else {
            // The context is detached from the dispatching thread before the Mono is returned,
            // following the same order as the Reactor adapter.
            ctx.asyncForward();
            TraceContextManager.detach();
            return HookReactive.traceSubscriber(m, ctx);
        }
    }
}
