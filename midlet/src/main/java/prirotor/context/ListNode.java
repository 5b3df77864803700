package prirotor.context;

public final class ListNode {
   Object value;
   ListNode next;
   ListNode prev;

   ListNode(Object value, ListNode next, ListNode prev) {
      this.value = value;
      this.next = next;
      this.prev = prev;
   }

   private ListNode() {
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }

   /** Empties the node and unlinks it from its list; next stays set so a walk can go on. */
   public void clearValue() {
      value = null;
      prev.next = next;
      next.prev = prev;
   }

   public ListNode reuse() {
      return this;
   }

   /** False at the list's end (its empty head). */
   public boolean hasNext() {
      return value != null;
   }

   public ListNode next() {
      return next;
   }
}
