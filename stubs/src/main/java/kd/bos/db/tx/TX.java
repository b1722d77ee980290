// Stand-in for the accounting platform: transactions. The outermost handle snapshots the store; inner handles join it, and a
// rollback marked on any of them restores the snapshot when the outermost one closes.
package kd.bos.db.tx;

public class TX {
    static int depth;
    static boolean rollback;
    static Object snapshot;

    public static TXHandle required() {
        return new TXHandle();
    }
}
