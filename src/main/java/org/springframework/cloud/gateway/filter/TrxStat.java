package org.springframework.cloud.gateway.filter;

import java.util.Map;

import valvadex.agent.trace.HttpcContext;

/**
 * One routed call's trace state, shared by NettyRoutingFilter and HttpClientOperations.
 */
public class TrxStat {
    /**
     * Plain fields with no locking; whoever shares the object orders their reads and writes.
     */
    public HttpcContext hctx;
    public Map<String, String> mtHeader;
    public int code;
    public String reason;
    public Throwable thr;
}
