// Stand-in for the host platform: a transaction scope closed by try-with-resources.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
