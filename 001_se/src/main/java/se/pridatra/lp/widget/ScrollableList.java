/*
 * Lays out and draws a vertically scrolling list, either framed (public constructor) or unframed,
 * optionally with a separator gap before item selectedIndex3 and extra detail space under the
 * selected row. paint, scrollToItem and indexAt share one layout rule: rows are itemHeight apart,
 * rows after the selection sit detailHeight lower, and rows from the separator on sit selectionPad
 * lower. Keys move the selection, search by letter or run commands. Drags change scrollOffset and
 * taps select through indexAt. paint also sets contentHeight, which pointerEvent reads to decide
 * whether dragging is possible.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;

public class ScrollableList extends ItemList {

   /**
    * Index of the item that a separator gap and line are drawn before, or -1 for none; it is set
    * only through setSelectedIndex2 and reset by clear.
    */
   protected int selectedIndex3 = -1;
   protected int selectionPad = 5;

   /**
    * Pixels scrolled from the top; drags allow values down to -edgeMargin.
    */
   protected int scrollOffset = 0;
   protected int itemHeight = 0;
   /**
    * Extra height below the selected row for its secondary text; updateDetailHeight only makes it
    * nonzero in unframed lists.
    */
   protected int detailHeight = 0;
   protected int textOffset = 3; // y-offset of text border from top of border, depending on font size
   protected int leftPadding = 4;
   protected int edgeMargin = 0;
   private boolean framed = false;

   protected TextStyle font = null;
   public boolean showBottomLine = false;
   /**
    * Time of the last selection change; getMarqueeOffset measures from it, so each new selection
    * restarts the marquee.
    */
   protected long lastActionTime = 0;
   public boolean keyNavigation = false;
   /**
    * First index a key search looks at; when it is 0 and a separator exists, the search stops at
    * the separator.
    */
   public int searchStart = 0;
   public boolean enabled = true;
   /**
    * Set only by paint, so pointer dragging stays off until the list has been painted once.
    */
   protected int contentHeight = 0;

   /**
    * Example for lineHeight 16: itemHeight becomes 16 + 5 + 8 = 29 and textOffset becomes 4 + 4 =
    * 8.
    */
   public ScrollableList(WidgetPanel panel){
      super(panel);
      framed = true;
      
      font = WidgetPanel.buttonStyle;
      itemHeight = font.lineHeight + 5;
      textOffset = 4; 
      itemHeight += font.lineHeight / 2;
      textOffset += font.lineHeight / 4;
   }
   public static ScrollableList create(WidgetPanel panel){
      return new MenuList(panel);
   }
   
   /**
    * Example for lineHeight 16: itemHeight 19 is below 32, so textOffset grows by max(2, 1 + 14 /
    * 2) = 8 to 11 and itemHeight becomes 32; then itemHeight adds 8 to reach 40 and textOffset
    * adds 4 to reach 15.
    */
   protected ScrollableList(WidgetPanel panel,int mm){
      super(panel);
      framed = false;
      font = WidgetPanel.buttonStyle;   
      itemHeight = font.lineHeight + 3;
      edgeMargin = 0;
      int minHeight = 32;
      
      if (itemHeight < minHeight){
         textOffset += Math.max( 2, 1 +((minHeight - itemHeight+1)/2));
         itemHeight = minHeight;
      }
      itemHeight += font.lineHeight / 2;
      textOffset += font.lineHeight / 4;
      // row minimum height is 32
   }

   /**
    * When the usable height grows, scrollOffset is pulled back by the growth, down to 0: height
    * 100 to 140 with scrollOffset 30 resets it to 0. Framed lists are inset 1 px on every side.
    */
   public void setBounds(int x, int y, int width, int height){
       if ((framed ? height - 2 : height) > this.height){
          if (scrollOffset > 0){
             int difference = (framed ? height - 2 : height) - this.height;
             scrollOffset = (scrollOffset > difference) ? (scrollOffset - difference) :  0;
          }
       }
      if (framed){
         super.setBounds(x+1, y+1, width-2, height-2);
      }else{
         super.setBounds(x, y, width, height);
      }
   }
   
   protected void updateDetailHeight(){
      // Only unframed lists reserve detail space, and only while super.active is set and the
      // selected ListItem2 has secondary text.
      if (!framed){
         detailHeight = 0;
         if (super.active){
            Object selected = getSelectedItem();
            if (selected instanceof ListItem2){
               if (((ListItem2) selected).getSecondaryText() != null){
                  detailHeight = WidgetPanel.scrollStyle.lineHeight +3;
               }
            }
         }
      }
   }
   public int computeContentHeight() {
      // Unlike the value paint stores in contentHeight, this adds 2 px for the frame and no
      // edgeMargin.
      return getItemCount() * itemHeight +(framed? 2 : 0)+(selectedIndex3 == -1? 0 : selectionPad) + detailHeight;
  }
   public int getPreferredWidth(boolean includeFrameWidth){
      int max = 0;
      int count = getItemCount();
      for (int i3=0;i3<count;i3++){
         int width = font.getStringWidth(getItem(i3).toString());
         if (width > max){
            max = width;
         }
      }
      // Widest item label, plus left padding, 2 px for a frame, and optionally 4 more.
      return max + leftPadding +(framed? 2 :0) +(includeFrameWidth ? 4 :0);
   }
   public void setSelectedIndex2(int s){
       selectedIndex3 = s;
   }
   public synchronized void clear(){
      super.clear();
      selectedIndex3 = -1;
      scrollOffset = 0;
   }
   public boolean selectPrevious(){
      if (getItemCount() > 0){
         // When nothing is selected, the view is reset to the top before ItemList steps the
         // selection.
         if (getSelectedIndex() == -1){
            scrollOffset = 0;
         }
      }
      return super.selectPrevious();
      
   }
   /**
    * Multi-tap mapping: key '2' gives 'a', and pressed again within 800 ms gives 'b', then 'c',
    * then stays at 'c'. '7' and '9' reach a fourth letter, and '0' and '1' never advance.
    * Non-digits give the zero char.
    */
   private char keyToChar(int key){
      int digit = key - '0';
      if (digit >= 0 && digit <= 9){
         char[] letters = { 'z','0','a','d','g','j','m','p','t','w'};
         char chr = letters[digit];
         long time = System.currentTimeMillis();
         
         if (key == lastKey && time - lastKeyTime < 800){
            int maxRepeat = 2;
            if (digit == 0 || digit ==1){
               maxRepeat = 0;
            }else if (digit == 7 || digit == 9){
               maxRepeat = 3;
            }
            repeatCount = Math.min(repeatCount+1, maxRepeat);
            chr += repeatCount;
         }else{
            repeatCount = 0;
         }
         
         lastKeyTime = time; 
         lastKey = key;
         return chr;
      }else{
         return '\0';
      }
   }
   private long lastKeyTime = 0;
   private int lastKey = 0;
   private int repeatCount = 0;
   private boolean handleKey(int keyCode){
      char key = (char) keyCode;
      
      char keyLower = Character.toLowerCase(key);
      // Letters are ASCII a to z or codes 0xC0 up to 0x29F, after lowercasing.
      boolean letter = (keyLower >= 'a' && keyLower <= 'z') || (keyLower >= (char)0xc0 && keyLower < (char)(0x02a0)); 
      boolean digit = keyLower >= '0' && keyLower <= '9';
      char searchChar = 0;
      boolean zero = false; 
      // Digits are taken as typed only with Unicode support; otherwise digits and any other key go
      // through keyToChar.
      if (MultiTapTextField.supportsUnicode() && digit|| letter){
         searchChar = keyLower;
         zero = searchChar == '0';
      }else{
         searchChar = keyToChar(keyCode);
         zero = (keyCode == '0');
      }
      
      // A key that maps to no character is left unhandled.
      if (searchChar == 0)return false; 
        
      int length = getItemCount();
      int end = length;
      if (searchStart == 0){
         end = (selectedIndex3 == -1 ? length : selectedIndex3);
      }
      // 0 jumps directly to the separator position
      if (zero && selectedIndex3 != -1){
         setSelectedIndex(selectedIndex3);
         canvas.tryBack();
         repaint();
         return true;
      }
      // select the first item whose first letter is not below the search character,
      // otherwise the last searched item
      for (int i=searchStart;i<end;i++){
         Object elem = getItem(i);
         boolean skip = false;
         // Example with apple, banana and cherry, no separator and searchStart 0: 'b' selects
         // banana, while 'z' matches nothing and falls through to cherry. Items with an icon are
         // never matched.
         char elemChar = Character.toLowerCase(elem.toString().charAt(0));
         if (elem instanceof ListItem2){
            skip = ((ListItem2) elem).hasIcon();
         }
         if (!skip && elemChar >= searchChar){
            setSelectedIndex(i);
            canvas.tryBack();
            repaint();
            return true;
         }
      }
      // With no match, the last item of the searched range is chosen.
      setSelectedIndex(end-1);
      canvas.tryBack();
      repaint();      
      return true;      
   }
   /**
    * Does nothing before bounds give a height. Otherwise it scrolls up to show the top of the
    * selected row, or down until the row's bottom, detail space included, touches the bottom edge.
    */
   protected void scrollToItem(int index){
      if (height > 0){
         int selected = getSelectedIndex();
         // The top comes from the current selection, and index only decides whether the bottom
         // margin is added. Example: itemHeight 40, height 120, selection 5, no separator or
         // detail give topY 200 and bottomY 240, so scrollOffset 0 becomes 120.
         int topY =  selected * itemHeight + (selectedIndex3 != -1 && selectedIndex3 < selected + 1? selectionPad : 0) - (selected == 0 ? edgeMargin :0);
         int bottomY = topY + itemHeight + detailHeight + (index == getItemCount() -1 ? edgeMargin :0);
         
         if (topY < scrollOffset){
             scrollOffset = Math.max(-edgeMargin, topY);
         }
         else if (bottomY > scrollOffset + height){
             scrollOffset = Math.max(0, bottomY - height);
         }
      }
   }
   public void setSelectedIndex(int index){
      // This selection always brings the row into view; taps call selectItem with false so the
      // list does not jump under the pointer.
      selectItem(index,true);
   }
   public void selectItem(int index,boolean updateScroll){
      super.setSelectedIndex(index);
      lastActionTime = System.currentTimeMillis();
      // Detail height is refreshed before scrolling, so scrollToItem counts the new selection's
      // secondary text.
      updateDetailHeight();
      if (updateScroll){
         scrollToItem(index);
      }
   }
   int pressX =-1;
   int pressY = -1;

   boolean dragged = false;
   public void pointerEvent(int x,int y, int type){
      boolean eat = false;
      
      // Drag tracking only runs when the last painted content overflowed.
      if (contentHeight > height){
         
         if (type == 0){
            pressX = x;
            pressY = y;
            dragged = false;
         }
         else if (type == 1){
            int dy = (y - pressY) * (y - pressY);
            // The tap slop uses both axes, but only vertical motion scrolls.
            int d = (x - pressX)*(x - pressX) + dy; 
            dragged = dragged || (d > WidgetPanel.tapSlopSquared);
            if (!dragged){
               return ;               
            }
            
            // only update when moving more than 1px vertically to reduce flicker
            if ( dy >1 ){
               int diff = pressY - y ;
               int newOffset = scrollOffset +  diff;
               
               // The scroll range runs from -edgeMargin to contentHeight - height - edgeMargin.
               int maxOffset = contentHeight - height - edgeMargin;
               if (newOffset < -edgeMargin)
                  newOffset = -edgeMargin;
               else if (newOffset > maxOffset)
                  newOffset = maxOffset;


               if (scrollOffset != newOffset){
                  scrollOffset = newOffset;
                  requestRepaint();
               }
               // The press point only moves after a scroll, so 1 px moves add up until they pass
               // the threshold.
               pressX = x;
               pressY = y;
            }
         }  
         else if (type == 2){
            if (!dragged &&
                  (y - pressY) * (y - pressY) > WidgetPanel.tapSlopSquared) {
                  dragged = true;
            }
            
            // A drag's release is consumed; a tap release goes on to select and fire.
            eat = dragged;
            dragged = false;
            pressX = -1;
            pressY = -1;
            
            if (eat){
               return;
            }
            
         } 
      }
      
      // A dragging move also reaches this point, so the row under the pointer is selected while
      // the list scrolls. Adding scrollOffset turns the pointer y into a content position.
      int y2 = y + scrollOffset;
      int hit = indexAt(y2);
      boolean hadFocus = super.active;
      if (!framed && ! super.active){
         canvas.selectWidget(this);
      }
      // A pointer below the last row clears the panel's active widget.
      if (hit < getItemCount()){
         boolean requestRepaint = false;
         if (getSelectedIndex() != hit){
            selectItem(hit,false);
            requestRepaint = true;
         }
         if (type == 0){
            DrawUtil.directFeedback();
         }
         // Types 3 and 2 act like FIRE on the row just selected.
         if (type == 3 || type == 2) {
            keyPressed(Canvas.FIRE,false);
         }
         else if (!framed && !hadFocus){
            requestRepaint = true;
         }
         if (requestRepaint){
            requestRepaint();
         }
      }else{
         canvas.setActiveWidget(null);
      }
   }
   /**
    * Inverts paint's layout. Example with itemHeight 40, selection 1 and detailHeight 20: y 85
    * first gives 2, then (85 - 20) / 40 = 1, so the detail strip of row 1 maps to row 1.
    */
   protected int indexAt(int y){
      int index = y / itemHeight;
      
      if (index > getSelectedIndex()){
         index = (y - detailHeight)/ itemHeight;
         if (selectedIndex3 != -1 && index > selectedIndex3){
            index = (y - detailHeight - selectionPad) / itemHeight;
         }
      }else if (selectedIndex3 != -1 && index > selectedIndex3){
         index = (y - selectionPad) / itemHeight;
      }
      return index;
   }
   public void gainFocus(int direction){
      super.gainFocus(direction);
      int length = getItemCount();
      // With wrap-around on and more than one item, direction 2 lands on the first item and
      // direction 1 on the last; otherwise the current selection is kept.
      if (length > 1){
         if (direction == 2){
            if (canvas.isWrapAround()){
               setSelectedIndex(0);
            }
         }
         else if (direction == 1){
            if (canvas.isWrapAround()){
               setSelectedIndex(length -1);
            }
         }
      }
   }
   private void requestRepaint(){
      // Framed lists ask the application canvas to repaint, and unframed ones use the inherited
      // repaint.
      if (framed){
         Lightpilot.getCanvas().requestRepaint(4,false,false);
      }else{
         super.repaint();
      }
      
   }
   public boolean keyPressed(int keyCode,boolean hard){
      boolean cont = true;
      
      // Key search comes first when enabled; keys it cannot map continue to the normal handling.
      if (keyNavigation){
         boolean handled = handleKey(keyCode);
         if (handled){
            return true;
         }
      }
      switch (keyCode){
      case Canvas.UP:
         // If canvas.tryBack() returns true, the key is consumed without moving the selection.
         cont = canvas.tryBack();
         if (cont){
            return cont;
         }
         cont = selectPrevious();
         requestRepaint();
         break;
      case Canvas.RIGHT:
         {
            // RIGHT runs the selected item's command through owner, or through the panel when
            // owner is null; a command of -1, or an item that is not a ListItem2, leaves the key
            // unhandled.
            Object selected = getSelectedItem();
            if (selected instanceof ListItem2){
               short action = ((ListItem2) selected).getCommand();
               if (action != -1){
                  if (owner != null){
                     owner.handleCommand(action, null);
                  }else{
                     canvas.handleCommand(action,null);
                  }
                  return true;
               }
            }
         }
         return false;
      case Canvas.DOWN:
         cont = canvas.tryBack();
         if (cont){
            return cont;
         }
         cont = selectNext();
         requestRepaint();
         break;
      case Canvas.FIRE:
         {
            // FIRE always sends command 1 through the same route as RIGHT.
            if (owner != null){
               owner.handleCommand((short) 1, null);
            }else{
               canvas.handleCommand((short) 1, null);
            }
         }
         break;
      default:
         return false;
         
      }
      // Framed lists claim every navigation key; unframed ones pass on the result of
      // selectPrevious or selectNext.
      return framed || cont;      
   }
   public void paint(Graphics g, int x, int y){
      
      int y1 = y;
      int length = getItemCount();
      int selected = getSelectedIndex();
      boolean active = canvas.isClosable();
      int offset = framed? 1 : 2;
      boolean arrows = false;
      
      int width = this.width;
      int x2 = x;
      // Unframed lists indent the drawing area by 5 px and refresh the detail height on every
      // paint.
      if (!framed){
         updateDetailHeight();
         // add some indentation 
         width-= 5;
         x2+=5;
      }

      if (framed){
         g.setColor(Colors.palette[87]);
         g.fillRect(x -1 , y -1 , this.width +2 , height+2);
      }
      
      contentHeight = 2 * edgeMargin + length*itemHeight + (selectedIndex3 != -1 ? selectionPad :0) + detailHeight;
      int totalHeight = contentHeight;
      
      // extend the scroll range when scrolled past the end
      int heightDiff = contentHeight - height - edgeMargin;
      // If scrollOffset is past the end, totalHeight grows by the excess so the thumb stays in
      // range: contentHeight 300, height 200 and scrollOffset 130 extend it to 330.
      heightDiff = scrollOffset - heightDiff;
      
      if (heightDiff > 0 && length > 0){
         totalHeight += heightDiff;
      }if (totalHeight > height){
         arrows = true;
         width = width - (WidgetPanel.iconSize);
      }else{
         if (!framed){
            width -= 5;
         }
      }
     
       if (framed){
          g.setClip(x2,y1, this.width+1 ,height);
       }else{
          g.setClip(x2-5 ,y1, this.width ,height);
       }
      
   	for (int i=0;i<length;i++){
         int itemY = y1 + i*itemHeight - scrollOffset ;
         boolean sel = (i == selected);  
         if (i > selected){
            itemY+=detailHeight;
         }
         if (i>selectedIndex3-1 ){
            // add spacing between items
            if (selectedIndex3 != -1){
               itemY += selectionPad;
               if (i == selectedIndex3){
                  // draw seperator line
                  
                 g.setColor(Colors.palette[framed ? 94 : 79]);
                 // The separator line is centred in the gap: selectionPad 5 puts it 3 px above the
                 // separator row.
                 int seperatorY = itemY - (selectionPad+1) / 2;
                 g.drawLine(x+10, seperatorY, x+width-10, seperatorY);
               }
            }
         }
         // Rows that start more than one row plus the detail space above the view, or below it,
         // are skipped.
         if (itemY < y - itemHeight - detailHeight || itemY > y + height){
            continue;
         }
         // draw selected rect
         Object item = getItem(i);
         
         boolean itemIsMenuItem = item instanceof ListItem2;
         int xOffset = x2 + leftPadding;
         int yOffset = textOffset + itemY ; 
        
         // In framed lists the selected row always gets a gradient. In unframed ones it gets one
         // only while super.active is set and the canvas is closable. Framed text moves down by
         // half the detail height.
         if (sel && (super.active ||framed)){
            if (framed){
                int itemHeight2 = itemHeight +detailHeight;
                DrawUtil.drawGradient(g,x,itemY,this.width+1, itemHeight2 , 91, 92);
                g.setColor(Colors.palette[90]);
                yOffset += detailHeight / 2;
            }
            else{
               if (super.active && active){
                  {
                     int itemHeight2 = itemHeight +detailHeight;
                     DrawUtil.drawGradient(g,x2 - 5,itemY,this.width+1,itemHeight2 , 75, 76);
                  }
                  g.setColor(Colors.palette[73]);
               }else{
                  g.setColor(Colors.palette[71]);
               }
            }
         }else {
            g.setColor(Colors.palette[framed ? 88 : 71]);
         }
         
         if (itemIsMenuItem){
            if (!framed){
               // Menu items in unframed lists leave 31 px for the icon column except on very small
               // screens, and items with an icon move 12 px further.
               xOffset += Settings.verySmallScreen ? 0 : 31;
            }
            ListItem2 mitem =(ListItem2) item;
            if (mitem.hasIcon()){
               xOffset += 12;
            }
            if (mitem.getStyle() == 1){
               g.setColor(Colors.palette[super.active &&active && sel ? 78 : 72]);
            }else if (mitem.getStyle() == 2){
               g.setColor(Colors.palette[72]);
            }
         }
         String text = item.toString();
         int textWidth = font.getStringWidth(text);
         // maxWidth is the room from xOffset to the right edge, less the offset gap, 2 px, and
         // another 31 px on very small unframed menus.
         int maxWidth = x  + width -offset - 2 - 
            (Settings.verySmallScreen && itemIsMenuItem && !framed ? 31 : 0);
         maxWidth -= xOffset;
         
         if (textWidth > maxWidth){
            // An overflowing label scrolls as a marquee only on the highlighted row; other rows
            // are truncated.
            if (sel && ((super.active && active) || framed)){
               int scroll = getMarqueeOffset(textWidth,maxWidth-1);
               
               int clipx = xOffset + (Settings.verySmallScreen && itemIsMenuItem && !framed ? 36 : 0);
               g.setClip(clipx, y1,maxWidth+1,height);
               if (Settings.verySmallScreen){
                  // Very small screens right-align the text, and the marquee shifts it rightwards
                  // instead.
                  int textX = x+ this.width - (xOffset - x) - textWidth;
                  textX -= (totalHeight > height ? WidgetPanel.iconSize : 0);
                  textX+= scroll;
                  
                  font.drawText(g, text, textX, yOffset);
               }else{
                  font.drawText(g, text, xOffset - scroll, yOffset);
               }
               g.setClip(x2, y1,width, height);
               // Null text tells the plain drawing step below that this row is already drawn.
               text = null;
            }
            else{
               text = font.truncateToWidth(text, maxWidth);
               textWidth = font.getStringWidth(text);
            }
         }
         
         if (text != null){
            if (Settings.verySmallScreen){
               int textX = x + this.width - (xOffset - x ) - textWidth;
               textX -= (totalHeight > height ? WidgetPanel.iconSize : 0);
               font.drawText(g, text, textX, yOffset);
            }else{
               font.drawText(g, text, xOffset, yOffset);
            }
         }
         if (itemIsMenuItem && !framed){
            ListItem2 mitem = (ListItem2) item;
            
            if (mitem.getStyle() == 2){
               g.setColor(Colors.palette[72]);
            }else{
               g.setColor(Colors.palette[ active? 74 : 71]);
            }
            
            mitem.drawIcon(g, x2+leftPadding, itemY + itemHeight / 2, Graphics.LEFT|Graphics.VCENTER);
            
            // Secondary text goes just below the selected row's label, inside the detail space.
            if (sel && super.active){
               itemY += itemHeight + 2;
               String st = mitem.getSecondaryText();
               st = WidgetPanel.scrollStyle.truncateToWidth(st, maxWidth);
               if (Settings.verySmallScreen){
                  int rightPos = this.width - (xOffset - x );
                  rightPos -= (totalHeight > height ? WidgetPanel.iconSize : 0);
                  rightPos -= WidgetPanel.scrollStyle.getStringWidth(st);
                  
                  WidgetPanel.scrollStyle.drawText(g, st,rightPos , itemY);
               }else{
                  WidgetPanel.scrollStyle.drawText(g, st, xOffset,itemY);
               }
            }
         }
         
      }
      // draw scroll bar if list has more elements
      Displayable dp = Lightpilot.getCanvas();
      // The clip is reset to the whole canvas before the track is drawn outside the rows.
      g.setClip(0, 0, dp.getWidth(),dp.getHeight());
      if (arrows && active){
         int arrowX = x2;
         // Example: height 200, totalHeight 400, scrollOffset 100 and no edgeMargin place the
         // thumb at 50 px, 100 px tall.
         int topY =   height * (scrollOffset +edgeMargin) /totalHeight ;
         int topH =  height * height / totalHeight ;
         
         if (framed){
            if (!Settings.verySmallScreen){
               arrowX  = x2 + width + WidgetPanel.iconSize- WidgetPanel.borderWidth - 1;
            }
            DrawUtil.drawScrollTrack(g, y1, height, arrowX+1,topY, topH,80,81, 82, 83);
         }else{
            arrowX  = x2 - 5 + 1;
            if (!Settings.verySmallScreen){
               arrowX  = x2 + width + WidgetPanel.iconSize- WidgetPanel.borderWidth - 1;
            }
            DrawUtil.drawScrollTrack(g, y1, height, arrowX,topY, topH, 95, 96, 97, 98);
         }
   
      }
      // Framed lists get an outline; unframed ones can draw a bottom line instead.
      if (framed){
         g.setColor(Colors.palette[89]);
         g.drawRect(x -1 , y -2 , this.width+2, height + 3);
      }
      else if (showBottomLine){
         
         g.setColor(Colors.palette[38]);
         g.drawLine(x, y+height+1, x + this.width, y+height +1 );
      }
   } 
   /**
    * Example: textWidth 200 and maxWidth 140 give maxScroll 60 and a 4800 ms cycle; 2400 ms after
    * the last action, the text is shifted 30 px.
    */
   public int getMarqueeOffset(int textWidth, int maxWidth) {
      // hold 1500 ms at each end, scroll one pixel per 30 ms
      int maxScroll = textWidth - maxWidth;
      int marqueeWindow = 1500 + maxScroll * 30 + 1500;
      long time = System.currentTimeMillis() - lastActionTime;
      int window = (int) time % marqueeWindow;
      int scroll = window > 1500 ? Math.min( (window - 1500) / 30, maxScroll) : 0;
      // Each call cancels any pending command 69 on the canvas and schedules a new one 100 ms
      // ahead, so only one is pending at a time.
      Lightpilot.controller.cancel(canvas, (short) 69);
      Lightpilot.controller.schedule(100L, (short) 69, canvas);
      return scroll;
      
   }
   /**
    * Falls back to 2, the Widget default, when the selection is not a ListItem2.
    */
   public int getItemType(){
      Object selected = getSelectedItem();
      if (selected!= null && selected instanceof ListItem2){
         return ((ListItem2) selected).getItemType();
      }else{
         return 2;
      }
   }
}
