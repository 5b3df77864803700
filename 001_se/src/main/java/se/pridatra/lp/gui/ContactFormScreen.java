/*
 * Two-field decimal form that sends the entered values to the server as a coordinate request and
 * then acts on the position that comes back. Command 18 checks that both trimmed fields hold text,
 * builds the request with this screen as listener and shows it through the default form. The reply
 * arrives in onEvent as a GeoPoint, which is wrapped in a MapItem whose action runs. Command 19
 * empties both fields, and onIdle reuses it so the form comes back blank when the state is 0.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.TextButton;

/**
 * Coordinate form.
 * Sends two entered values and shows the returned position.
 */
public class ContactFormScreen extends BaseScreen
{
  private TextButton listWidget;

   /**
    * Activate screen and focus an item.
    */
   public static void selectItem(int index)
   {
      // Stores the item index as the menu id of screen 35, which is the id this class passes to
      // BaseScreen, before navigating there.
      Lightpilot.getScreen(35).setMenuId(index);
      Lightpilot.navigateTo(35, true);
   }

   // Form fields
   private ChoiceBox valueField = null;
   private ChoiceBox nameField = null;

   /**
    * Create new form.
    */
   public ContactFormScreen(GameView gameView)
   {
      super(gameView, 7, 35);
      scrollable = true;

      String emailTag = TextTable.texts[7];

      // Create editable fields
      nameField = ChoiceBox.create(this, TextTable.texts[6], true, ChoiceBox.STYLE_DECIMAL);
      nameField.hint = TextTable.texts[507];
      addWidget(nameField);

      valueField = ChoiceBox.create(this, emailTag, true, ChoiceBox.STYLE_DECIMAL);
      valueField.hint = TextTable.texts[508];
      addWidget(valueField);

      setCaptionFlagged(TextTable.texts[157], false); 
      setTitle(TextTable.texts[124]);

      setSelectedIndex(0);
   }

   /**
    * Layout widgets.
    */
   public boolean layoutContent()
   {
      int headerHeight = getContentEnd();
      int w = headerHeight - 20;
      // Fields start below the padding, one scroll line and a 10 pixel gap. Each field moves y
      // down by its height (screenWidth), one scroll line, one body line and a gap: 8 after the
      // first field and 5 after the second.
      int y = padding + WidgetPanel.scrollStyle.lineHeight + 10;

      nameField.setBounds(10, y, w, WidgetPanel.screenWidth);
      y += WidgetPanel.screenWidth + WidgetPanel.scrollStyle.lineHeight + WidgetPanel.bodyStyle.lineHeight + 8;

      valueField.setBounds(10, y, w, WidgetPanel.screenWidth);
      y += WidgetPanel.screenWidth + WidgetPanel.scrollStyle.lineHeight + WidgetPanel.bodyStyle.lineHeight + 5;

      if (listWidget != null) {
          int width = listWidget.getPreferredWidth(headerHeight / 3);
          int innerY = viewHeight - bottomMargin - WidgetPanel.lineHeight - 50;
          innerY = Math.max(innerY, y);
          listWidget.setBounds((headerHeight - width) / 2, innerY, width, WidgetPanel.lineHeight);
          y = listWidget.originY + listWidget.height + 10;
      }

      // contentSize is the bottom of the last placed widget. Scrolling is turned on only when that
      // exceeds the view height less the bottom margin.
      contentSize = y; 
      scrollable = (contentSize > viewHeight - bottomMargin);
      return true;
   }

   /**
    * Handle commands.
    */
   public void handleCommand(short command, Object argument)
   {
      switch (command) {
         case 19:
            valueField.setText("");
            nameField.setText("");
            repaint2(false);
            break;
         case 18:
            // Both values are trimmed, so a field holding only spaces counts as empty and shows
            // message 388 instead of sending.
            String info = valueField.getText().trim();
            String name = nameField.getText().trim();
            if (info.length() == 0 || name.length() == 0) {
               Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[388], null);
            } else {
               // Send message
               ServerRequest request = ServerRequest.createCoordRequest(info, name, this);
               // The request was created with this screen as its listener, so its result is
               // delivered to onEvent below.
               Lightpilot.showFormDefault(TextTable.texts[279], request);
            }
            break;
         case 0:
            // Back first closes an open extra widget. Only when none is open does it try goBack,
            // and if that declines it leaves through the history stack.
            if (extraWidget != null) {
               extraWidget = null;
               repaint2(false);
            } else if (!goBack()) {
               Lightpilot.popHistory();
            }
            break;
      }
   }

   /** Show the returned position. */
   public void onEvent(ServerRequest from, int id, Object data)
   {
      // data is cast without a check, so the request must deliver a GeoPoint. The position becomes
      // a type 3 MapItem whose action runs with this screen's cache mode and menu id.
      GeoPoint pos = (GeoPoint)data;
      (new MapItem((byte) 3, TextTable.texts[33], null, pos)).handleAction(cacheMode, getMenuId(), false, null);
   }

   /**
    * Take the scroll request from the selected widget
    * before painting.
    */
   public void paintContent(Graphics g)
   {
      pendingScroll = getSelectedWidget().getItemType();
      super.paintContent(g);
   }

   /**
    * Focus first field when idle.
    * Clear form if not active. 
    */
   public void onIdle(int state)
   {
      // Clearing reuses command 19, which also repaints the form.
      selectWidget(nameField);
      if (state == 0) {
         handleCommand((short) 19, null);
      }
   }

}
