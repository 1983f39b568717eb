/*
 * Runs Spring's Undertow request handling inside an HTTP transaction. A static check at class load
 * sets isSafe only when the nested HandlerResultSubscriber class exists and is not static; while
 * isSafe is false, handleRequest only calls OriginMethod.call(). Otherwise it builds the request
 * and response, may start a transaction, writes the txid into a request header, and subscribes to
 * the handler's Mono with operators that record the error and end the transaction in doFinally.
 * Any throwable on this path clears isSafe, so every later request takes the early
 * OriginMethod.call() path.
 */
package org.springframework.http.server.reactive;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HttpString;

import java.lang.reflect.Modifier;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.HttpMethod;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.http.undertow.RequestUndertow;
import valvadex.http.undertow.ResponseUndertow;
import valvadex.lang.ref.OBJECT;
import valvadex.reactive.HookReactive;
import valvadex.spring2_1.WeaveConf;

@Weaving
public abstract class UndertowHttpHandlerAdapter {

    /**
     * Shared by all instances and threads; only the static block can set it true, and
     * handleRequest can only set it back to false.
     */
    static boolean isSafe = false;
    static {
        try {
            // 내부 클래스 존재여부 확인
            Class.forName("org.springframework.http.server.reactive.UndertowHttpHandlerAdapter$HandlerResultSubscriber");
            // isSafe becomes true only when the class is found and lacks the static modifier,
            // because the constructor call in handleRequest passes the enclosing instance
            // implicitly, which fits only a non-static nested class; a lookup failure lands in the
            // catch below and also leaves it false.
            if((HandlerResultSubscriber.class.getModifiers() & Modifier.STATIC) == Modifier.STATIC) {
                // undertow 내부 클래스가 스태틱이면 위빙하지 않는다.
                isSafe = false;
                Logger.println("Undertow", "spring-boot-2.5 Failed to load undertow.");
            } else {
                isSafe = true;
            }
        } catch (Throwable t) {
            isSafe = false;
            Logger.println(t.getMessage());
            Logger.println("Undertow", "spring-boot-2.5 Failed to load undertow.");
        }
    }

    private static Log logger;
    private HttpHandler httpHandler;

    /**
     * Declares only the constructor and the Subscriber signatures, with empty bodies, so that
     * handleRequest can refer to the nested subscriber class.
     */
    @SkipLoad
    private class HandlerResultSubscriber implements Subscriber<Void> {
        public HandlerResultSubscriber(HttpServerExchange exchange, UndertowServerHttpRequest request) {
        }
        public void onSubscribe(Subscription subscription) {

        }
        @Override
        public void onNext(Void aVoid) {
        }
        public void onError(Throwable ex) {
        }
        public void onComplete() {
        }
    }


    public void handleRequest(HttpServerExchange exchange) {
        if(!isSafe) {
            OriginMethod.call();
            return;
        }

        try {
            UndertowServerHttpRequest request = null;
            try {
                request = new UndertowServerHttpRequest(exchange, getDataBufferFactory());
            }
            catch (URISyntaxException ex) {
                if (logger.isWarnEnabled()) {
                    logger.debug("Failed to get request URI: " + ex.getMessage());
                }
                // A request URI that cannot be parsed ends handling with status 400 before any
                // transaction is started.
                exchange.setStatusCode(400);
                return;
            }
            ServerHttpResponse response = new UndertowServerHttpResponse(exchange, getDataBufferFactory(), request);
            // The HEAD decorator is applied before the tracing Response wrapper is built, so the
            // wrapper sees the decorated response.
            if(request.getMethod() == HttpMethod.HEAD) {
                response = new HttpHeadResponseDecorator(response);
            }

            TraceContext ctx = null;
            if (WeaveConf.springboot_undertow_enabled) {
                Request req = new RequestUndertow(request);
                Response res = new ResponseUndertow(response);
                ctx = TxTrace.startHttpTx(req, res);
            }

            // hookOperator runs whether or not a context was started.
            HookReactive.hookOperator();
            HandlerResultSubscriber resultSubscriber = new HandlerResultSubscriber(exchange, request);
            TraceContext.asyncForward(ctx);
            if (ctx == null) {
                httpHandler.handle(request, response).subscribe(resultSubscriber);
            } else {
                try {
                    // A failure while adding the txid header is ignored so that the traced
                    // subscription below still happens.
                    exchange.getRequestHeaders().put(new HttpString(WeaveConf.wtp_tx_exchange), Long.toString(ctx.txid));
                } catch (Exception e) {

                }

                final TraceContext fctx = ctx;
                // th carries the error from doOnError to doFinally, whose argument is only the
                // signal type; on completion or cancellation doOnError never runs, so no error is
                // recorded.
                OBJECT<Throwable> th = new OBJECT<>();

                HookReactive.attachTxid(httpHandler.handle(request, response), ctx.txid)
                        .doOnError(ex -> th.value = ex)
                        .doFinally((aVoid) -> TxTrace.endHttpTxAnyway(fctx, th.value))
                        .subscribe(resultSubscriber);
            }
        } catch (Throwable t) {
            // Once cleared, isSafe sends every later call down the early OriginMethod.call() path;
            // this request gets no further handling in this method.
            isSafe = false;
            Logger.println(t.getMessage());
            Logger.println("Undertow", "spring-boot-2.5 Failed to execute undertow.");
        }
    }

    /**
     * Provided by the concrete subclass and called twice per request, once for the request and
     * once for the response.
     */
    public abstract DataBufferFactory getDataBufferFactory();

}
