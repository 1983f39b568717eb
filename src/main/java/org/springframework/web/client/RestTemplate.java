/*
 * Records an outgoing HTTP call for each RestTemplate.execute made while a trace context is bound
 * to the thread. The URL is parsed into path, host and port for an HttpCallSpec, and the caller's
 * requestCallback and responseExtractor are replaced with wrappers: the request wrapper adds
 * propagation headers through $$transfer and starts the call record before running the caller's
 * callback, and the response wrapper captures the status code and reason text before running the
 * caller's extractor. The finally block ends the call record with those values and any
 * RestClientException. Without a context, the arguments are left as they are.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {


    @Nullable
    public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback,
                         @Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {

        // hctxRef, status and reason are mutable holders because the anonymous wrappers below can
        // only capture effectively final locals; the finally block reads whatever the wrappers
        // stored, or the initial values if they never ran.
        OBJECT<HttpcContext> hctxRef = new OBJECT<>();
        RestClientException thr = null;

        INT status = new INT();
        OBJECT<String> reason = new OBJECT<>();

        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null) {

                HttpCallSpec spec = new HttpCallSpec();
                spec.driver = "RestTemplate";
                try {
                    // new URL accepts only an absolute URL with a known scheme; anything else
                    // throws, and the catch leaves url and host empty.
                    URL urlObj = new URL(url);
                    spec.url = urlObj.getPath();
                    if (StringUtil.isEmpty(spec.url)) {
                        spec.url = "/";
                    }

                    spec.host = urlObj.getHost();

                    spec.port = urlObj.getPort();
                    if (spec.port <= 0) {
                        if ("https".equals(urlObj.getProtocol())) {
                            spec.port = 443;
                        } else {
                            spec.port = 80;
                        }
                    }
                } catch (Exception e) {
                    spec.url = "";
                    spec.host = "";
                }

                // Variables are joined with commas, so {"7", "a"} gives "7,a"; a null element is
                // appended as "null".
                if (uriVariables != null && uriVariables.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < uriVariables.length; i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append(uriVariables[i]);
                    }
                    spec.parameter = sb.toString();
                }

                final TraceContext fctx = ctx;

                final RequestCallback requestCallbackOrg = requestCallback;
                // The parameter is reassigned so that requestCallback holds the wrapper, not the
                // caller's callback, when OriginMethod.callRestClientException() runs.
                requestCallback = new RequestCallback() {
                    @Override
                    public void doWithRequest( ClientHttpRequest request) throws IOException{
                        // The headers are added and spec.stepId is set before startHttpCall reads
                        // spec, and both happen before the caller's callback runs.
                        spec.stepId = $$transfer(request.getHeaders(), fctx);
                        hctxRef.value = TxHttpC.startHttpCall(spec);
                        if (requestCallbackOrg != null) {
                            requestCallbackOrg.doWithRequest(request);
                        }
                    }
                };

                final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
                responseExtractor = new ResponseExtractor<T>() {
                    @Override
                    public T extractData( ClientHttpResponse response) throws IOException {
                        try {
                            status.value = response.getStatusCode().value();
                            // A 200 status leaves reason null and any other status stores the
                            // status text; if reading the status throws, the error is swallowed
                            // and the holders keep their earlier values.
                            reason.value = (status.value == 200 ? null : response.getStatusText());
                        } catch (Throwable e1) {
                        }
                        // A null caller extractor yields null.
                        return responseExtractorOrg == null?null:responseExtractorOrg.extractData(response);
                    }
                };

            }
            return OriginMethod.callRestClientException();
        } catch (RestClientException e) {
            thr = e;
            throw e;
        } finally {
            try {
                // endHttpCall runs even when hctxRef.value is null, which happens when no context
                // was found or the request wrapper never ran; anything it throws is swallowed so
                // it cannot replace the call's result or exception.
                TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns a new caller step id only when ConfMTrace.mtrace_enabled and mtid_mtrace_enabled are
     * both true and ctx.mtid is non-zero; that id is also written into the caller header. Every
     * other case returns 0, including a throwable, and in that case the headers added before the
     * failure stay on the request.
     */
    static long $$transfer(HttpHeaders headers, TraceContext ctx) {
        try {
            if (ConfMTrace.mtrace_enabled == false) {
                return 0;
            }
            headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            if (ConfMTrace.stat_mtrace_enabled) {
                headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }

            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                long stepId = TraceContext.getNextCallerStepId();
                headers.add(ConfMTrace._trace_mtrace_caller_key,
                        ctx.transferMTID_CALLERTX(stepId));
                return stepId;
            }
            return 0;
        } catch (Throwable e) {
            return 0;
        }
    }
}
