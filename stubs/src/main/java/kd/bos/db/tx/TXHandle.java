// Stand-in for the accounting platform: a transaction handle, see TX.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.Store;

/**
 * Transaction state is static and shared by every thread, unlike the platform's per-thread
 * transactions.
 */
public class TXHandle implements AutoCloseable {
    private final boolean outermost;

    TXHandle() {
        outermost = TX.depth++ == 0;
        if (outermost) {
            TX.rollback = false;
            TX.snapshot = Store.snapshot();
        }
    }

    public void markRollback() {
        TX.rollback = true;
    }

    @Override
    public void close() {
        TX.depth--;
        if (outermost && TX.rollback) {
            Store.restore(TX.snapshot);
        }
    }
}
