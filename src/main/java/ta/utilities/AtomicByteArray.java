/*
 * Holds one byte-array reference, which is null until set is called.
 */
package ta.utilities;

class AtomicByteArray {
    private byte[] bytes = null;

    /**
     * Stores the caller's array itself, without copying it.
     */
    public void set(byte[] bytes) {
        this.bytes = bytes;
    }
    public byte[] get(){
        return this.bytes;
    }
}
