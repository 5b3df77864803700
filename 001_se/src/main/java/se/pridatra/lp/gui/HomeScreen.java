/*
 * Builds the home menu of large and small choice rows and serves as the central command handler
 * for it. Each row, dialog and timer sends a short command id back into handleCommand, which opens
 * other screens, sends the registration SMS, opens URLs or runs the exit sequence. onShow drains
 * the queued server messages into a chain of dialogs, and onIdle calls it before setting the soft
 * keys. Two timer commands reschedule themselves while the screen exists, and handleAction watches
 * digit keys for a hidden sequence. Commands and keys not handled here fall through to the base
 * screen.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.IncomingMessage;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.CellLayout;
import se.pridatra.lp.widget.ChoiceRow;

public class HomeScreen extends BaseScreen implements ActionHandler {
  private CellLayout layout = new CellLayout(true);
  
  /**
   * Read once in the constructor; with its initial value the subscription row is always added.
   */
  private boolean showSubscription = true;
  
  private String cheatCode = "1234";
  /**
   * Position reached in cheatCode by handleAction; it is reset to 0 on any mismatch or after the
   * full sequence.
   */
  private int cheatIndex = 0;
  
  public HomeScreen(GameView main) {
    super(main, 10, 0);
    visible = false;
    
    scrollable = true;
    pendingScroll = 2;
    setWrapAround(true);
    // The last argument groups the rows: 0 for the four large icon rows, 1 for the small grey
    // ones. The short is the command id each row sends to handleCommand; 18, 50 and 108 are not
    // handled here and reach the base class.
    layout.addItem(new ChoiceRow(this, "find_151x151", "find_133x133", TextTable.texts[165], null, (short) 18, 0));
    layout.addItem(new ChoiceRow(this, "favourites_151x151", "favourites_133x133", TextTable.texts[145], null, (short) 50, 0));
    layout.addItem(new ChoiceRow(this, "map_151x151", "map_133x133", TextTable.texts[146], null, (short) 3, 0));
    layout.addItem(new ChoiceRow(this, "services_151x151", "services_133x133", TextTable.texts[234], null, (short) 108, 0));

    layout.addItem(new ChoiceRow(this, "settingsGrey_75x75", "settingsGrey_75x75", TextTable.texts[190], null, (short) 31, 1));
    
    if (showSubscription) {
      layout.addItem(new ChoiceRow(this, "mySubscriptionGrey_75x75", "mySubscriptionGrey_75x75", TextTable.texts[241], null, (short) 45, 1));
    }
    layout.addItem(new ChoiceRow(this, "aboutGrey_75x75", "aboutGrey_75x75", TextTable.texts[195], null, (short) 36, 1));
    layout.addAllTo(this);
    
    // Starts the 5-second command 60 cycle. Case 60 reschedules itself, so the cycle is only
    // started here.
    if (Lightpilot.scheduler != null) {
      Lightpilot.controller.schedule(5000L, (short) 60, this);
    }
  }
  
  public boolean layoutItems() {
    contentSize = layout.layoutItems(this, 0);
    return true;
  }
  
  public void onIdle(int timeLeft) {
    onShow();
    // Draining messages first means a pending message screen is already showing before the soft
    // keys are set. The right key with command 66 appears only when there are menu items.
    boolean hasItems = collectMenuItems().size() > 0;
    if (hasItems) {
      setMessage(TextTable.texts[30], (short) 0, TextTable.texts[163], (short) 66);
    }
    else {
      setCaption(TextTable.texts[30]);
    }
  }
  
  public void onShow() {
    Vector messages = ServerRequest.messages;
    int count = messages.size();
    if (count > 0) {
      // each message screen is chained to the previous one
      TitledPanel displayable = null;
      // Builds from oldest to newest, passing the previous screen into each new one, so the screen
      // shown is the one for the last message. Example: a type 2 message followed by a type 7 one
      // gives dialog A holding null, then MessageScreen B holding A, and B is shown.
      for (int i = 0; i < count; i++) {
        IncomingMessage msg = (IncomingMessage) messages.elementAt(i);
        byte type = msg.type;
        // Type 4 needs pair or alternate. With neither, no screen is made and the chain keeps its
        // previous head, which can leave setScreen receiving null if no other message produced a
        // screen.
        if (type == 4) {
          if (msg.pair != null) {
            MessageDialog confirm = new MessageDialog(msg.title, msg.text, msg.pair[1], TextTable.texts[167], this, (short) 25, (short) 7, (short) 7, displayable);
            confirm.payload = msg.pair[0];
            displayable = confirm;
          }
          else if (msg.alternate != null) {
            // Uses command 24, the id onCommand answers by dialling the string it is given.
            MessageDialog confirm = new MessageDialog(msg.title, msg.text, msg.alternate[1], TextTable.texts[167], this, (short) 24, (short) 7, (short) 7, displayable);
            confirm.payload = msg.alternate[0];
            displayable = confirm;
          }
        } else if (type == 5) {
          displayable = new MessageDialog(msg.title, msg.text, TextTable.texts[198], TextTable.texts[167], 
              this, (short) 45, (short) 7, (short) 7, displayable);
        } else if (type == 2) {
          displayable = new MessageDialog(msg.title, msg.text, TextTable.texts[196], TextTable.texts[167], 
              this, (short) 42, (short) 7, (short) 7, displayable);
        } else {
          displayable = new MessageScreen(msg.title, msg.text, displayable); 
        }
      }
      Lightpilot.setScreen(displayable);
      // Deletes only the count read above, so messages queued while the loop ran stay for the next
      // call.
      ServerRequest.deleteMessages(count);
    }
  }
  
  public void paintContent(Graphics g) {
    super.paintContent(g);
    // Drawn in red only when a default URL is set, sitting one title-line height above the bottom
    // margin.
    if (Lightpilot.defaultUrl != null) {
      g.setColor(0xff0000);
      WidgetPanel.titleStyle.drawText(g, Lightpilot.defaultUrl, 
          (getContentEnd() - topMargin) / 2, 
          viewHeight - bottomMargin - WidgetPanel.titleStyle.height );
    }
  }
  
  public void handleCommand(short command, Object param) {
    switch (command) {
    case 0:
    case 37:
      TitledPanel form = Lightpilot.currentDisplayable;
      // Skips the exit dialog when the current form already carries that title text, so repeated
      // presses don't stack copies.
      if (form == null || form.text == null || !form.text.equals(TextTable.texts[30])) {
        String s = TextTable.texts[348];
        // The migration notice takes precedence over the conversion notice; at most one prefix is
        // added.
        if (Settings.migrationPending) {
          s = TextTable.texts[425] + "\n\n" + s;
        } else if (Settings.conversionTime > 0L) {
          s = TextTable.texts[426] + "\n\n" + s;
        }
        // Confirming sends command 62, which starts the exit sequence.
        Lightpilot.setScreen(new MessageDialog(TextTable.texts[30], s,
            TextTable.texts[159], TextTable.texts[160], this, (short) 62, (short) -1, (short) -1, form));
      }
      break;
    case 3:
      NavigationScreen screen = (NavigationScreen) Lightpilot.getScreen(3);
      screen.updateView();
      break;  
    case 22:
      handleKey(8, false);
      break;
    case 31:
      SettingsScreen2.requestSettingsPage(cacheMode);
      break;
    case 36:
      Lightpilot.showAbout();
      break;
    case 42:
      DrawUtil.openUrl(Settings.accountUrl);
      break;
    case 44: {
      try {
        // Record 258 holds two UTF strings in order, client info then phone. With no record, the
        // text READERROR is sent with an empty phone.
        byte[] data = Lightpilot.loadRecord(258);
        String clientInfo = "READERROR";
        String clientPhone = "";
        if (data != null) {
          ByteArrayInputStream bais = new ByteArrayInputStream(data);
          DataInputStream dis = new DataInputStream(bais);
          clientInfo = dis.readUTF();
          clientPhone = dis.readUTF();
        }
        
        String smsText = clientInfo + clientPhone;
        smsText = "reg " + smsText;
        // The final text is the prefix, then the word reg and a space, then info and phone joined
        // with no separator.
        String smsMessage = "wse:" + smsText;
        boolean success = DrawUtil.sendSms(smsMessage, "+15555550100", 0);
        if (!success) {
          Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[115], Lightpilot.currentDisplayable);
        } else {
          // The send time is stored only on success, before the activation check screen opens.
          Lightpilot.lastSmsTime = System.currentTimeMillis();
          ServerCheckScreen.show("activation");
        }
      } catch (Throwable t) {
        // Any failure, including a malformed record, is only logged; no message is shown.
        Lightpilot.logError("Could not send SMS", t);
      }
      break;
    }
    case 45:
      SubscriptionScreen.open((String) null);
      break;
    case 46:
      RegisterScreen.showInstallFrame(true, true);
      return;
    case 60:
    {
      if (Lightpilot.locator != null) {
        Lightpilot.locator.update();
      }
      // Reschedules itself every 5 seconds whether or not a locator exists.
      Lightpilot.controller.schedule(5000L, (short) 60, this);
      break;
    }
    case 62: {
      try {
        Lightpilot z = Lightpilot.instance;
        // Failures while showing the splash are swallowed, so the exit at command 172 is still
        // scheduled 200 ms later.
        z.splash = new SplashCanvas();
        DrawUtil.equalsNullSafe(z.splash, "Wisepilot");
        z.display.setCurrent(z.splash);
        ((Canvas) z.splash).repaint();
      } catch (Throwable e) { }
      Lightpilot.controller.schedule(200L, (short) 172, this);
      break;
    }
    case 65:
      DrawUtil.openHelpPage();
      break;
    case 74:
      Lightpilot.instance.display.setCurrent(Lightpilot.mainView.canvas);
      Lightpilot.instance.display.flashBacklight(1000);
      Lightpilot.inBackground = false;
      break;
    case 76:
      // Falls through to case 77, so the upgrade code is cleared and settings saved after the
      // progress screen opens. Command 77 alone just discards the code.
      ProgressScreen2.show(Settings.upgradeCode, Settings.upgradeTarget, false);
    case 77:
      Settings.upgradeCode = null;
      Lightpilot.saveSettings();
      break;
    case 85:
      DrawUtil.openUrl(Lightpilot.defaultName);
      break;
    case 100: {
      ServerRequest rq = ServerRequest.createActivationFallbackRequest(this);
      Lightpilot.showFormDefault(TextTable.texts[270], rq);
      break;
    }
    case 116:
      // Only reschedules itself every 60 seconds; nothing else is done for this command.
      Lightpilot.controller.schedule(60000L, (short) 116, this);
      break;
    case 172: {
      Lightpilot z = Lightpilot.instance;
      // Last step of the exit sequence started by command 62.
      z.destroyApp(true);
      ((MIDlet) z).notifyDestroyed();
      break;
    }
    case 902: {
      try {
        Message message;
        // receive blocks until a message arrives on the connection, and the result is only logged.
        message = Lightpilot.smsConnection.receive();
        if (message instanceof TextMessage) {
          TextMessage txt = (TextMessage) message;
          String payloadText = txt.getPayloadText();
          Lightpilot.logError("SMS from " + txt.getAddress() + ":" + payloadText, (Throwable) null);
        } else {
          Lightpilot.logError("Weird message: " + message.toString(), (Throwable) null);
        }
      } catch (Exception e) {
        Lightpilot.logError("SMS", e);
      }
      // The alerts and the transfer request run even when reading the message failed.
      Lightpilot.audio.dispatch((byte) 50, (byte) 0);
      Lightpilot.instance.display.vibrate(1000);
      Lightpilot.instance.display.flashBacklight(3000);
      ServerRequest rq = ServerRequest.createTransferDestGetRequest(Lightpilot.getScreen(6));
      Lightpilot.showFormDefault(TextTable.texts[270], rq);
      break;
    }
    case 1102:
      Lightpilot.showDiagnostics();
      break;
    default:
      super.handleCommand(command, param);
      break;
    }
  }

  public void onEvent(ServerRequest request, int command, Object param) {
    // Command 27 carries an optional error text: it is shown in a message box if present,
    // otherwise the current form is closed.
    if (command == 27) {
      String msg = (String) param;
      if (msg != null) {
        Lightpilot.showMessage(TextTable.texts[5], msg, null);
      }
      else {
        Lightpilot.closeCurrentForm();
      }
    }
    else if (command == 29) {
      Lightpilot.setScreen(RegisterScreen.createDialog((String) param, (TitledPanel) null));
    }
  }
  
  public void onEventWithCode(ServerRequest request, int event, int code, Object obj) {
    // Code 60 is left to the base class. Any other code on event 29 shows a hidden error screen
    // whose button issues 62, the exit sequence.
    if (event == 29 && code != 60) {
      String msg = DrawUtil.getMessageText(code);
      MessageScreen screen = new MessageScreen(TextTable.texts[5], msg,
          TextTable.texts[161], (short) 62, null, null);
      screen.visible = false;
      Lightpilot.setScreen(screen);
    }
    else {
      super.onEventWithCode(request, event, code, obj);
    }
  }
  
  public boolean handleAction(int keyCode, boolean repeat) {
    // track progress through the hidden key sequence
    if (keyCode == cheatCode.charAt(cheatIndex)) {
      cheatIndex++;
      if (cheatIndex == cheatCode.length()) {
        cheatIndex = 0;
        // On completion, command 57 goes to screen 30 and the key is not passed on.
        Lightpilot.getScreen(30).handleCommand((short) 57, null);
        return false;
      }
    }
    else {
      cheatIndex = 0;
    }
    
    switch (keyCode) {
    // Key 2 is consumed here, so it never reaches the base handler.
    case 2:
      return true;
    default:
      return super.handleAction(keyCode, repeat);
    }
  }
  
  public void onCommand(short command, final String param) {
    // Only command 24 is handled. The number is kept in a field and dialled on a new thread after
    // a 300 ms pause; an interrupted sleep is ignored.
    if (command == 24) {
      new Thread() {
        private final String phoneNumber;
        { phoneNumber = param; }
        public void run() {
          try {
            Thread.sleep(300L);
          } catch (Exception e) { }
          DrawUtil.dial(phoneNumber);
        }
      }.start();
    }
  }
}
