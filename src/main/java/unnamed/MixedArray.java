/*
 * A fixed-size pair of an int array and an Object array, read and written by index.
 */
package unnamed;

public class MixedArray {
    private int[] ints;
    private Object[] objects;

    /**
     * A count of zero or less leaves that array null. getIntCount then reports 0, and any other
     * access on that side throws NullPointerException.
     */
    public MixedArray(int intCount, int objectCount) {
       if (intCount > 0) {
          this.ints = new int[intCount];
       }

       if (objectCount > 0) {
          this.objects = new Object[objectCount];
       }

    }

    public final int getIntCount() {
       return this.ints != null?this.ints.length:0;
    }

    public final int getInt(int index) {
       return this.ints[index];
    }

    public final void setInt(int index, int value) {
       this.ints[index] = value;
    }

    public final void addToInt(int index, int delta) {
       this.ints[index] += delta;
    }

    public final Object getObject(int index) {
       return this.objects[index];
    }

    public final void setObject(int index, Object value) {
       this.objects[index] = value;
    }
 }
