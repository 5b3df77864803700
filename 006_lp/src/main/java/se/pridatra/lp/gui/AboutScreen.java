/*
 * Shows the RouteMaat version, the communication ID and, when available, the GPS interval text,
 * then waits for a reply after registering with CommService. onEvent replaces the waiting text
 * with the returned string and keeps the whole result array for the results command (45).
 * dispatchEvent reports a failed request and shows the base text alone. Command 80 asks for
 * confirmation of a phone-number change. Key 8 and any other command close the dialog.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;

public class AboutScreen extends DialogScreen {
  private String infoText = null;
  private Object[] resultData = null;

  /**
   * About screen.
   */
  public AboutScreen() {
    super(2, "Info over RouteMaat");

    infoText = "";
    infoText += se.pridatra.lp.util.NavUtils.fillFirstPlaceholder("RouteMaat versie %1", Lightpilot.version);
    infoText += "\n\nID: "+se.pridatra.lp.com.CommService.getId();

    String gpsText = se.pridatra.lp.util.NavUtils.getGpsIntervalText();
    if (gpsText != null) {
      infoText += "\n\n"+gpsText;
    }

    // The "fetching data" suffix stays until onEvent or dispatchEvent rebuilds the message from
    // infoText.
    setMessage(infoText+"\n\nGegevens ophalen...", 0);

    menuItems = new Command2[3];
    menuItems[0] = Command2.create("OK", (short) 0, 1, true, 4);

    rebuild();

    // Registering comes last because both callbacks rebuild the message from infoText and rely on
    // the menu being set up.
    se.pridatra.lp.com.CommService.register(this);
  }

  public boolean handleKeyPress(int keyCode, boolean bothKeys) {
    switch (keyCode) {
      case 8:
        // Command 0 falls through to the default branch, which closes the dialog.
        onCommand((short) 0);
        break;
      default:
        super.handleKeyPress(keyCode, bothKeys);
    }
    return false;
  }

  public void onCommand(short cmd) {
    switch (cmd) {
      case 45:
        // resultData stays null until onEvent has run.
        ResultViewer.show(resultData);
        break;

      case 80:
        Lightpilot.showDialog(new ConfirmDialog("Telefoonnummer wijzigen", "Als het op uw RouteMaat-licentie aangegeven telefoonnummer niet meer correct is, kan RouteMaat een sms versturen om uw nieuwe nummer op uw licentie te registreren.\n\nWilt u het telefoonnummer op uw RouteMaat-licentie wijzigen?", "Ja", "Nee", Lightpilot.getScreen(0), (short) 44, (short) -1, (short) -1, null));
        break;

      default:
        Lightpilot.closeDialog();
        break;
    }
  }

  /**
   * Hands the event on to Lightpilot and clears the status text.
   */
  public void dispatchEvent(int target, int evt, Object data) {
    Lightpilot.handleRequestError(evt, data, this);
    setMessage(infoText+"\n\n", 0);
    rebuild();
    setFullscreen(false);
  }

  public void onEvent(int evt, Object obj) {
    // The reply must be an Object[] whose first element is the text to show.
    resultData = (Object[])obj;
    String result = (String)resultData[0];
    setMessage(infoText+"\n\n"+result, 0);
    rebuild();
    setFullscreen(false);
  }
}
