/**
 * A node of a doubly linked ring that ObjectPool uses as its free list.
 */
public abstract class Link
{
    protected Link next;
    protected Link prev;
    private static int count;

    protected Link() {
        Link.count++;
    }

    protected abstract Link newInstance();

    public final void linkAfter(final Link node) {
        this.prev = node;
        this.next = node.next;
        node.next.prev = this;
        node.next = this;
    }

    /**
     * This node's own next and prev still point at its old neighbours after the unlink.
     */
    public final void unlink() {
        this.prev.next = this.next;
        this.next.prev = this.prev;
    }
}
