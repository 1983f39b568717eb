package reactor.core.publisher;

import reactor.core.Exceptions;

/**
 * A blocking subscriber like Reactor's BlockingMonoSubscriber, whose blockingGetOnAnyThread also
 * waits on a non-blocking thread.
 */
final class CustomBlockingMonoSubscriber<T> extends BlockingSingleSubscriber<T> {

    @Override
    public void onNext(T t) {
        // Only the first value is kept, and it releases the waiter; later values are ignored.
        if (value == null) {
            value = t;
            countDown();
        }
    }

    @Override
    public void onError(Throwable t) {
        // An error after a value is dropped, so the value is still returned. Counting down again
        // at zero changes nothing.
        if (value == null) {
            error = t;
        }
        countDown();
    }

    /**
     * Waits for the value and returns it, or throws the error, as blockingGet does.
     */
    T blockingGetOnAnyThread() {
        if (getCount() != 0) {
            try {
                await();
            } catch (InterruptedException ex) {
                // On interrupt, the upstream is cancelled before the interrupt is rethrown
                // wrapped.
                dispose();
                throw Exceptions.propagate(ex);
            }
        }
        Throwable e = error;
        if (e != null) {
            RuntimeException re = Exceptions.propagate(e);
            // Marks the rethrown error as coming from a blocking wait that ended in error.
            re.addSuppressed(new Exception("#block terminated with an error"));
            throw re;
        }
        return value;
    }
}
