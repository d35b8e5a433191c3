/**
 * Keeps spare Link nodes in a ring behind a sentinel head. The constructor makes n nodes through
 * head.newInstance, obtain unlinks the node after the head, and recycle puts a node back there.
 */
public final class ObjectPool
{
    private Link head;
    private int growCount;

    public ObjectPool(final Link head, final int n, final int growCount) {
        this.head = head;
        this.head.prev = this.head;
        this.head.next = this.head;
        for (int i = 0; i < n; ++i) {
            final Link poolNode = head.newInstance();
            poolNode.linkAfter(this.head);
        }
        this.growCount = growCount;
    }

    public final Link obtain() {
        // An empty ring, whose head points to itself, first gets growCount new nodes.
        if (this.head.equals(this.head.next)) {
            for (int i = 0; i < this.growCount; ++i) {
                final Link node = this.head.newInstance();
                node.linkAfter(this.head);
            }
        }
        final Link node = this.head.next;
        node.unlink();
        return node;
    }

    public final void recycle(final Link poolNode) {
        poolNode.linkAfter(this.head);
    }
}
