/*
 * Shows the app name, version and user number, and requests subscription info as soon as it is
 * built; the reply replaces the "Tietoja haetaan..." line. onData keeps the response so command 45
 * can pass it to ActivationForm.open. onEvent dispatches an event result and leaves only the base
 * text. Key 8 and any other command clear the dialog.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;

public class AboutServiceForm extends DialogScreen
{
  private ServerRequest loader = null;
  private String    infoText = null;
  private Object [] responseData = null;

  public AboutServiceForm()
  {
    super(2,    NavigationUtils.fillFirstArg("Tietoa palvelusta", "Karttaopas"));
    infoText = "";    
    infoText += NavigationUtils.fillPlaceholders("%1 %2 versio", "Karttaopas", Lightpilot.appVersion);
    infoText += ", id " + ServerRequest.getUserNumber() + ".";
    addMessage(infoText + "\n\n" + "Tietoja haetaan" + "...", 0);
    menuItems = new ActionCommand[2];
    menuItems[1] = ActionCommand.create("Jatka tilausta", (short)45, 1);
    loader = ServerRequest.createSubscriptionInfoRequest(this);
  }

  public boolean handleKey(int keyCode, boolean shift)
  {
    switch (keyCode) {
      case 8: onCode((short)0); break;
      default: super.handleKey(keyCode, shift); break;
    }
    return false;
  }
  
  public void onCode(short command)
  {
    if (command == 45) {
      // If no reply has arrived, responseData is still null and ActivationForm.open requests the
      // info itself.
      ActivationForm.open(responseData);
    } else {
      Lightpilot.clearDialog();
    }
  }

  public void onEvent(int command, int type, Object data)
  {
    Lightpilot.dispatchCommand(type, data, this);
    loader = null;
    addMessage(infoText + "\n\n", 0);
    updateDisplay(false);
  }

  public void onData(int id, Object data)
  {
    responseData = (Object[])data;
    // Element 0 of the reply is the text shown under the version line.
    addMessage(infoText + "\n\n" + (String)responseData[0], 0);
    updateDisplay(false);
  }
}
