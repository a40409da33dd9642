/**
 * Growable array of non-null objects with a public element count. add doubles the backing array
 * when it is full. remove takes out the first equals() match and shifts the later items left.
 * clear swaps in a fresh ten-slot array and requests a garbage collection.
 */
public final class ObjectList {
    private Object[] items;
    public int size;

    public ObjectList() {
        this(10);
    }

    private ObjectList(int initialCapacity) {
        this.items = new Object[initialCapacity];
    }

    public final void add(Object item) {
        if (item == null) {
            return;
        }
        this.ensureCapacity(this.size + 1);
        this.items[this.size++] = item;
    }

    private void ensureCapacity(int minCapacity) {
        int oldCapacity = this.items.length;
        if (minCapacity > oldCapacity) {
            Object[] oldData = this.items;
            // Doubling 10 slots gives 20; minCapacity is used when doubling falls short.
            int newCapacity = oldCapacity * 2;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            this.items = new Object[newCapacity];
            System.arraycopy(oldData, 0, this.items, 0, this.size);
        }
    }

    public final void remove(Object item) {
        if (item == null) {
            return;
        }
        for (int i = 0; i < this.size; i++) {
            // Stored items are never null because add skips null.
            if (this.items[i].equals(item)) {
                this.removeAt(i);
                return;
            }
        }
    }

    private void removeAt(int index) {
        if (index >= 0 && index <= this.size) {
            // Removing index 1 of 4 moves the two later items left and nulls the freed last slot.
            int numToMove = (this.size - 1) - index;
            System.arraycopy(this.items, index + 1, this.items, index, numToMove);
            this.items[--this.size] = null;
        } else {
            throw new ArrayIndexOutOfBoundsException(index + " index <> " + this.size);
        }
    }

    public final void clear() {
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = null;
        }
        this.items = new Object[10];
        System.gc();
        this.size = 0;
    }

    public final Object get(int index) {
        if (index >= 0 && index <= this.size) {
            return this.items[index];
        }
        return null;
    }

    /**
     * destination needs at least size slots, or arraycopy throws.
     */
    public final void copyInto(Object[] destination) {
        System.arraycopy(this.items, 0, destination, 0, this.size);
    }
}
