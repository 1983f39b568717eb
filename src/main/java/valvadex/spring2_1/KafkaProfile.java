/*
 * Traces Kafka headers in both directions. recvKafkaHeader decodes incoming header bytes into
 * strings. Depending on configuration, it adds them to the profile as a message step and reads
 * multi-trace identifiers such as the POID, caller and spec URL into the trace context.
 * sendKafkaHeader writes the same identifiers from the current async context into outgoing
 * headers. createId decides whether a transaction gets a multi-trace id, based on the configured
 * rate.
 */
package valvadex.spring2_1;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {
    public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
        if (ctx == null) return;

        Configure conf = Configure.getInstance();
        boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);
        // Returns early unless header tracing or mtrace is enabled, so the headers are decoded
        // only when one of them will use the result.
        if (!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled) return;

        final Map<String, String> mapHeader = new HashMap<String, String>();
        if (headers != null) {
            headers.forEach(
                    header -> {

                        int len = 0;
                        try {
                            byte[] bytes = header.value();
                            if (bytes == null) {
                                // A null header value is recorded as the literal text "null".
                                mapHeader.put(header.key(), "null");
                                return;
                            }
                            len = bytes.length;
                            //max header print size
                            if (len > 1024) {
                                // Only the first 1024 bytes are decoded, using the platform
                                // default charset.
                                mapHeader.put(header.key(), new String(bytes, 0, 1024));
                            } else {
                                mapHeader.put(header.key(), new String(bytes));
                            }
                        } catch (Exception e) {
                            // If decoding fails, the value is replaced by its byte length, such as
                            // "byte[12]".
                            mapHeader.put(header.key(), "byte[" + len + "]");
                        }
                    }
            );
        }

        if (trace_kafka_header_enabled) {
            int start_time = ctx.getElapsedTime();
            int hash = HashUtil.hash("KAFKA-HEADERS");
            DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");

            MessageStep step = new MessageStep();
            step.hash = hash;
            step.start_time = start_time;

            StringBuilder vb = new StringBuilder();

            for (String key : mapHeader.keySet()) {
                vb.append(key).append("=");
                // Keys on the ignore list are still listed, but their value is masked as '#'.
                if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
                    vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
                } else {
                    vb.append("#\n");
                }
            }

            step.desc = vb.toString();
            ctx.profile.add(step);


        }

        if (ConfMTrace.mtrace_enabled) {
            //check exist header
            String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
            // The caller and spec entries are read only when a POID header is present.
            if (poid != null) {
                ctx.setCallerPOID(poid);

                if (ConfMTrace.mtid_mtrace_enabled) {
                    String caller = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
                    if (caller != null)
                        ctx.setTransferMTID_CALLERTX(caller);
                }
                if (ConfMTrace.stat_mtrace_enabled) {
                    String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
                    if (val != null && val.length() > 0)
                        ctx.setTransferSPEC_URL1(val);
                }
            }
            if (ConfMTrace._custom_trace_header_enabled) {
                String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
                if (custid != null) {
                    ctx.customTrace(custid);
                }
            }

            // The mtid is assigned once per context. Later calls leave it alone, even when it was
            // set to 0.
            if (ctx.mtid_build_checked == false) {
                ctx.mtid = createId();
                ctx.mtid_build_checked = true;
            }
        }

    }

    /**
     * A rate of 0 or less disables ids, and the all-transactions switch accepts every key.
     * Otherwise, the hundreds-and-tens digits pick a bucket from 0 to 99 that is compared with the
     * rate. For example, key 123456 gives 1234 % 100 = 34, which is kept at rate 50 and dropped at
     * rate 30.
     */
    static long createId() {

        if (ConfMTrace.mtrace_rate <= 0)
            return 0;

        if (ConfMTrace.mtrace_alltx_enabled)
            return KeyGen.next();

        long next = KeyGen.next();

        if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate)
            return next;
        else
            return 0;
    }

    /**
     * Returns the step id used for the caller header, or 0 when none was written. Errors are
     * logged instead of thrown, so the send is not interrupted.
     */
    public static long sendKafkaHeader(Headers headers) {
        long stepId = 0l;
        try {
            if (ConfMTrace.mtrace_enabled) {
                TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
                if (ctx != null) {
                    headers.add(ConfMTrace._trace_mtrace_poid_key,
                            TraceContext.transferPOID().getBytes());
                    if (ConfMTrace.stat_mtrace_enabled) {
                        headers.add(ConfMTrace._trace_mtrace_spec_key1,
                                ctx.transferSPEC_URL1().getBytes());
                    }

                    if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                        stepId = TraceContext.getNextCallerStepId();
                        headers.add(ConfMTrace._trace_mtrace_caller_key,
                                ctx.transferMTID_CALLERTX(stepId).getBytes());
                    }
                }
            }
        } catch (Throwable e) {
            Logger.println("A134", 10, e);
        }
        return stepId;
    }


}
