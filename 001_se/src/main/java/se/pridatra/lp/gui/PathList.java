/*
 * Collects traffic messages and map items into one vector and keeps the location of the element
 * with the lowest sort index as the anchor for a callout. A route node and a transit target can
 * also be attached. buildPath picks the callout anchor in a fixed order: the route node first,
 * then the target, then the collected elements. It projects the chosen point into clipPoint
 * through the parent frame.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.ClipCode;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TransitDeparture;

public class PathList extends Vector {
   /**
    * Starts at Float.MAX_VALUE so that the first element added always becomes the anchor.
    */
   private float bestCost = Float.MAX_VALUE;
   GeoPoint pathSource;
   /**
    * Vertical pixel shift of the anchor: 0 for traffic messages, and the item's variant for map
    * items.
    */
   int offset;
   TurnInstruction routeNode;
   TransitDeparture target;

   public void addPoint(TrafficMessage msg, GeoPoint source, int sortIndex) {
      this.addElement(msg);
      this.updateNearest(source, 0, sortIndex);
      msg.sortIndex = sortIndex;
   }
   
   public void addItem(MapItem item,int sortIndex) {
      this.addElement(item);
      this.updateNearest(item.location, item.getVariant(), sortIndex);
      item.sortIndex = sortIndex;
   }
   
   public void setRoute(TurnInstruction node) {
      this.routeNode = node;
   }
   
   // Keeps the point with the lowest sort index as the anchor of the list
   private void updateNearest(GeoPoint source, int offset, float sortIndex) {
      // Strict less-than means that on equal sort indexes the earlier element stays the anchor.
      // For example, indexes 5 then 5 keep the first element.
      if(sortIndex < this.bestCost) {
         this.pathSource = source;
         this.offset = offset;
         this.bestCost = sortIndex;
      }
   }
   
   public boolean hasContent() {
      // An empty list still counts as content when a route node or target is set.
      return this.size() > 0 || this.routeNode != null || this.target != null;
   }
   
   public void sortItems() {
      DrawUtil.sortByDistance(this, 2);
   }
   
   /**
    * clipPoint is used as the output buffer for the projection. The result is null when there is
    * no route node, no target, and the list is empty or itemType is 6.
    */
   public MapCallout buildPath(TiledMapFrame parent, ClipCode clipPoint, int itemType) {
      MapCallout path = null;
      
      if(this.routeNode != null) {
         parent.projectNode(this.routeNode, clipPoint);
         path = new MapCallout(this.routeNode, clipPoint.x, clipPoint.y);
      }
      else if(this.target != null) {
         parent.projectPoint(this.target.location, clipPoint);
         path = new MapCallout(this.target, clipPoint.x, clipPoint.y);
      }
      else if(this.size() > 0 && itemType != 6) {
         parent.projectPoint(this.pathSource, clipPoint);
         // Lifts the callout above the projected point: a projected y of 120 with an offset of 8
         // gives 112.
         clipPoint.y -= this.offset;
         
         path = new MapCallout(this, parent.getLevel(), clipPoint.x, clipPoint.y);
      }
      
      return path;
   }
}
