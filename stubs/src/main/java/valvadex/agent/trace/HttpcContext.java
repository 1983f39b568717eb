// Stand-in for the APM agent that loads this plug-in: an outbound call in progress.
package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicBoolean;

import valvadex.lang.step.HttpcStepX;

public class HttpcContext {
    public final TraceContext ctx;
    public final HttpcStepX step;
    public final AtomicBoolean ended = new AtomicBoolean();

    public HttpcContext(TraceContext ctx, HttpcStepX step) {
        this.ctx = ctx;
        this.step = step;
    }
}
