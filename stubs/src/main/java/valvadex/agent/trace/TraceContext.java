// Stand-in for the APM agent that loads this plug-in: one transaction's context.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.Response;
import valvadex.lang.step.Step;
import valvadex.util.CastUtil;
import valvadex.util.KeyGen;

public class TraceContext {
    public final long txid = KeyGen.next();
    public final long startTime = System.currentTimeMillis();
    public final List<Step> profile = Collections.synchronizedList(new ArrayList<Step>());
    public final AtomicBoolean ended = new AtomicBoolean();
    public String service;
    public String method;
    public String params = "";
    public Response response;
    public volatile Throwable error;
    public volatile boolean async;
    public volatile Object option;
    public volatile Thread thread;

    public long mtid;
    public boolean mtid_build_checked;
    public String caller_poid;
    public long caller_txid;
    public long caller_step;
    public String caller_spec;
    public String custid;

    public TraceContext(String service) {
        this.service = service;
    }

    /** Marks the transaction as going on in other threads. */
    public void asyncForward() {
        async = true;
    }

    public static void asyncForward(TraceContext ctx) {
        if (ctx != null) {
            ctx.asyncForward();
        }
    }

    public void handleMethodErrorStack(Throwable t) {
        if (error == null) {
            error = t;
        }
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public void setCallerPOID(String poid) {
        caller_poid = poid;
    }

    /** Takes back what transferMTID_CALLERTX wrote: the caller's mtid, txid and step id. */
    public void setTransferMTID_CALLERTX(String value) {
        String[] parts = value.split(",");
        mtid = CastUtil.clong(parts[0]);
        mtid_build_checked = true;
        if (parts.length == 3) {
            caller_txid = CastUtil.clong(parts[1]);
            caller_step = CastUtil.clong(parts[2]);
        }
    }

    public void setTransferSPEC_URL1(String spec) {
        caller_spec = spec;
    }

    public void customTrace(String id) {
        custid = id;
    }

    public String transferSPEC_URL1() {
        return service;
    }

    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public static String transferPOID() {
        return Configure.getInstance().getValue("agent_name", "standin-agent");
    }

    public static long getNextCallerStepId() {
        return KeyGen.next();
    }
}
