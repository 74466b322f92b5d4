// Stand-in for the host platform: message queues in memory; published messages are kept per queue for the caller to read.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDException;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final List<Published> published = new ArrayList<>();
    private final Set<String> refused = new HashSet<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    /** A publisher to the queue; a KDException when the driver made the queue unavailable. */
    public synchronized MessagePublisher createSimplePublisher(String region, String queue) {
        if (refused.contains(queue)) {
            throw new KDException("message queue not available: " + queue);
        }
        return new SimplePublisher(queue);
    }

    /** Driver: makes creating a publisher to this queue fail. */
    public synchronized void refuse(String queue) {
        refused.add(queue);
    }

    /** The messages published to the queue, in order. */
    public synchronized List<Object> getMessages(String queue) {
        List<Object> out = new ArrayList<>();
        for (Published p : published) {
            if (p.getQueue().equals(queue)) {
                out.add(p.getMessage());
            }
        }
        return out;
    }

    /** Driver: forgets the messages and the refused queues. */
    public synchronized void clear() {
        published.clear();
        refused.clear();
    }

    private synchronized void add(Published p) {
        published.add(p);
    }

    /** One published message with its queue. */
    private static final class Published {

        private final String queue;
        private final Object message;

        Published(String queue, Object message) {
            this.queue = queue;
            this.message = message;
        }

        String getQueue() {
            return queue;
        }

        Object getMessage() {
            return message;
        }
    }

    private final class SimplePublisher implements MessagePublisher {

        private final String queue;
        private boolean closed;

        SimplePublisher(String queue) {
            this.queue = queue;
        }

        @Override
        public void publishInDbTranscation(String routeKey, Object message) {
            if (closed) {
                throw new IllegalStateException("publisher closed: " + queue);
            }
            add(new Published(queue, message));
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
