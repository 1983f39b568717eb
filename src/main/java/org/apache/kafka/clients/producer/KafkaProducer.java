/*
 * Woven into KafkaProducer.send so each send is recorded as an outgoing call whose URL is the
 * record's topic, with blank host and port 0. The step id comes from KafkaProfile.sendKafkaHeader,
 * which is given the record's headers. The original send runs through OriginMethod.call between
 * startHttpCall and endHttpCall.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.Future;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;
import valvadex.spring2_1.KafkaProfile;

@Weaving
public abstract class KafkaProducer<K, V> implements Producer<K, V> {

  /**
   * 메시지 전송을 외부 호출로 추적
   */
  @Override
  public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
    Headers header = record.headers();
    String topic = record.topic();

    HttpCallSpec spec = new HttpCallSpec();

    spec.driver = "Kafka";
    spec.host = "";
    spec.port = 0;
    spec.url = topic;
    spec.stepId = KafkaProfile.sendKafkaHeader(header);

    // The call is timed only until send returns its Future, not until the broker acknowledges the
    // record.
    HttpcContext ctx = TxHttpC.startHttpCall(spec);
    Throwable thr = null;
    try {
      return OriginMethod.call();
    } catch (Throwable t) {
      thr = t;
      throw t;
    } finally {
      if (thr != null) {
        TxHttpC.endHttpCall(ctx, 0, thr.getMessage(), thr);
      } else {
        TxHttpC.endHttpCall(ctx, 0, null, null);
      }
    }
  }
}
