package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;

public class AboutServiceForm extends PopupDialog
{
  private se.pridatra.lp.com.InfoClient loader = null;
  private String    infoText = null;
  private Object [] responseData = null;

  /**
   * Version and client id show at once; the service text arrives later through onData or onResult,
   * and both rebuild the message from infoText.
   */
  public AboutServiceForm()
  {
    super(2,    se.pridatra.lp.util.Formatter.format("Tietoa palvelusta", "Karttaopas"));
    infoText = "";    
    infoText += se.pridatra.lp.util.Formatter.format("%1 %2 versio", "Karttaopas", Lightpilot.version);
    infoText += ", id " + se.pridatra.lp.com.InfoClient.getClientId() + ".";
    setMessage(infoText + "\n\n" + "Tietoja haetaan" + "...", 0);
    commands = new Command2[2];
    commands[1] = Command2.create("Jatka tilausta", (short)45, 1);
    // The request is started last, so infoText and the command are ready before any callback uses
    // them.
    loader = se.pridatra.lp.com.InfoClient.requestInfo(this);
  }

  public boolean handleKey(int keyCode, boolean shift)
  {
    switch (keyCode) {
      case 8: onCommand((short)0); break;
      default: super.handleKey(keyCode, shift); break;
    }
    return false;
  }
  
  public void onCommand(short command)
  {
    if (command == 45) {
      // The kept response is passed on, so ActivationForm reuses it; while it is still null, a new
      // request is made.
      ActivationForm.open(responseData);
    } else {
      Lightpilot.goBack();
    }
  }

  public void onResult(int command, int type, Object data)
  {
    Lightpilot.handleError(type, data, this);
    loader = null;
    setMessage(infoText + "\n\n", 0);
    refresh(false);
  }

  public void onData(int id, Object data)
  {
    // The whole array is kept for command 45; only element 0 is shown here.
    responseData = (Object[])data;
    setMessage(infoText + "\n\n" + (String)responseData[0], 0);
    refresh(false);
  }
}
