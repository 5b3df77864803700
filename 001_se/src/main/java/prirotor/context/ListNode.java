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
}
