// Stand-in for the host platform: opens a transaction scope (the in-memory store has no transactions).
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
