/*
 * Each of the four signal methods saves the thread's current trace context, attaches the
 * transaction's context, forwards the signal to the wrapped subscriber and then puts the saved
 * context back, so the transaction's context is set only for the length of that call.
 */
package valvadex.reactive;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Scannable;
import reactor.util.context.Context;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Delivers each signal to the subscriber with the transaction's context attached to the thread, and
 * gives the thread its own context back afterwards.
 */
public class ContextLifter<T> implements CoreSubscriber<T> {
    private final CoreSubscriber<? super T> subscriber;
    private final Scannable scannable;
    private final Context context;
    private final TraceContext ctx;

    /** A null context offers the subscriber's own. */
    public ContextLifter(CoreSubscriber<? super T> subscriber, Scannable scannable, Context context, TraceContext ctx) {
        this.subscriber = subscriber;
        this.scannable = scannable;
        this.context = context;
        this.ctx = ctx;
    }

    public Context currentContext() {
        return context == null ? subscriber.currentContext() : context;
    }

    public void onSubscribe(Subscription s) {
        TraceContext own = lift();
        try {
            subscriber.onSubscribe(s);
        } finally {
            // Restoring in finally means that a subscriber that throws still leaves the thread
            // with its own context, not the transaction's.
            restore(own);
        }
    }

    public void onNext(T t) {
        TraceContext own = lift();
        try {
            subscriber.onNext(t);
        } finally {
            restore(own);
        }
    }

    public void onError(Throwable t) {
        TraceContext own = lift();
        try {
            subscriber.onError(t);
        } finally {
            restore(own);
        }
    }

    public void onComplete() {
        TraceContext own = lift();
        try {
            subscriber.onComplete();
        } finally {
            restore(own);
        }
    }

    /**
     * Reads the previous context before attaching, since attach overwrites it.
     */
    private TraceContext lift() {
        TraceContext own = TraceContextManager.getLocalContext();
        TraceContextManager.attach(ctx);
        return own;
    }

    private static void restore(TraceContext own) {
        // A thread that had no context is detached, which leaves it empty as it was before.
        if (own == null) {
            TraceContextManager.detach();
        } else {
            TraceContextManager.attach(own);
        }
    }
}
