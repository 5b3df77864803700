/*
 * Lets the user type a longitude and a latitude as free text and sends them as a coordinate
 * request. The resulting GeoPoint arrives in onData and is opened on the destination screen as a
 * map position. layout stacks the two fields under a header, places the search button low on the
 * page and enables scrolling when the content outgrows the visible area. Search (18) and clear
 * (19) arrive both from the soft-key commands and from the button, and command 0 closes an open
 * editor overlay or leaves the page.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class CoordinateSearch extends Page
{
  private SelectBox longitudeField = null;
  private SelectBox latitudeField = null;
  private Button searchButton;
  
  public CoordinateSearch(MainCanvas host)
  {
    super(host, 7, 34);
    scrolling = true;
    
    String lngStr = "Longitud";
    String latStr = "Latitud";
    String lngTxt = lngStr + " / X";
    String latTxt = latStr + " / Y";
    
    longitudeField = SelectBox.create(this, lngTxt, true, SelectBox.MODE_COMPACT);
    longitudeField.hint = "T.ex. E 11 57.740";
    addItem(longitudeField);

    latitudeField = SelectBox.create(this, latTxt, true, SelectBox.MODE_COMPACT);
    latitudeField.hint = "T.ex. N 57 42.223";
    addItem(latitudeField);
    
    searchButton = new Button(this, "Sök", (short) 18);
    addItem(searchButton);
    title = "Sök position";
    
    setFocus(0);
  }
  
  public Vector getCommands()
  {
    Vector  commands  = new Vector();
    
    commands.addElement(ActionCommand.create("Sök",   (short) 18, 1));
    commands.addElement(ActionCommand.create("Rensa", (short) 19, 2));
    return commands;
  }

  public void layout()
  {
    int width = this.width;
    int wx, wy = 0, w = width;

    // Leaves room for the page header before the first field.
    wy += 26 + ListScreen.scrollMetrics.lineHeight + 10;
    w = w - 20;
    wx = 10;
    
    longitudeField.setBounds(wx, wy, w, ListScreen.spacing);
    wy += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 5 + 3;
    
    latitudeField.setBounds(wx, wy, w, ListScreen.spacing);
    wy += ListScreen.spacing + ListScreen.selectedStyle.lineHeight + 5;
    
    // Center buttons horizontally
    w = Math.max(ListScreen.scrollMetrics.measureWidth(searchButton.label) + 6, width / 3);
    wx = (width - w) / 2;
    
    // Position the button, below the center
    wy = Math.max(height - MainCanvas.getCornerHeight() - (ListScreen.lineHeight + 50), wy);
    
    // The button was just placed at the lower of two positions, so it never overlaps the fields.
    // For example, with height 300, corner height 20 and line height 20 it sits at 210, unless the
    // fields end lower.
    scrolling = (wy + ListScreen.lineHeight + 5) > height;
    // contentHeight is reset to -1 and gets a value, the button's bottom plus 10, only when that
    // bottom overflows the visible height less the corner area.
    contentHeight = -1;
    searchButton.setBounds(wx, wy, w, ListScreen.lineHeight);
    int y = searchButton.posY + searchButton.height;
    y += 10;

    if (y > height - MainCanvas.getCornerHeight())
    {
      scrolling = true;
      contentHeight = y;
    }
  }

  public void onCode(short command)
  {
    switch (command)
    {
      case 0:
        // Check if there is a widget with a modal value editor opened
        if (overlay != null)
        {
          overlay = null;
          updateDisplay(false);
        }
        // Otherwise treat as user aborting the operation
        else 
        {
          // In full-screen mode, leaving the page by command 0 is skipped.
          if (!Lightpilot.isFullScreen()) Lightpilot.popHistory();
        }
        break;
      case 18:
        // Search using current input
        String lng = longitudeField.getText().trim();
        String lat = latitudeField.getText().trim();

        // Only empty input is rejected here. The trimmed strings go to createCoordRequest exactly
        // as typed.
        if (lng.length() == 0 || lat.length() == 0)
        {          
          // Ask the user to enter some search criteria
          Lightpilot.showMessage("Information", "Positionen är inte angiven på ett känt format.", null);
          break;
        }
        
        Lightpilot.showRequest("Söker efter position", ServerRequest.createCoordRequest(lng, lat, this));        
        break;
      case 19:
        // Clear search field and results
        longitudeField.setValue("");
        latitudeField.setValue("");
        updateDisplay(false);
        break;
      default:
        break;
    }
  }

  public void onData(int type, Object data)
  {
    // Launch geoposition
    GeoPoint position = (GeoPoint)data;
    // The type is ignored and data is cast to a GeoPoint, then wrapped as a route item of kind 3
    // named Kartposition.
    RouteItem dest = new RouteItem((byte) 3, "Kartposition", null, position);
    
    DestinationScreen.showDestination(dest, true);
  }

  public void paint(Graphics g)
  {
    // The base scrolls to the focused item when focus moves (ListScreen.setFocus).
    super.paint(g);
  }
  
  public void focusLongitude()
  {
    // Index 0 is the longitude field, the first item added.
    setFocus(0);
  }
}
