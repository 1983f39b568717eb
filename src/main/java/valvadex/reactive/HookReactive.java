/*
 * Connects Reactor pipelines to agent trace contexts through a subscriber-context entry keyed
 * "WTP-TXID". attachTxid and traceSubscriber put a transaction id into that context.
 * traceSubscriber also records errors on the trace context and ends the transaction when the Mono
 * finishes. hookOperator registers a global operator hook that reads the same key at subscription
 * time. When it finds a live context, it wraps the subscriber in a ContextLifter, so operators in
 * a tagged pipeline carry the trace context.
 */
package valvadex.reactive;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;
import reactor.core.Scannable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.core.publisher.SignalType;
import reactor.util.context.Context;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class HookReactive {
    static Configure configure = Configure.getInstance();

    public static <T> Mono<T> attachTxid(Mono<T> out, long txid) {
        return out.subscriberContext(Context.of("WTP-TXID", txid));
    }

    public static <T> Flux<T> attachTxid(Flux<T> out, long txid) {
        return out.subscriberContext(Context.of("WTP-TXID", txid));
    }

    /**
     * A null ctx returns the Mono unchanged. Any failure while decorating also falls back to the
     * original Mono.
     */
    public static <T> Mono<T> traceSubscriber(Mono<T> mono, final TraceContext ctx) {
        try {
            if (ctx == null) {
                return mono;
            }
            return mono.subscriberContext(Context.of("WTP-TXID", ctx.txid))
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            ctx.handleMethodErrorStack(throwable);
                        }
                    })
                    .doFinally(new Consumer<SignalType>() {
                        @Override
                        public void accept(SignalType signalType) {
                            // doFinally fires on completion, error or cancellation, so the HTTP
                            // transaction is ended in each case.
                            TxTrace.endHttpTxAnyway(ctx, null);
                        }
                    })
                    .doAfterTerminate(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

        } catch (Throwable e) {
            Logger.println(e.getMessage(), e);
            return mono;
        }
    }

    /**
     * Prevents hookOperator from registering the hook more than once per class loader.
     */
    private static boolean isHook = false;

    public static void hookOperator() {
        if (isHook) return;
        isHook = true;
        try {
            Hooks.onEachOperator(TxTrace.class.getName(), Operators.lift(
                    new BiFunction() {
                        @Override
                        public Object apply(Object o, Object o2) {
                            // Bridges the raw BiFunction to the typed overload below.
                            return this.apply((Scannable)o, (CoreSubscriber< ? super Object>)o2);
                        }

                        public CoreSubscriber< ? super Object> apply(Scannable scannable, CoreSubscriber< ? super Object> subscriber) {
                            try {
                                // Scalar callables are left unwrapped.
                                if (scannable instanceof Fuseable.ScalarCallable) {
                                    return subscriber;
                                }
                                Context context = subscriber.currentContext();
                                Long txid = context.getOrDefault("WTP-TXID", null);
                                // Subscribers whose context lacks a txid, or whose txid no longer
                                // maps to a live trace context, pass through untouched.
                                if (txid == null) {
                                    return subscriber;
                                }
                                TraceContext wctx = TraceContextManager.getContext(txid);
                                if (wctx == null) {
                                    return subscriber;
                                }
                                // Records the subscribing thread as the context's current thread
                                // before wrapping.
                                wctx.thread = Thread.currentThread();

                                return new ContextLifter<Object>(subscriber, scannable, null, wctx);
                            }catch(Exception e){
                                Logger.println(e.getMessage(), e);

                            }
                            return subscriber;
                        }

                    }));
        } catch (Throwable e) {
            Logger.println(e.getMessage(), e);
        }

    }
}
