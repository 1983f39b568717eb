/*
 * Wraps each Kafka record delivery in a transaction named "[kafka] " followed by the record's
 * topic. When a context is started, KafkaProfile.recvKafkaHeader reads the record headers into it;
 * the finally block ends the transaction with any throwable from OriginMethod.call(), which is
 * rethrown unchanged.
 */
package org.springframework.kafka.listener.adapter;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.spring2_1.KafkaProfile;

@Weaving
public abstract class RecordMessagingMessageListenerAdapter<K, V> {
    public void onMessage(ConsumerRecord<K, V> record, @Nullable Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
        TraceContext ctx = TxTrace.startTx("[kafka] " + record.topic());
        if (ctx != null) {
            KafkaProfile.recvKafkaHeader(ctx, record.topic(), record.headers());
        }
        Throwable error = null;
        try {
            OriginMethod.call();
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            // endTx is called even when ctx is null; error stays null on a normal return.
            TxTrace.endTx(ctx, error);
        }
    }
}
