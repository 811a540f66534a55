// Small replacement of the vendor class thunderheadeng.util.MutableInt, written from its callers.
package thunderheadeng.util;

/** An int that lambdas and helpers can change. */
public class MutableInt {
    public int val;

    public MutableInt() {
    }

    public MutableInt(int val) {
        this.val = val;
    }

    public void set(int val) {
        this.val = val;
    }

    public int preInc() {
        return ++val;
    }

    public int postInc() {
        return val++;
    }

    @Override
    public String toString() {
        return Integer.toString(val);
    }
}
