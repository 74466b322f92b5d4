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
        return new SimplePublisher(region, queue);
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

    /** Every message published, in order. */
    public synchronized List<Published> getPublished() {
        return new ArrayList<>(published);
    }

    /** Driver: forgets the messages and the refused queues. */
    public synchronized void clear() {
        published.clear();
        refused.clear();
    }

    private synchronized void add(Published p) {
        published.add(p);
    }

    /** One published message with where it went. */
    public static final class Published {

        private final String region;
        private final String queue;
        private final String routeKey;
        private final Object message;

        Published(String region, String queue, String routeKey, Object message) {
            this.region = region;
            this.queue = queue;
            this.routeKey = routeKey;
            this.message = message;
        }

        public String getRegion() {
            return region;
        }

        public String getQueue() {
            return queue;
        }

        public String getRouteKey() {
            return routeKey;
        }

        public Object getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return region + "/" + queue + (routeKey == null ? "" : "@" + routeKey) + ": " + message;
        }
    }

    private final class SimplePublisher implements MessagePublisher {

        private final String region;
        private final String queue;
        private boolean closed;

        SimplePublisher(String region, String queue) {
            this.region = region;
            this.queue = queue;
        }

        @Override
        public void publish(Object message) {
            publishInDbTranscation(null, message);
        }

        @Override
        public void publishInDbTranscation(String routeKey, Object message) {
            if (closed) {
                throw new IllegalStateException("publisher closed: " + queue);
            }
            add(new Published(region, queue, routeKey, message));
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
