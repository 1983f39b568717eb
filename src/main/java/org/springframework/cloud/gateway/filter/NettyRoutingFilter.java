/*
 * Traces Spring Cloud Gateway's proxied requests as outgoing HTTP calls. filter looks for a trace
 * context on the thread, otherwise by the request's txid, starts a call for the routed URL, and
 * parks a TrxStat both in ctx.option and in a thread-local while the original filter runs.
 * getHttpClient picks that TrxStat up, preferring the one on the txid's context, and adds its
 * propagation headers to the outgoing client. The call ends in doFinally on the returned Mono,
 * with the status read from the client response attribute and any error kept by doOnError.
 */
package org.springframework.cloud.gateway.filter;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WebServerUtil;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {

  /**
   * Set only while the original filter runs on this thread and cleared in filter's finally, so a
   * later or off-thread getHttpClient sees null and relies on ctx.option.
   */
  static ThreadLocal<TrxStat> httpTraceCtx = new ThreadLocal<>();

  public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
    // Created even when no context is found, so doFinally always has an object; its hctx then
    // stays null when handed to endHttpCall.
    TrxStat trStat = new TrxStat();
    try {
      long txid = WebServerUtil.getTxid(exchange.getRequest());
      TraceContext ctx = TraceContextManager.getLocalContext();
      if (ctx == null && txid != 0) {
        ctx = TraceContextManager.getContext(txid);
      }
      if (ctx != null) {
        URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
        if (requestUrl != null) {
            HttpCallSpec spec = new HttpCallSpec();
        spec.driver = "SpringGateway";
        spec.host = requestUrl.getHost();
        spec.port = requestUrl.getPort();
        spec.url = requestUrl.getPath();
        // Propagation headers exist only with mtrace on; otherwise mtHeader stays null and
        // getHttpClient adds nothing.
        if (ConfMTrace.mtrace_enabled){
          trStat.mtHeader = new HashMap<String, String>();
          spec.stepId = $transfer(ctx, trStat.mtHeader);
        }
        // The call starts on ctx for this moment, also when ctx was found by the txid.
        TraceContext local = TraceContextManager.getLocalContext();
        TraceContextManager.attach(ctx);
        trStat.hctx = TxHttpC.startHttpCall(spec);
        // Reattaching the previous local context, possibly null, leaves the thread as it was
        // found.
        TraceContextManager.attach(local);
        ctx.option = trStat;
        httpTraceCtx.set(trStat);

        } else {
          Logger.println("SpringGW", 60, "warning GATEWAY_REQUEST_URL_ATTR is null");
        }
      }
    } catch (Throwable e) {
      Logger.println("SpringGW", 10, "filter-start: " + e);
    }

    try {
      Mono<Void> out = OriginMethod.call();
      // doOnError keeps the throwable because doFinally, which runs on completion, error or
      // cancel, only receives the signal type.
      return out.doOnError(thr -> {
          trStat.thr = thr;
      }).doFinally((signal) -> {
        try {
          // When the attribute is missing or not an HttpClientResponse, status leaves code and
          // reason as they were.
          Object clientRes = exchange.getAttributes().get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR);
          status(clientRes, trStat);

          TxHttpC.endHttpCall(trStat.hctx, trStat.code, trStat.reason, trStat.thr);
        } catch (Throwable t) {
          Logger.println("SpringGW", 10, "filter:" + t);
        }
      });
    } finally {
      httpTraceCtx.set(null);
    }
  }

  /**
   * A 200 keeps reason null; any other code, such as 404, stores Netty's reason phrase, here "Not
   * Found".
   */
  private void status(Object res, TrxStat trStat) {
    try {
      if ((res instanceof HttpClientResponse)) {
        HttpClientResponse response = (HttpClientResponse)res;
        HttpResponseStatus status = response.status();
				trStat.code = status.code();
				if (trStat.code != 200) {
					trStat.reason = status.reasonPhrase();
				}
      }
    } catch (Throwable t) {
      Logger.println("SpringGW", 120, "filter:" + t);
    }
  }

  /**
   * The original client is built first; if anything below throws, it is returned without the extra
   * headers.
   */
  protected HttpClient getHttpClient(Route route, ServerWebExchange exchange) {
    HttpClient client = OriginMethod.<HttpClient>call();
    try {
      TrxStat trStat = httpTraceCtx.get();
      long txid = WebServerUtil.getTxid(exchange.getRequest());
      TraceContext ctx = null;
      // A txid of 0 means the request carries none, so only the thread-local TrxStat is used.
      if (txid != 0) {
        ctx = TraceContextManager.getContext(txid);
      }
      if (ctx != null) {
          Object trxStatObject = ctx.option;
        if (trxStatObject != null) {
          trStat = (TrxStat) trxStatObject;
        }
      }
      // A final copy lets the lambda capture it, since trStat may be reassigned above.
      TrxStat trStatx = trStat;
      if (trStatx != null && trStatx.mtHeader != null) {
          // headers returns a newly configured client, so the result must replace the local
          // variable.
          client = client.headers(h -> {
              for(Map.Entry<String, String> entry : trStatx.mtHeader.entrySet()) {
                h.add(entry.getKey(), entry.getValue());
              }
          });
      }
    } catch (Throwable e) {
      Logger.println("SpringGW", 10, "getHttpClient:" + e);
    }
    return client;
  }

  /**
   * Adds the POID header always, the spec URL when stat tracing is on, and a caller header with a
   * fresh step id when mtid tracing is on and ctx.mtid is nonzero. It returns that step id, or 0;
   * on an exception, headers already added stay.
   */
  private long $transfer(TraceContext ctx, Map<String,String> headers) {
    long stepId = 0;
    try {
      headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
      if(ConfMTrace.stat_mtrace_enabled) {
        headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
      }
      if(ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0 ) {
        stepId = TraceContext.getNextCallerStepId();
        headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
      }
    } catch(Throwable t) {
      Logger.println("SpringGW", 10, "transfer: "+t);
    }
    return stepId;
  }

}
