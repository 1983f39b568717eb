// Stand-in for the APM agent that loads this plug-in: outbound call steps.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

public class TxHttpC {
    /** A call step on the thread's local context, or null without one. */
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return null;
        }
        HttpcStepX step = new HttpcStepX();
        step.start_time = ctx.getElapsedTime();
        step.driver = spec.driver;
        step.host = spec.host;
        step.port = spec.port;
        step.url = spec.url;
        step.parameter = spec.parameter;
        step.stepId = spec.stepId;
        ctx.profile.add(step);
        return new HttpcContext(ctx, step);
    }

    public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
        if (hctx == null || !hctx.ended.compareAndSet(false, true)) {
            return;
        }
        hctx.step.status = status;
        hctx.step.reason = reason;
        hctx.step.error = thr == null ? null : thr.toString();
        hctx.step.elapsed = hctx.ctx.getElapsedTime() - hctx.step.start_time;
        hctx.step.done = true;
    }
}
