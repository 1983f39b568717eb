package reactor.core.publisher;

import org.reactivestreams.Subscriber;

import valvadex.agent.api.weaving.Weaving;
import valvadex.spring2_1.WeaveConf;

@Weaving
public abstract class MonoLiftFuseable<I, O> {
    /**
     * Subscribes to this publisher and blocks until a value or completion is received.
     * When {@code trace_mono_just_block_enabled} is on, a custom blocking subscriber is used.
     *
     * @return the received value
     */
    public O block() {
        // With the flag off this keeps the stock blocking path; with it on, a custom subscriber is
        // used and read through blockingGetOnAnyThread.
        if (!WeaveConf.trace_mono_just_block_enabled) {
            BlockingMonoSubscriber<O> subscriber = new BlockingMonoSubscriber();

            this.subscribe(subscriber);

            return subscriber.blockingGet();
        }
        else {
            final CustomBlockingMonoSubscriber<O> subscriber = new CustomBlockingMonoSubscriber<>();

            // The subscriber has to be attached before the blocking read, since nothing arrives
            // until subscribe is called.
            this.subscribe(subscriber);

            return subscriber.blockingGetOnAnyThread();

        }

    }

    public abstract void subscribe(Subscriber<? super O> subscriber);

}
