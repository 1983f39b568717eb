/*
 * Starts or resumes a trace for each gateway request: with no txid a new HTTP transaction is
 * started, otherwise the context registered under that txid is attached. After the original
 * handler builds its Mono, the context is marked for async forwarding, detached from the thread
 * and bound to the Mono through HookReactive.traceSubscriber, so tracing follows the reactive
 * chain.
 */
package org.springframework.cloud.gateway.handler;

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
public class FilteringWebHandler {

	public Mono<Void> handle(ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		ServerHttpResponse response = exchange.getResponse();
		TraceContext ctx = null;
		try {
			Request req = new RequestW(request, exchange);
			Response res = new ResponseW(response);
			long txid = WebServerUtil.getTxid(request);
			if (txid == 0) {
				ctx = TxTrace.startHttpTx(req, res);
			} else {
				ctx = TraceContextManager.getContext(txid);
				TraceContextManager.attach(ctx);
			}
			HookReactive.hookOperator();

		} catch (Throwable e) {

		}

		Mono<Void> m = OriginMethod.call();
		// ctx stays null when anything above throws, and the Mono is then returned untraced.
		if (ctx == null) {
			return m;
		}

		ctx.asyncForward();
		// Detached here so the request thread no longer carries the context once the Mono is
		// handed back.
		TraceContextManager.detach();

		return HookReactive.traceSubscriber(m, ctx);

	}
}
