/*
 * Propagates trace identity on outbound HTTP client requests. After the original headers call
 * returns the request, its tx-exchange header is parsed as a transaction id to look up a live
 * trace context. When a context is found and mtrace is enabled, $transfer builds the propagation
 * headers and they are added to the request. The caller step id from $transfer is written onto the
 * HttpcStepX held in the context's TrxStat option, and then that option is cleared. Errors are
 * logged, and the request is still returned.
 */
package reactor.netty.http.client;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import org.springframework.cloud.gateway.filter.TrxStat;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.spring2_1.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public class HttpClientOperations {

    public HttpClientRequest headers(HttpHeaders headers) {
        HttpClientRequest out = OriginMethod.call();
        TraceContext ctx = null;
        try {
            String txidStr = out.requestHeaders().get(WeaveConf.wtp_tx_exchange);
            if (txidStr != null && txidStr.length() > 0) {
                // The header carries the txid as decimal text. A missing or empty header leaves
                // ctx null, and no headers are added.
                long txid = CastUtil.clong(txidStr);
                ctx = TraceContextManager.getContext(txid);
            }


            if (ctx != null && ConfMTrace.mtrace_enabled) {
                Map<String, String> newHeader = new HashMap<String, String>();
                long stepId = $transfer(ctx, newHeader);
                TrxStat trStat = null;
                if (ctx.option != null) {
                    trStat = (TrxStat) ctx.option;
                    if (trStat != null) {
                        if (trStat.hctx.step instanceof HttpcStepX) {
                            HttpcStepX httpcStepX = (HttpcStepX) trStat.hctx.step;
                            httpcStepX.stepId = stepId;
                        }
                        // Clearing the option means a later headers call on the same context finds
                        // no TrxStat and does not overwrite the step id again.
                        ctx.option = null;
                    }
                }
                for (Map.Entry<String, String> e : newHeader.entrySet()) {
                    out.addHeader(e.getKey(), e.getValue());
                }
            }
        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "headers: " + e);
        }
        return out;
    }

    /**
     * Returns the step id used for the caller entry. It is 0 unless multi-transaction ids are
     * enabled and the context has a nonzero mtid.
     */
    private long $transfer(TraceContext ctx, Map<String, String> headers) {
        long stepId = 0l;
        try {
            headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

            if (ConfMTrace.stat_mtrace_enabled) {
                headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }

            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                stepId = TraceContext.getNextCallerStepId();
                headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
            }
        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "transfer: " + e);
        }
        return stepId;
    }
}
