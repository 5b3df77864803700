package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.TextInputWidget;

/**
 * This class implements the page for allowing position saving.
 */
public class PositionSavePage extends Page
{
	
	// Controls
	private SelectBox intervalField;
	
	private SelectBox pinField;
	
	private TextBlock positionText;
	
	/**
	 * Read at every layout. A null label leaves an empty text block.
	 */
	public String positionLabel = null;
	
	// Interval selection shown when the page was opened
	private int selected = 0;
	
	/**
	 * Inserts the controls and menu items.
	 *
	 * @param manager The MainCanvas to use.
	 */
	public PositionSavePage(MainCanvas manager)
	{
		super(manager, 4, 24);
		
		// Enable smooth scrolling
		scrolling = true;
		
		// Menu commands
		menuItems = new ActionCommand[4];
		menuItems[0] = ActionCommand.create("Selecteren", (short)22, 1);
		menuItems[1] = ActionCommand.create("Opslaan", (short)8, 2);
		
		// Page controls
		intervalField = new SelectBox(this, "Opslaan interval", true);
		addItem(intervalField); // 0
		
		pinField =
		SelectBox.create(this, "PIN code", true, SelectBox.NUMERIC);
		
		// PIN input turns off automatic capitals when the field supports it.
		if (pinField instanceof TextInputWidget)
		{
			((TextInputWidget)pinField).modeSwitchable = false;
		}
		addItem(pinField); // 1
		
		// Set the page title
		title = "Positie opslaan";
		
		// Set focus
		setFocus(0);
	}
	
	/**
	 * Updates the page layout.
	 */
	public void layout()
	{
		int x = 6;
		int	width2 =
		width -
					6 -
					6;
		int	y = 26 + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		
		// Position text
		positionText =
		new TextBlock(
		positionLabel != null ?
		positionLabel :
		"",
		ListScreen.scrollMetrics,
		width - 6
		);
		// The position text pushes the controls down by its wrapped height.
		y += positionText.getHeight() + 3;
		
		// Selector controls
		intervalField.setBounds(
		x,
		y,
		width2,
		ListScreen.spacing
		);
		y +=
		ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		pinField.setBounds(
		x,
		y,
		width2,
		ListScreen.spacing
		);
		y += ListScreen.spacing + 3;
		
		// Total content height
		contentHeight = y;
	}
	
	/**
	 * Processes menu events.
	 *
	 * @param command The command id.
	 */
	public void onCode(short command)
	{
		switch (command)
		{
			case 0: // Back
			{
				if (overlay != null)
				{
					overlay = null;
					updateDisplay(false);
				}
				else if (!isClosable())
				{
					// Unsaved changes need a confirmation; "Ja" sends command 105, which leaves
					// the page.
					if (isModified())
					{
						se.pridatra.lp.Lightpilot.showDialog(
							new ConfirmDialog(
								"Informatie",
								"U heeft uw wijzigingen nog niet opgeslagen.\n\nWilt u deze wijzigingen negeren en doorgaan?",
								"Ja",
								"Nee",
								this,
								(short)105,
								(short)-1,
								(short)-1,
								null
							)
					);
					}
					else
					{
						se.pridatra.lp.Lightpilot.popHistory();
					}
				}
			}
			break;
			
			case 8: // Save
			{
				// Save with an open popup only closes the popup; nothing is stored.
				if (overlay != null)
				{
					overlay = null;
					updateDisplay(false);
				}
				else
				{
					save();
					se.pridatra.lp.Lightpilot.popHistory();
				}
			}
			break;
			
			case 105: // Discard changes
			{
				se.pridatra.lp.Lightpilot.popHistory();
			}
			break;
			
			case 22: // Select
			{
				if ((overlay == null) && (getFocusIndex() == 1))
				{
					if (intervalField.getItemCount() > 1)
					{
						handleKey(5, false);
						break;
					}
				}
				
				handleKey(8, false);
			}
			break;
		}
	}
	
	/**
	 * Updates the controls with the current application settings.
	 */
	public void onShow()
	{
		// Stored intervals are mapped to the nearest choice: below 45 s gives "30 sec", below 120
		// s "1 min.", below 600 s "5 min.", below 3600 s "15 min.", and anything longer, including
		// Long.MAX_VALUE, "not saved". For example, 90000 ms shows "1 min.".
		long interval = Settings.reportIntervalMs;
		Vector  list   = new Vector();
		
		list.addElement("Positie wordt niet opgeslagen");
		list.addElement("30 sec");
		list.addElement("1 min.");
		list.addElement("5 min.");
		list.addElement("15 min.");
		
		selected = 0;
		
		if (interval < 45 * 1000L)
		{
			selected = 1;
		}
		else if (interval < 120 * 1000L)
		{
			selected = 2;
		}
		else if (interval < 600 * 1000L)
		{
			selected = 3;
		}
		else if (interval < 3600 * 1000L)
		{
			selected = 4;
		}
		
		intervalField.setItems(list, selected,(short) 1);
		// Shows "0000" when no PIN is stored.
		pinField.setValue(Settings.reportPin == null ? "0000" : Settings.reportPin);
		layout();
	}
	
	/**
	 * Checks whether position filesave setting has been changed.
	 *
	 * @return <i>true</i> if the settings have been modified.
	 */
	private boolean isModified()
	{
		// Changed when either the interval or the trimmed PIN differs from the state shown when
		// the page was opened.
		return (selected != intervalField.getSelectedIndex()) ||
		!pinField.getText().trim().equals(Settings.reportPin == null ? "0000" : Settings.reportPin);
	}
	
	/**
	 * Saves the settings and fetches data again if the PIN changed.
	 */
	private void save()
	{
		// A changed PIN triggers a refetch only when saving is switched off.
		int pinChanged = 0;
		String pin = pinField.getText().trim();
		
		switch (intervalField.getSelectedIndex())
		{
			case 0: // Disabled
			{
				// Long.MAX_VALUE marks disabled saving; onShow maps it back to index 0.
				Settings.reportIntervalMs = Long.MAX_VALUE;
				if (!pin.equals(Settings.reportPin))
				{
					pinChanged = 1;
				}
			}
			break;
			
			case 1: // 30s
			{
				Settings.reportIntervalMs = 30 * 1000L;
			}
			break;
			
			case 2: // 60s
			{
				Settings.reportIntervalMs = 60 * 1000L;
			}
			break;
			
			case 3: // 5m
			{
				Settings.reportIntervalMs = 5 * 60 * 1000L;
			}
			break;
			
			case 4: // 15m
			{
				Settings.reportIntervalMs = 15 * 60 * 1000L;
			}
			break;
		}
		
		// The PIN is stored only after the comparison above, so the old value is still available
		// for the check.
		Settings.reportPin = pin;
		
		
		se.pridatra.lp.Lightpilot.saveSettings();

		// Fetch data again when the PIN changed
		if (pinChanged != 0)
		{
			se.pridatra.lp.Lightpilot.showRequest(
				"Gegevens ophalen",
				ServerRequest.createReportPositionRequest((Vector)null, (Listener)this)
			);
		}
	}
	
	/**
	 * Paints position id.
	 *
	 * @param g The graphics context.
	 */
	public void paint(Graphics g)
	{
		// Draw the position label
		g.setColor(Skin.palette[3]);
		// The label is drawn just below the title and scrolls with the content.
		positionText.paintItems(g, 3, 23 + 6 - scrollOffset);
		
		// Paint the rest of the controls
		super.paint(g);
	}

	/**
	 * Handles the reply of the data request.
	 *
	 * @param tid Transaction to process.
	 * @param data Transfer data.
	 */
	public void onData(int tid, Object data)
	{
		// The reply content is not used; it only ends the pending request.
		se.pridatra.lp.Lightpilot.clearDialog();
	}
}
