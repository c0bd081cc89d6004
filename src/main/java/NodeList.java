/**
 * Doubly linked list of LinkedNode; add first unlinks the node from any list, then appends it
 * last.
 */
public final class NodeList
{
    public LinkedNode first;
    public LinkedNode last;

    public final void add(LinkedNode node)
    {
        node.unlink();
        if (last != null)
        {
            node.previous = last;
            last.next = node;
        }
        else
        {
            first = node;
        }
        last = node;
        node.list = this;
    }
}
