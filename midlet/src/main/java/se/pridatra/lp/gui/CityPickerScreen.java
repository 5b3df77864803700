/*
 * Lets the user pick a destination city from a select box and confirm it with a button. The
 * constructor fills the list once: a current-position entry first, then the cities for
 * Settings.language, or an international list when no language block added any. layout positions
 * the header, list and button and records where the free text starts. paint draws the header and
 * the text below the button, and sets contentHeight from the result. Because header is only
 * created in layout, layout has to run before the first paint, as onShow ensures. Confirming
 * builds a RouteItem from the selection and passes it to DestinationScreen and then to view 7.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class CityPickerScreen extends Page
{
	/**
	 * Created anew by each layout call from string 457 at the current width; paint relies on it
	 * being non-null.
	 */
	private TextBlock header;
	private SelectBox cityList;
	private Button actionButton;
	/**
	 * Y at which paint starts the free text, set by layout just below the button row.
	 */
	private int textBottom;
	
	/**
	 * Optional text drawn under the button. Null paints as an empty string, and on each paint it
	 * is passed through NavigationUtils.fillPlaceholders with strings 226 and 227.
	 */
	public String text;
	
	/**
	 * Adds the select box and then the button, and fills the list. The list is filled only here,
	 * so a later change of Settings.language does not change the cities of a screen that already
	 * exists.
	 */
	public CityPickerScreen(MainCanvas display)
	{
		super(display, 4, 22);
		closable = true;
		
		cityList = new SelectBox(this, StringTable.strings[456], false);
		addItem(cityList);
		
		// The 110 given here matches the case in onCode that confirms the selection.
		actionButton = new Button(this, StringTable.strings[226], (short) 110);		
		addItem(actionButton);
		
		this.title = StringTable.strings[455];
		this.setFocus(0);
		
		// Vector order is the order shown in the list. The first entry carries zero coordinates,
		// which onCode never reads, because index 0 uses the live position.
		Vector cities = new Vector();
		
		/* Entry for the current position. */
		cities.addElement(new CityEntry(this, StringTable.strings[50], 0, 0));
		
		
	    // The language tests are separate ifs, but a language string equals at most one code, so
	    // at most one block adds cities. Example: "nl" adds 22 entries, giving 23 with the
	    // current-position entry.
	    if(Settings.language.equals("nl")){
	    	cities.addElement(new CityEntry(this, "Almere", 5237497, 521931));
	    	cities.addElement(new CityEntry(this, "Amsterdam", 5237308, 489426));
			cities.addElement(new CityEntry(this, "Apeldoorn", 5221179, 596757));
			cities.addElement(new CityEntry(this, "Arnhem", 5198327, 591096));
	    	cities.addElement(new CityEntry(this, "Breda", 5159303, 474934));
			cities.addElement(new CityEntry(this, "Den Haag", 5206843, 427632));
	    	cities.addElement(new CityEntry(this, "Eindhoven", 5144192, 548089));
			cities.addElement(new CityEntry(this, "Enschede", 5222178, 688827));
	    	cities.addElement(new CityEntry(this, "Groningen", 5321112, 656335));
			cities.addElement(new CityEntry(this, "Haarlem", 5238852, 463142));
	    	cities.addElement(new CityEntry(this, "Leeuwarden", 5319989, 579710));
			cities.addElement(new CityEntry(this, "Maastricht", 5084952, 570287));	
			cities.addElement(new CityEntry(this, "Nijmegen", 5184217, 585343));	
			cities.addElement(new CityEntry(this, "Rotterdam", 5191293, 448237));			
	    	cities.addElement(new CityEntry(this, "Tilburg", 5155877, 508238));
			cities.addElement(new CityEntry(this, "Utrecht", 5209005, 511165));
			cities.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));			
			cities.addElement(new CityEntry(this, "Kaapstad ", -3392128, 1842649));
			cities.addElement(new CityEntry(this, "Londen", 5150390, -12442));
			cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));			
			cities.addElement(new CityEntry(this, "Parijs", 4885770, 234372));
			cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));			
		}
	    
	    if(Settings.language.equals("fr")){
	    	cities.addElement(new CityEntry(this, "Bordeaux", 4483300, -56700));
	    	cities.addElement(new CityEntry(this, "Lille", 5063300, 306700));
			cities.addElement(new CityEntry(this, "Lyon", 4575000, 485000));
			cities.addElement(new CityEntry(this, "Marseille", 4330000, 540000));
	    	cities.addElement(new CityEntry(this, "Montpellier", 4360000, 388300));
			cities.addElement(new CityEntry(this, "Nantes", 4721700, -155000));			
	    	cities.addElement(new CityEntry(this, "Nice", 4370000, 725000));
			cities.addElement(new CityEntry(this, "Paris", 4886700, 233300));
			cities.addElement(new CityEntry(this, "Strasbourg", 4858300, 775000));	
			cities.addElement(new CityEntry(this, "Toulouse", 4360400, 144400));	
			cities.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));			
			cities.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
			cities.addElement(new CityEntry(this, "Londres", 5150390, -12442));	
			cities.addElement(new CityEntry(this, "Madrid", 4042353, -369301));					
	    	cities.addElement(new CityEntry(this, "Moscou", 5576442, 3761874));
			cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));
			cities.addElement(new CityEntry(this, "Rome", 4188645, 1249766));			
			cities.addElement(new CityEntry(this, "São Paulo", -2354406, -4664509));			
			cities.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
			cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));	
			cities.addElement(new CityEntry(this, "Tokyo", 3568310, 13980901));			
		}
	    
	    if(Settings.language.equals("en")){
		    /* Country variant, fixed at compile time. */
		    if ("en".equals("gbr")) {			    	   			    	   
		    	cities.addElement(new CityEntry(this, "Birmingham", 5246700, -191700));			   
				cities.addElement(new CityEntry(this, "Bristol", 5145000, -258300));
		    	cities.addElement(new CityEntry(this, "Edinburgh", 5595000, -320000));
				cities.addElement(new CityEntry(this, "Glasgow", 5583300, -425000));	    
		    	cities.addElement(new CityEntry(this, "Leeds", 5379400, -155300));
				cities.addElement(new CityEntry(this, "Leicester", 5263300, -113300));
		    	cities.addElement(new CityEntry(this, "Liverpool", 5341700, -300000));
				cities.addElement(new CityEntry(this, "London", 5150800, -12600));
		    	cities.addElement(new CityEntry(this, "Manchester", 5350000, -221700));
				cities.addElement(new CityEntry(this, "Sheffield", 5336700, -150000));
				cities.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));			
				cities.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
				cities.addElement(new CityEntry(this, "Madrid", 4042353, -369301));					
		    	cities.addElement(new CityEntry(this, "Moscow", 5576442, 3761874));
				cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));
				cities.addElement(new CityEntry(this, "Paris", 4885770, 234372));
				cities.addElement(new CityEntry(this, "Rome", 4188645, 1249766));			
				cities.addElement(new CityEntry(this, "Sao Paolo", -2354406, -4664509));			
				cities.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
				cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));			
				cities.addElement(new CityEntry(this, "Tokyo", 3568310, 13980901));			
		    }
		    else if ("en".equals("usa")) {
		    	cities.addElement(new CityEntry(this, "Chicago", 4185000, -8765000));
		    	cities.addElement(new CityEntry(this, "Dallas", 3278300, -9680700));
		    	cities.addElement(new CityEntry(this, "Detroit", 4233100, -8304600));
		    	cities.addElement(new CityEntry(this, "Houston", 2976300, -9536300));
		    	cities.addElement(new CityEntry(this, "Los Angeles", 3405200, -11824400));
		    	cities.addElement(new CityEntry(this, "New York City", 4071400, -7400600));
		    	cities.addElement(new CityEntry(this, "Philadelphia", 3995200, -7516400));
		    	cities.addElement(new CityEntry(this, "Phoenix", 3344800, -11207400));
		    	cities.addElement(new CityEntry(this, "San Antonio", 2942400, -9849400));
		    	cities.addElement(new CityEntry(this, "San Diego", 3271500, -11715700));
		    }else{
		    	/* International cities. */
		    	cities.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));			
		    	cities.addElement(new CityEntry(this, "Hong Kong", 2228400, 11415000));
		    	cities.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
		    	cities.addElement(new CityEntry(this, "Madrid", 4042353, -369301));					
		    	cities.addElement(new CityEntry(this, "Moscow", 5576442, 3761874));
				cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));
				cities.addElement(new CityEntry(this, "Paris", 4885770, 234372));
				cities.addElement(new CityEntry(this, "Rome", 4188645, 1249766));			
				cities.addElement(new CityEntry(this, "Sao Paolo", -2354406, -4664509));			
				cities.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
				cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));			
				cities.addElement(new CityEntry(this, "Tokyo", 3568310, 13980901));
		    }
		}		
		
		if(Settings.language.equals("de")){
		    /* Country variant, fixed at compile time. */
		    if ("en".equals("aut")) {			    	   			    	   		    				    			    	 			    	 
		    	cities.addElement(new CityEntry(this, "Dornbirn", 4741400, 974300));				
				cities.addElement(new CityEntry(this, "Graz", 4706700, 1545000));
		    	cities.addElement(new CityEntry(this, "Innsbruck", 4726700, 1140000));	    
				cities.addElement(new CityEntry(this, "Klagenfurt", 4662500, 1430500));
		    	cities.addElement(new CityEntry(this, "Linz", 4830600, 1428600));
				cities.addElement(new CityEntry(this, "Salzburg", 4780000, 1303300));
				cities.addElement(new CityEntry(this, "Sankt Pölten", 4820000, 1563300));			
				cities.addElement(new CityEntry(this, "Wels", 4816700, 1403300));			    	  									
		    	cities.addElement(new CityEntry(this, "Wien", 4820800, 1637200));									
				cities.addElement(new CityEntry(this, "Villach", 4661000, 1385600));			 			    					
				cities.addElement(new CityEntry(this, "Peking", 3953600, 11623240));		
				cities.addElement(new CityEntry(this, "Berlin", 5251131, 1337763));				
				cities.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
				cities.addElement(new CityEntry(this, "Kapstadt", -3392128, 1842649));
				cities.addElement(new CityEntry(this, "London", 5150390, -12442));
				cities.addElement(new CityEntry(this, "Moskau", 5576442, 3761874));
				cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));    			
				cities.addElement(new CityEntry(this, "Rom", 4188645, 1249766));					
				cities.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
				cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));						
				cities.addElement(new CityEntry(this, "Tokio", 3568310, 13980901));			 
		    }
		    else{		    			    				     
		    	cities.addElement(new CityEntry(this, "Berlin", 5251700, 1340000));
		    	cities.addElement(new CityEntry(this, "Bremen", 5307500, 880800));
		    	cities.addElement(new CityEntry(this, "Dortmund", 5151700, 745000));
		    	cities.addElement(new CityEntry(this, "Düsseldorf", 5122200, 677600));
		    	cities.addElement(new CityEntry(this, "Essen", 5145562, 701283));
		    	cities.addElement(new CityEntry(this, "Frankfurt am Main", 5011700, 868300));
		    	cities.addElement(new CityEntry(this, "Hamburg", 5355000, 1000000));
		    	cities.addElement(new CityEntry(this, "Köln", 5093300, 695000));
		    	cities.addElement(new CityEntry(this, "Munich", 4815000, 1158300));
		    	cities.addElement(new CityEntry(this, "Stuttgart", 4876700, 918300));		    			    		    		    		    		    		    		    		    		    		    		    
		    }
		}
		
		if(Settings.language.equals("it")){
	    	cities.addElement(new CityEntry(this, "Bari", 4111800, 1685100));
	    	cities.addElement(new CityEntry(this, "Bologna", 4449400, 1133900));
			cities.addElement(new CityEntry(this, "Catania", 3750200, 1508700));
			cities.addElement(new CityEntry(this, "Firenze", 4376700, 1125000));
	    	cities.addElement(new CityEntry(this, "Genova", 4441700, 895000));
			cities.addElement(new CityEntry(this, "Milano", 4546100, 918800));			
	    	cities.addElement(new CityEntry(this, "Napoli", 4083300, 1425000));
			cities.addElement(new CityEntry(this, "Palermo", 3811700, 1336700));
			cities.addElement(new CityEntry(this, "Roma", 4190000, 1248300));	
			cities.addElement(new CityEntry(this, "Torino", 4507700, 767500));	
		}	    
	    
	    if(Settings.language.equals("pt")){			    
	    	cities.addElement(new CityEntry(this, "Amadora", 3875935, -923781));
	    	cities.addElement(new CityEntry(this, "Braga", 4155000, -843300));
			cities.addElement(new CityEntry(this, "Coimbra", 4021096, -841590));
			cities.addElement(new CityEntry(this, "Funchal", 3264689, -1690891));
	    	cities.addElement(new CityEntry(this, "Lisboa", 3871700, -913300));
			cities.addElement(new CityEntry(this, "Porto", 4115000, -861700));			
	    	cities.addElement(new CityEntry(this, "Setúbal", 3853300, -890000));
			cities.addElement(new CityEntry(this, "Vila Nova de Gaia", 4112904, -861248));
	    }	    
	    
	    /* International cities, if no language-specific list was added above. */
	    if(cities.size()<2){
	    	// The size test works because entry 0 is always present, so a size of 1 means nothing
	    	// else was added. Example: language "sv" leaves a size of 1, these 12 cities follow,
	    	// and the list ends with 13 entries.
	    	cities.addElement(new CityEntry(this, "Bangkok", 1377870, 10057580));			
	    	cities.addElement(new CityEntry(this, "Hong Kong", 2228400, 11415000));
	    	cities.addElement(new CityEntry(this, "Istanbul", 4100478, 2888031));
	    	cities.addElement(new CityEntry(this, "Madrid", 4042353, -369301));					
	    	cities.addElement(new CityEntry(this, "Moscow", 5576442, 3761874));
			cities.addElement(new CityEntry(this, "New York", 4077409, -7397160));
			cities.addElement(new CityEntry(this, "Paris", 4885770, 234372));
			cities.addElement(new CityEntry(this, "Rome", 4188645, 1249766));			
			cities.addElement(new CityEntry(this, "Sao Paolo", -2354406, -4664509));			
			cities.addElement(new CityEntry(this, "Stockholm", 5933229, 1806168));
			cities.addElement(new CityEntry(this, "Sydney", -3387914, 15120935));			
			cities.addElement(new CityEntry(this, "Tokyo", 3568310, 13980901));
	    }	    
		
	    /* Populate the city list. */
	    cityList.setItems(cities, 0, (short) 1);
	}
	
	/**
	 * On every show the screen is laid out again; entry 0 keeps its "current position" label (the
	 * start's position has no place name).
	 */
	public void onShow()
	{
		this.focusFirst(); /* Reset and then relayout the screen, to take into account a new indication */
		// Rebuilds the header and all positions at the current width, so a width change between
		// showings takes effect here.
		layout();
	}

	/**
	 * Works top-down from y = 34, the same start that paint uses. Example: with width 240 and a
	 * header height of 20, the list sits at (8, 61) with width 224, and the button row starts at
	 * 61 + spacing + 7. A 50-pixel label gives a button max(80, 56) = 80 wide at x 80. textBottom
	 * ends at 61 + 2 × spacing + 15.
	 */
	public void layout()
	{
		int width = this.width;
		int columnWidth = width - 16;
		int y = 26 + 8;
		
		header = new TextBlock(StringTable.strings[457], ListScreen.titleStyle, columnWidth);
		
		y += header.getHeight() + 4; // spacer
		y += 3; // title margin
		
		cityList.setBounds(8, y, columnWidth, ListScreen.spacing);
		y += ListScreen.spacing + 4; // spacer
		y += 3; // title margin
		
		/* Center the button. */
		int w = Math.max(width / 3, ListScreen.titleStyle.measureWidth(actionButton.label) + 6);
		int x = (width - w) / 2;
		actionButton.setBounds(x, y, w, ListScreen.spacing);
		y += ListScreen.spacing + 4;
		
		textBottom = y + 4;
	}
	
	/**
	 * Handles cancel, command 22 and the button's command 110.
	 */
	public void onCode(short command)
	{
		int id = 0;
		CityEntry item;
		GeoPoint coordinate;
		RouteItem poi;
		
		switch(command)
		{
		// Cancel first closes an open overlay and only redraws. With no overlay it leaves the
		// screen through the history stack.
		case 0: /* Cancel */
			if (overlay != null)
			{
				overlay = null;
				updateDisplay(false);
			}
			else
			{
				Lightpilot.popHistory();
			}
			break;
		case 22:
			this.dispatchKey(8, false);
			break;
		case 110:
			// Index 0 is the current-position entry, whose stored coordinates are ignored in
			// favour of Lightpilot.locator.position.
			id = cityList.getSelectedIndex();
			item = (CityEntry)cityList.getValue();
			
			if (id == 0)
				coordinate = Lightpilot.locator.position;
			else
				coordinate = new GeoPoint(item.latitude, item.longitude);
			
			// For index 0, the name is the current-position label, StringTable.strings[50].
			poi = new RouteItem((byte) 8, item.name, null, coordinate);			
			// The RouteItem has type 8, the entry's name and null as its third argument.
			// DestinationScreen receives it with true before view 7 is sent command 110.
			DestinationScreen.showDestination(poi, true);
			
			/* Let the place view (7) act on the selection right away. */
			Lightpilot.getView(7).onCode((short) 110);
			break;
		}
	}
	
	/**
	 * Starts at the same y of 34 as layout and shifts everything up by scrollOffset. contentHeight
	 * ends as textBottom plus the value paintItems returns plus 8, for example 120 + 30 + 8 = 158.
	 * It is assigned before super.paint runs, so the base page sees the new height.
	 */
	public void paint(Graphics graphics)
	{
		int w = width;
		int y = 26 + 8;
		int x = 8;
		
		graphics.setColor(Colors.palette[3]);
		header.paintItems(graphics, x, y - scrollOffset);
		y = textBottom;
		// The text block is rebuilt on every paint, so a new value of text appears on the next
		// repaint. It wraps at width minus 16, matching the 8-pixel margins used in layout.
		TextBlock t = new TextBlock(ListScreen.scrollMetrics, w - 16);
		t.layoutText(NavigationUtils.fillPlaceholders(text == null ? "" : text, StringTable.strings[226], StringTable.strings[227]));
		y += t.paintItems(graphics, x, y - scrollOffset) + 8;
		
		contentHeight = y;
		
		super.paint(graphics);
	}
}
