// Stand-in for the accounting platform: string ids, drawn from the same sequence as DB.genLongId.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    public static String genStringId() {
        return String.valueOf(DB.genLongId("id"));
    }
}
