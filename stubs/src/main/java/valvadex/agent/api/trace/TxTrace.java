// Stand-in for the APM agent that loads this plug-in: starts and ends transactions; ending one sends it,
// by printing it.
package valvadex.agent.api.trace;

import java.util.Enumeration;
import java.util.TreeMap;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.Step;
import valvadex.util.KeyGen;

public class TxTrace {
    public static TraceContext startHttpTx(Request req, Response res) {
        TraceContext ctx = new TraceContext(req.getRequestURI());
        ctx.method = req.getMethod();
        ctx.response = res;
        TreeMap<String, String> params = new TreeMap<String, String>();
        for (Enumeration<?> e = req.getParameterNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            params.put(key, req.getParameter(key));
        }
        ctx.params = params.toString();
        if (ConfMTrace.mtrace_enabled) {
            // The caller's multi-trace values, or a new mtid while the rate samples any.
            ctx.caller_poid = req.getHeader(ConfMTrace._trace_mtrace_poid_key);
            ctx.caller_spec = req.getHeader(ConfMTrace._trace_mtrace_spec_key1);
            String caller = req.getHeader(ConfMTrace._trace_mtrace_caller_key);
            if (caller != null) {
                ctx.setTransferMTID_CALLERTX(caller);
            } else if (ConfMTrace.mtrace_rate > 0) {
                ctx.mtid = KeyGen.next();
            }
        }
        TraceContextManager.start(ctx);
        return ctx;
    }

    public static TraceContext startTx(String name) {
        TraceContext ctx = new TraceContext(name);
        TraceContextManager.start(ctx);
        return ctx;
    }

    public static void endHttpTxAnyway(TraceContext ctx, Throwable thr) {
        endTx(ctx, thr);
    }

    public static void endTx(TraceContext ctx, Throwable thr) {
        if (ctx == null || !ctx.ended.compareAndSet(false, true)) {
            return;
        }
        TraceContextManager.end(ctx);
        Throwable error = thr != null ? thr : ctx.error;
        StringBuilder out = new StringBuilder("TX\ttxid=").append(ctx.txid)
                .append("\tservice=").append(ctx.service)
                .append("\tmethod=").append(ctx.method)
                .append("\tparams=").append(ctx.params)
                .append("\tstatus=").append(ctx.response == null ? 0 : ctx.response.getStatus())
                .append("\terror=").append(error == null ? "" : error.toString())
                .append("\tmtid=").append(ctx.mtid)
                .append("\tcaller_poid=").append(ctx.caller_poid)
                .append("\tcaller_txid=").append(ctx.caller_txid)
                .append("\tcaller_step=").append(ctx.caller_step)
                .append("\tcaller_spec=").append(ctx.caller_spec)
                .append("\tcustid=").append(ctx.custid)
                .append("\telapsed=").append(ctx.getElapsedTime());
        synchronized (ctx.profile) {
            for (Step step : ctx.profile) {
                out.append("\n  STEP\t").append(step.toString().replace("\n", "\\n"));
            }
        }
        System.out.println(out);
    }
}
