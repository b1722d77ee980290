// Stand-in for the accounting platform: ids, unique and increasing, also across runs (time based).
package kd.bos.db;

public class DB {
    private static long last;

    public static synchronized long genLongId(String table) {
        last = Math.max(last + 1, System.currentTimeMillis() * 1000);
        return last;
    }
}
