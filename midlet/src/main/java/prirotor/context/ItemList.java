package prirotor.context;

/**
 * Doubly linked list of ListNodes around an empty head node; the front holds the oldest values.
 */
public final class ItemList {
   private final ListNode head = new ListNode(null, null, null);

   public ItemList() {
      head.next = head.prev = head;
   }

   public void add(Object value) {
      ListNode node = new ListNode(value, head, head.prev);
      head.prev.next = node;
      head.prev = node;
   }

   public int size() {
      int n = 0;
      for (ListNode node = head.next; node != head; node = node.next)
         n++;
      return n;
   }

   /** The node at index, or the empty head past the end. */
   public ListNode entryAt(int index) {
      ListNode node = head.next;
      while (index-- > 0 && node != head)
         node = node.next;
      return node;
   }

   public Object first() {
      return head.next.value;
   }

   public void removeFirst() {
      if (head.next != head)
         head.next.clearValue();
   }
}
