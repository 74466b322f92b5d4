// Stand-in for the host platform: sends messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {

    /** Sends the message with the transaction of this database route (here: at once). */
    void publishInDbTranscation(String routeKey, Object message);

    void close();
}
