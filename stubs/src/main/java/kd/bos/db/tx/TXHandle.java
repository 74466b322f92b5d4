// Stand-in for the host platform: a transaction opened with TX; on close it is either committed or rolled back.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    /** Rolled back: the store is put back as it was when the transaction opened. Else its changes are committed. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback) {
            DataStore.restore(snapshot);
        } else {
            TX.commit(snapshot, DataStore.snapshot());
        }
    }
}
