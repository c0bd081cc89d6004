/**
 * Node of an intrusive doubly linked NodeList; unlink repairs neighbours and the list's ends, and
 * does nothing when in no list.
 */
public abstract class LinkedNode
{
    public NodeList list;
    public LinkedNode next;
    public LinkedNode previous;

    public abstract void dispose();

    public final void unlink()
    {
        if (list == null)  return;

        if (previous != null)  previous.next = next;
        else                   list.first = next;

        if (next != null)  next.previous = previous;
        else               list.last = previous;

        list = null;
        next = null;
        previous = null;
    }
}
