/*
 * Shows one input field with its label and a next button, and passes the typed text back to an
 * ActionHandler under one of two command ids. Before calling the handler, the screen returns to
 * the form that was current when it was built. canScroll lays out the widgets with fixed pixel
 * margins.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.TextButton;

/**
 * 
 * Create a form with a label and input text box that takes up the maximum
 * available width, followed by a next button.
 *
 */
public class TextInputScreen extends TitledPanel {
  private String label = null;
  private InputField input;

  private ActionHandler handler;
  private short commandId;
  private short altCommandId;
  /**
   * When false, the back key is consumed without closing the screen.
   */
  public boolean backEnabled = true;
  private TextButton nextButton;
  
  public TextInputScreen(ActionHandler handler, short command, short altCommand, 
      String widgetLabel, int allowedInput, int maxLength, String hint, String title, String value) {
    super(4, null);
    parentPanel = Lightpilot.currentDisplayable;
    this.handler = handler;
    this.commandId = command;
    this.label = widgetLabel;
    this.altCommandId = altCommand;
    initWidgets(this, allowedInput, value);
    // The soft keys send commands 7 and 15; 15 is also the command of the next button.
    setMessage(TextTable.texts[167], (short) 7, TextTable.texts[174], (short) 15);
    canScroll();
    selectFirstFocusable();
  }

  private void initWidgets(WidgetPanel panel, int allowedInput, String value) {
    this.input = new InputField(panel, null, false, allowedInput);
    // A null initial value is shown as empty text.
    input.setText(value == null ? "" : value);
    input.pendingEvent = 15;
    input.cursorVisible = false;
    if (commandId == 191) {
      this.nextButton = new TextButton(this, ">>", (short) 15);
    }
    else {
      this.nextButton = new TextButton(this, ">>", (short) 15);
    }

    addWidget(input);
    addWidget(nextButton);
    layoutRow();
  }
  
  public void handleCommand(short command, Object param) {
    // The screen is left before the handler runs, so a screen the handler opens is not replaced by
    // this step.
    if (parentPanel != null) {
      Lightpilot.setScreen(parentPanel);
    }
    else {
      Lightpilot.closeCurrentForm();
    }
    switch (command) {
      // Only 15 and 189 deliver the text, under commandId and altCommandId. Any other command,
      // such as 7 or 0, just leaves the screen.
      case 15:
        handler.onCommand(commandId, input.getText());
        break;
      case 189:
        handler.onCommand(altCommandId, input.getText());
        break;
      default:
        break;
    }
    layoutItems();
  }
  
  public boolean handleAction(int keyCode, boolean repeat) {
    // Both keys are handled here and not passed on; the second does nothing while backEnabled is
    // false.
    if (keyCode == 268435204) {
      handleCommand((short) 7, null);
      return false;
    } else if (keyCode == 268435205) {
      if (backEnabled) {
        handleCommand((short) 0, null);
      }
      return false;
    }
    return super.handleAction(keyCode, repeat);
  }
  
  public void paintContent(Graphics g) {
    // On every paint, the origin is forced below a 26 px strip and the width to the full canvas
    // width.
    originY = 26;
    originX = 0;
    contentWidth = ((Displayable) Lightpilot.getCanvas()).getWidth();
    super.paintContent(g);
  }
  
  public void paintExtra(Graphics g) {
    // label-textbox
    g.setColor(Colors.palette[10]);
    // The label sits directly above the field, one button-style line high, with a colon appended.
    WidgetPanel.buttonStyle.drawLabel(g, label + ":", input.originX, originY + input.originY - WidgetPanel.buttonStyle.height);
  }
  
  public boolean canScroll() {
    // Example: a 240 px canvas and screenWidth 20 give width 220 and a 40 px button, so the field
    // is 175 wide at x 10 and the button starts at 190, leaving 10 px on the right. If the field
    // is hidden, only the label area counts toward viewHeight.
    int width = ((Displayable) Lightpilot.getCanvas()).getWidth() - 20;
    int y = 0;
    y += padding + WidgetPanel.buttonStyle.height + 10;
    int buttonWidth = 2 * WidgetPanel.screenWidth;
    if (input.visible) {
      input.setBounds(10, y, width - buttonWidth - 5, WidgetPanel.screenWidth);
      
      nextButton.setBounds(input.originX + input.width + 5, y, buttonWidth, WidgetPanel.screenWidth);
      
      y += WidgetPanel.screenWidth + 10;
    }
    viewHeight = y;
    return true;
  }
}
