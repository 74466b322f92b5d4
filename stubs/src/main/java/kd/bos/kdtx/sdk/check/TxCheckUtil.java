// Stand-in for the host platform: which bills have an unfinished distributed transaction (a list the driver fills).
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

public final class TxCheckUtil {

    private static final List<String> UNFINISHED = new ArrayList<>();

    private TxCheckUtil() {
    }

    /** The given ids that have an unfinished distributed transaction. */
    public static synchronized List<String> loadUnfinishedTx(List<String> bizIds) {
        List<String> found = new ArrayList<>();
        if (bizIds != null) {
            for (String id : bizIds) {
                if (UNFINISHED.contains(id)) {
                    found.add(id);
                }
            }
        }
        return found;
    }

    /** For whoever drives the host: the ids with an unfinished transaction (empty by default, modifiable). */
    public static List<String> getUnfinishedTx() {
        return UNFINISHED;
    }
}
