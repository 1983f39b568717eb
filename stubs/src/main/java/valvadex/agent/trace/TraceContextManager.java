// Stand-in for the APM agent that loads this plug-in: the live contexts and each thread's local one.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
    private static final Map<Long, TraceContext> live = new ConcurrentHashMap<Long, TraceContext>();
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext getCurrentAsyncContext() {
        return local.get();
    }

    public static TraceContext getContext(long txid) {
        return live.get(txid);
    }

    public static void attach(TraceContext ctx) {
        local.set(ctx);
    }

    public static void detach() {
        local.remove();
    }

    public static void start(TraceContext ctx) {
        live.put(ctx.txid, ctx);
        local.set(ctx);
    }

    public static void end(TraceContext ctx) {
        live.remove(ctx.txid);
        if (local.get() == ctx) {
            local.remove();
        }
    }
}
