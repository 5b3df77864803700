/*
 * Runs a setup and registration page as a state machine driven by onCode, with server requests
 * reporting back through onEvent and onData. showSetupWizard reuses view 18, starts a dot
 * animation with cmdResume and schedules code 57 to create a connection check. Each failure event
 * 1000 or 1002 makes toggleTransport try the next transport and alternate-port pair, and onData
 * event 20 writes the working pair back to Settings. In key entry (step 3) a 20-character licence
 * code is sent by code 15 through ServerRequest.register, and onData event 12 chains the returned
 * messages into dialogs. The mode set by the static entry points (0 wizard, 1 or 2 licence
 * message, 3 connection test) and the step field choose branches throughout.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.Scrollbar;

public class SetupForm extends Page implements se.pridatra.lp.widget.ActionHandler {
   
   /**
    * Scrollable area holding title2 and message as laid out by paintMessage.
    */
   private Scrollbar messageBox = null;
   
   /**
    * Holds the key as typed or grouped with spaces; code 15 strips it again before checking its
    * length.
    */
   public String licenseCode = "";
   
   private static final short cmdDoConnTest = 101;
   
   public String title2 = null;
   public String message = null;
   
   public int mode = 0;
   
   /**
    * 1 while the connection check runs, which keeps the dot animation going. 2 after a successful
    * check, 3 during key entry (where handleKey opens text input) and 4 after a failed check.
    */
   private int step = 1;
   
   /**
    * The transport pair being tried. Each entry point copies it from Settings, and onData event 20
    * saves it back when it differs.
    */
   private boolean useAltTransport = false;
   private int transport = 0;

   private static final short cmdAutodetectRef = 701;
   private static final short cmdResultOK      = 79;
   private static final short cmdSendRegSMS    = 44;
   private static final short cmdTrial         = 58;
   private static final short cmdTrial2        = 59;
   private static final short cmdFillKey       = 61;
   private static final short cmdResultNO      = 62;
   private static final short cmdResume        = 99;
      
   /**
    * The trial is offered only when this is above 0 and ServerRequest.checkSession() reports no
    * session.
    */
   public  static int trialDays = 0;
   
   private SelectBox countryField      = null;
   private SelectBox providerField     = null;
   
   private boolean nested = false;
   
   public static void showSetupWizard(boolean root, boolean cls) {
      // The page is a single shared view, so every field the wizard relies on is reset here before
      // navigating.
      SetupForm sf = (SetupForm) Lightpilot.getView(18);
      sf.mode = 0;
      sf.step = 1;
      sf.useAltTransport = Settings.useAltPort;
      sf.transport = Settings.transport;            
      sf.title2 = "Welkom bij RouteMaat";
      sf.message = "Om RouteMaat correct te gebruiken moeten de internetinstellingen geconfigureerd zijn.\n\n" + 
                   "Controleren van de internetinstellingen....";
      // A page that is not closable turns command 0 into code 37 for view 0 instead of popping
      // history.
      sf.closable = root;
      
      sf.menuItems = new ActionCommand[3];
      if(!root)
         sf.menuItems[1] = MainMenu.createExitItem();
      
      sf.countryField.visible = false;      
      sf.providerField.visible = false;
      sf.layout();
      sf.focusFirst();
      Lightpilot.navigateTo(18, cls);
      
      // Code 57 fires after 1500 ms, while cmdResume starts the dot animation at once.
      Lightpilot.controller.schedule(1500, (short) 57, sf);
      sf.onCode(cmdResume);
   }
   
   /**
    * The screen is not closable and offers only accept (code 47) or exit; next follows it in the
    * chain.
    */
   public static DialogScreen createAcceptScreen(String text, DialogScreen next) {
      MessageDialog acceptScreen = new MessageDialog("Welkom", text, "Accepteren", (short) 47, next);
      acceptScreen.menuItems = new ActionCommand[2];
      acceptScreen.menuItems[0] = ActionCommand.create("Accepteren", (short) 47, 1, true, 4);
      acceptScreen.menuItems[1] = MainMenu.createExitItem();
      acceptScreen.closable = false;
      return acceptScreen;
   }
   
   public static void showLicenseMessage(String licCode, String msg) {
      SetupForm sf = (SetupForm) Lightpilot.getView(18);
      // mode is 2 without a message and 1 with one; code 15 then registers licCode at once.
      sf.mode = msg == null ? 2 : 1;
      sf.licenseCode = licCode;
      sf.title2 = null;
      sf.message = msg;      
      sf.useAltTransport = Settings.useAltPort;
      sf.transport = Settings.transport;            
      sf.onCode((short) 15);
   }

   public static void showConnectionTest() {
      SetupForm sf = (SetupForm) Lightpilot.getView(18);
      sf.mode = 3;
      sf.title = "Test com.";
      sf.useAltTransport = Settings.useAltPort;
      sf.transport = Settings.transport;            
      sf.onCode(cmdDoConnTest);      
   }
   
   public SetupForm(MainCanvas owner) {
      super(owner, 5, 18);
      
      // The two select boxes start hidden and are made visible only by code 78.
      messageBox = new Scrollbar(this);
      addItem(messageBox);
      
      countryField = new SelectBox(this, "Land", true);
      countryField.visible = false; 
      addItem(countryField);
      
      providerField = new SelectBox(this, "Aanbieder", true);
      providerField.visible = false; 
      addItem(providerField);
      
      nested = false;
   }

   private void addActionCommand(String lbl, short cmd, String removeLbl, short removeCmd) {      
   }

   /**
    * Visible select boxes are stacked upward from the bottom, provider lowest, and the message box
    * takes the rest from y 27. With both visible, offs grows by 2*(spacing+3+lineHeight) and the
    * country box sits above the provider box.
    */
   public void layout() {
      int offs = 0;
      if(!Lightpilot.highResolution) {
      }
      if (providerField.visible) {
         offs += ListScreen.spacing + 3;
         providerField.setBounds(6, height - offs, width - 12, ListScreen.spacing);
         offs += ListScreen.titleStyle.lineHeight;
      }
      
      if (countryField.visible) {
         offs += ListScreen.spacing + 3;
         countryField.setBounds(6, height - offs, width - 12, ListScreen.spacing);
         offs += ListScreen.titleStyle.lineHeight;
      }

      // Without a message, the message box keeps its old bounds and content.
      if(this.message != null) {
         messageBox.setBounds(0, 27, width, height - 26 - offs - 2);
         paintMessage(true);
      }
   }

   private void paintMessage(boolean append) {
      // Text wraps at the page width less a 6 px margin and the list stripe width.
      TextBlock block = new TextBlock(ListScreen.scrollMetrics, width - 6 - ListScreen.stripeWidth);
      if(title2 != null) {
         block.layout(title2, ListScreen.titleStyle);
         block.addSpacing(ListScreen.scrollMetrics.lineHeight);
      }
      block.layout(message, ListScreen.scrollMetrics);
      messageBox.setContent(block, append);
   }
   
   /**
    * The cmd argument is not read, so any text input result becomes the licence code. A
    * 20-character result is regrouped as four blocks of five joined by single spaces, 23
    * characters, before code 15 registers it.
    */
   public void onCommand(short cmd, String line) {
      licenseCode = NavUtils.removeSpacesAndDashes(line);
      if(licenseCode.length() == 20) {
         // Group the code in blocks of five characters
         StringBuffer sb = new StringBuffer(25);
         sb.append(licenseCode.substring(0,  5));
         sb.append(' ');
         sb.append(licenseCode.substring(5,  10));
         sb.append(' ');
         sb.append(licenseCode.substring(10, 15));
         sb.append(' ');
         sb.append(licenseCode.substring(15, 20));
         licenseCode = sb.toString();
      }      
      onCode((short) 15);
   }

   public boolean handleKey(int key, boolean repeat) {
      String textKey = NavUtils.emptyIfDigit(key);
      // In step 3, key 8 or any key for which emptyIfDigit returns non-null opens the input,
      // prefilled with the current code plus that text. Outside step 3, key 8 runs the first menu
      // item's code and keys 1 and 6 go to the superclass.
      if(step == 3 && (key == 8 || textKey != null)) {
         String ival = this.licenseCode == null ? "" : this.licenseCode;
         String sval = textKey  == null ? "" : textKey;
         Lightpilot.showTextInput(this, cmdFillKey, title, SelectBox.MODE_COMPACT, 24, "Bevestigen", null, ival + sval);
      } 
      else if(key == 1 || key == 6) {
         return super.handleKey(key, repeat);
      } else if(key == 8 && menuItems != null && menuItems[0] != null) {
         this.onCode(menuItems[0].actionCode);
      }
      return false;
   }   
   
   public void onCode(short cmd) {
      switch(cmd) {
        // Code 47 matches the accept button of createAcceptScreen; here it sets showLabels and
        // saves the settings.
        case 47:
           Settings.showLabels = true;
           Lightpilot.saveSettings();
           return;
           
        case 0:
           if(closable) {
              Lightpilot.popHistory();
           } else {
              // Routed through case 37, which hands the code to view 0.
              onCode((short) 37);
           }
           return;           
           
        case 22:
           dispatchKey(8, false);
           return;
           
        case 37:
           Lightpilot.getView(0).onCode(cmd);
           return;
           
        case cmdSendRegSMS: 
           // Relies on case 78 having filled both select boxes. The SMS text is "setup " plus the
           // country code and provider, each followed by '%', sent to 5550.
           String code = ((Country) countryField.getValue()).code;
           String text = (String) providerField.getValue();
                      
           if(!NavUtils.sendSms("setup " + code + '%' + text + '%', "5550", 0)) {
              Lightpilot.showMessage("Informatie", "Failed to send SMS", Lightpilot.currentDialog);
           }
           
           // The boxes are hidden and the waiting text is shown whether or not the SMS was sent.
           countryField.visible = false;
           providerField.visible = false;
           
           this.title2 = null;
           this.message = "SMS have been sent to the server... blablabla....";
           
           if(nested) {
              addActionCommand(null, (short) 0, "OK", cmdResultNO);
           } else {
              menuItems = new ActionCommand[1];
              menuItems[0] = ActionCommand.create("OK", cmdResultNO, 2);
              midlet.refreshCommands();
           }
           
           layout();
           focusFirst();
           updateDisplay(false);
           return;
        case cmdTrial:
           String title = NavUtils.fillFirstPlaceholder("%1-daagse test", Integer.toString(trialDays));
           String text2 = NavUtils.fillFirstPlaceholder("Wilt u RouteMaat gratis %1 dagen proberen?", Integer.toString(trialDays));
           // Only "Ja" leads anywhere, sending cmdTrial2 to this page; the two -1 codes make "Nee"
           // just close the dialog.
           Lightpilot.showDialog(new ConfirmDialog(title, text2, "Ja", "Nee", this, cmdTrial2, (short) -1, (short) -1, null));
           return;
           
        case cmdTrial2: 
           // Also reached from onData event 20 once a connection check succeeds outside connection
           // test mode.
           Settings.mapType = 1;
           Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createCustomerAccountRequest(this));
           return;
           
        case cmdFillKey:
           Lightpilot.showTextInput(this, cmdFillKey, "Sleutel aangeven", SelectBox.MODE_COMPACT, 24, "Bevestigen", null, licenseCode);
           return;
           
        case 15:
           String normalized = NavUtils.removeSpacesAndDashes(licenseCode);
           // Only a code of exactly 20 characters after stripping is sent. A null request from
           // register and a wrong length give the same message, and exceptions are only logged.
           if(normalized.length() == 20) {
              try {
                 ServerRequest commService = ServerRequest.register(normalized, this, false);
                 if(commService != null)
                    Lightpilot.showRequest("Gegevens ophalen", commService);
                 else
                    Lightpilot.showMessage("Registratie", "U hebt een onjuiste licentiecode opgegeven.\n\n" + 
                                                "Controleer of u de code correct hebt opgegeven met hoofd- en kleine letters.", null);
              } catch (Exception e) {
                 Lightpilot.logError("loader", e);
              }
           } else {
              Lightpilot.showMessage("Registratie", "U hebt een onjuiste licentiecode opgegeven.\n\n" + 
                                          "Controleer of u de code correct hebt opgegeven met hoofd- en kleine letters.", null);
           }
           return; 
           
        case cmdResultNO:
           Lightpilot.getView(0).onCode(cmd);
           return;
           
        case cmdResume:
           // Animates the trailing dots while the connection is being checked
           if(step == 1) { 
              // With the wizard text ending in four dots, the first tick leaves one dot, then two,
              // three and none. That cycle of four repeats every 500 ms and stops once step leaves
              // 1.
              if(message.endsWith("...")) {
                 message = message.substring(0, message.length() - 3);
              } else {
                 message += '.';
              }
              paintMessage(false);
              updateDisplay(false);
              Lightpilot.controller.schedule(500, cmdResume, this);
           }           
           return;
           
        case 57:
        case cmdDoConnTest:           
           Lightpilot.log("Test " + (transport == 1 ? "sock" : "http") + (useAltTransport ? " alt" : ""));
           ServerRequest cs = ServerRequest.createComCheckRequest(this, transport, useAltTransport);
           // Code 57 from the wizard only creates the check request; cmdDoConnTest also shows it
           // through showRequest.
           if(cmd == cmdDoConnTest) {
              Lightpilot.showRequest("Gegevens ophalen", cs);
           }
           return;
           
        case 701: {
           Country country = (Country) countryField.getValue();
           Vector opsv = new Vector();
           // Provider choices come from the selected country's aliases, or the single entry "No
           // operators" when it has none.
           String[] uar = country.aliases;
           if(uar != null) {
              for (int k = 0; k < uar.length; ++k) {
                 opsv.addElement(uar[k]);
              }
           } else {
              opsv.addElement("No operators");
           }
           providerField.setItems(opsv, 0, (short) 702);
           updateDisplay(false);
        } return;
        case 78: {
           
           countryField.visible = true;
           providerField.visible = true;

           Vector ctv = Country.getWithAliases();
           int defaultIx = 0;
           // Preselects the country with code "nld", or index 0 when none matches. Selecting a
           // country sends cmdAutodetectRef.
           for(int i = 0; i < ctv.size(); i++) {
              if("nld".equals(((Country) ctv.elementAt(i)).code)) {
                 defaultIx = i;
                 break;                 
              }
           }
           countryField.setItemsSearchable(ctv, defaultIx, cmdAutodetectRef, true);
           
           this.title2 = null;
           this.message = 
              NavUtils.fillFirstPlaceholder("Kies land en telefoonmaatschappij en selecteer \'%1\'.", "Instellingen opvragen");
           
           if(nested) {
              addActionCommand(null, (short) 0, "Instellingen opvragen", cmdSendRegSMS);
           } else {
              menuItems = new ActionCommand[1];
              menuItems[0] = ActionCommand.create("Instellingen opvragen", cmdSendRegSMS, 2);
              midlet.refreshCommands();
           }
           layout();
           focusFirst();
           // Calls case 701 directly so the provider list matches the preselected country.
           onCode(cmdAutodetectRef);
           
        } return;
           
        case cmdResultOK:
           step = 3;
           // Slot 0 holds key entry, slot 1 the trial and slot 2 the exit item when the page is
           // not closable.
           menuItems = new ActionCommand[4];
           if(!nested) {
              menuItems[0] = ActionCommand.create("Sleutel aangeven", cmdFillKey, 1, true, 4);
           }
           title2 = "Welkom bij RouteMaat";
           message = 
              NavUtils.fillFirstPlaceholder("Geef uw licentiecode op en selecteer \'%1\'.", "Bevestigen");

           if(!ServerRequest.checkSession() && trialDays > 0) { 
              String trialStr = NavUtils.fillFirstPlaceholder("%1-daagse test", Integer.toString(trialDays));

              if(nested) {                 
                 addActionCommand(trialStr, cmdTrial, "Sleutel aangeven", cmdFillKey);
              } else {
                 menuItems[1] = ActionCommand.create(trialStr, cmdTrial, 2);
              }

              message += "\n\n" + 
                 NavUtils.fillTwoPlaceholders("U kunt RouteMaat ook %1 dagen gratis proberen als u \'%2\' selecteert.",
                    Integer.toString(trialDays), trialStr);                      
           } else {
              addActionCommand(null, (short) 0, "Sleutel aangeven", cmdFillKey);                      
           }
         
           if(!closable) {
              menuItems[2] = MainMenu.createExitItem();
           }

           
           focusFirst();
           // A pending licence key is prefilled with its dashes turned into spaces; without one
           // the code starts empty.
           licenseCode = Lightpilot.pendingLicenseKey != null ? Lightpilot.pendingLicenseKey.replace('-', ' ') : "";
           midlet.refreshCommands();
           layout();
           updateDisplay(false);

           return;           
      }
   }
   
   public void onEvent(int evt, int ix, Object arg) {
      if(evt == 20 && 
         (ix == 1000 || ix == 1002)) {
         
         // Code 57 rebuilds the check request with the new pair.
         if(toggleTransport()) {
            onCode((short) 57);
            return;
         }
         
         // In connection test mode, once every pair has been tried, the event falls through to the
         // generic error dialog below.
         if(mode != 3) {
            step = 4;
      
            this.title2 = null;
            this.message = NavUtils.getErrorMessage(1001);
            this.message = 
            "Uw internetinstellingen zijn niet correct voor RouteMaat.\n\n" + 
            "Sluit de installatie af en SMS \"ja\" naar 5551 om " +
            "gratis de juiste instellingen te ontvangen.\n\n" + 
            "Hiervoor zijn enkele handelingen nodig.\n\n" + 
            "Open daarna RouteMaat opnieuw om de installatie af te ronden.";

            menuItems = new ActionCommand[3];
            if(nested) {
               addActionCommand(null, (short) 0, "Probeer het opnieuw", cmdDoConnTest);
            } else {
               menuItems[0] = ActionCommand.create("Probeer het opnieuw", cmdDoConnTest, 2);
            }
                    
            if(!closable) {
               menuItems[1] = MainMenu.createExitItem();
            }
            
            layout();
            focusFirst();
            midlet.refreshCommands();
            Lightpilot.clearDialog();
            return;
         }
      }
      
      // ix 70 carries its message text in arg, and 1003 only clears the dialog. Any other ix is
      // shown as NavUtils.getErrorMessage(ix).
      if(ix == 70) {
          Lightpilot.showDialog(new MessageDialog(title, (String) arg, null));
          return;
      }
      if(ix == 1003) {
          Lightpilot.clearDialog();
      } else {
          Lightpilot.showDialog(new MessageDialog(title, NavUtils.getErrorMessage(ix), null));
      }
   }
   
   // Tries the next transport/alternative combination; returns false when all have been tried
   private boolean toggleTransport() {
      // Starting from Settings transport 0 without the alternate port, the pairs tried are 0/off,
      // then 1/off, 0/on and 1/on. The next call matches no case, restores the Settings pair and
      // returns false.
      boolean toggled = true;
      if(Settings.transport == transport && 
         Settings.useAltPort == useAltTransport) {
         transport = (transport == 0) ? 1 : 0;
         
      } else if(Settings.transport != transport && 
                Settings.useAltPort == useAltTransport) {
         transport = Settings.transport;
         useAltTransport = !useAltTransport;
         
      } else if(Settings.transport == transport &&
                Settings.useAltPort != useAltTransport) {
         transport = (transport == 0) ? 1 : 0;
      } else {
         toggled = false;
      }
      if(!toggled) {
         transport = Settings.transport;
         useAltTransport = Settings.useAltPort;
      }
      return toggled;
   }
   
   public void onData(int evt, Object data) {
      switch(evt) {
         case 20:             
            step = 2;
            if(useAltTransport != Settings.useAltPort || transport != Settings.transport) {
               Settings.useAltPort = useAltTransport;
               Settings.transport = transport;
               Lightpilot.saveSettings();
            }
            if(mode == 3) {
               Lightpilot.showMessage("Test com.", "Data communicatie functioneert.", null);
               return;
            }
            
            onCode(cmdTrial2);
            return;
            
         case 21:          
            // Here data is a licence code string, registered straight away; an IOException is only
            // logged.
            String licCode = (String) data;
            try { 
               Lightpilot.showRequest("Gegevens ophalen", ServerRequest.register(licCode, this, false));               
            } catch (IOException e1) {
               Lightpilot.logError("Failed to register test account", e1);
               return;
            }
            return;
            
         case 12: 
            // Read at indices 1 and 3 to 7. smsnr is only tested for null; the others are two
            // header and message pairs plus an acceptance text.
            Object[] msgs = (Object[]) data;
            String  smsnr = (String)  msgs[1];
            String  hdr1  = (String)  msgs[3];   
            String  msg1  = (String)  msgs[4];
            String  hdr2  = (String)  msgs[5];
            String  msg2  = (String)  msgs[6];
            String  crMsg = (String)  msgs[7];
            Lightpilot.forwardKey(0, 1);
            // The acceptance screen is offered only in wizard mode.
            if(mode != 0) {
               crMsg = null;
            }
            // Dialogs are built back to front, each taking the previous one as its successor. They
            // appear in the order: licence message (mode 1), acceptance, activation, msg1, msg2.
            DialogScreen s2show = null;
            if(msg2 != null) {
               s2show = new MessageDialog(hdr2, msg2, null);
            } 
            if(msg1 != null) {
               s2show = new MessageDialog(hdr1, msg1, s2show);
            } 
            if(smsnr != null) {
               String activationMsg = NavUtils.fillFirstPlaceholder("Er wordt nu een SMS verstuurd naar 5550 om uw licentie voor RouteMaat te activeren.", "5550");
               activationMsg += "\n\n" + "Deze SMS is gratis.";
               // Its owner is view 0, so "OK" sends cmdSendRegSMS there rather than to this page.
               s2show = new ConfirmDialog("Licentie activeren",
                                          activationMsg,
                                          "OK",
                                          "Annuleren",
                                          Lightpilot.getView(0), 
                                          cmdSendRegSMS, (short) -1, (short) -1, s2show);               
               Lightpilot.licenseRequests = 1;
            }
            if(crMsg != null) {
               s2show = se.pridatra.lp.gui.SetupForm.createAcceptScreen(crMsg, s2show);
            }
            // Wizard mode leaves this page by popping history before the dialog chain is shown.
            if(mode == 0) {
               Lightpilot.popHistory();
               
            } else if(mode == 1) {
               s2show = new MessageDialog("Informatie", message, s2show);
            }
            if(s2show != null) {
               Lightpilot.showDialog(s2show);
            } else {
               Lightpilot.clearDialog();
            }
            // Without an activation SMS, a message request is created instead.
            if(smsnr == null) {
               ServerRequest.createMessageRequest();
            }
            
            Lightpilot.getView(12).onCode((short) 72);            
            return;
      }
   }

}
