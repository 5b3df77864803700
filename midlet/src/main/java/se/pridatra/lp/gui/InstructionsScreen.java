/*
 * Builds a scrollable list of text driving instructions from a Route and keeps it in step with the
 * navigator. loadRoute turns the first turn, each later turn, each announced road-name change and
 * the destination into Entry objects, then stacks them top to bottom; layout must have run first,
 * since each Entry wraps its text to clipWidth. paint compares the navigator's current link with
 * the last highlighted one and, on a change, syncWithNavigation moves the highlight and scroll
 * position. Up and down keys step the selection through scrollToEntry, while other arrows and fire
 * return to the guidance screen with its map shown or hidden.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.route.RoadLink;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.Tokenizer;
import se.pridatra.lp.util.NavigationUtils;

public class InstructionsScreen extends BaseScreen {
	private Vector entries = null;

	private int lastKey = 0;
	
	/**
	 * Y of the list viewport; the constructor sets it to 16, below the title header.
	 */
	private int topY = 1;
	private int viewHeight = 0;
	private int clipWidth = 0;
	/**
	 * Pixels of content scrolled above the viewport, kept between 0 and totalHeight minus
	 * viewHeight by scrollToEntry.
	 */
	private int scrollOffset = 0; 
	private int selectedIndex = 0;
	private int totalHeight = 0;
	/**
	 * Route link index of the highlighted entry, or -1; paint compares it with the navigator's
	 * position to decide when to resync.
	 */
	private int highlightedId = -1;
	
 	/**
 	 * One block of the list; its height is computed up front in the constructor and must match the
 	 * y steps taken in paint, or entry tops and scrolling drift from what is drawn.
 	 */
 	static class Entry {
 		public String prefix = null;
 		public TextBlock textBlock = null;
 		public String subText = null;
 		public int index = -1;
 		public Turn instruction = null;
 		public RouteLabel routeLabel = null;
 		public int height = 0;
 		public int top = 0;
 		
 		private final InstructionsScreen owner;
 		
 		
 		/**
 		 * index is the route link the entry belongs to; paint compares it with highlightedId to
 		 * mark the current entry.
 		 */
 		public Entry (InstructionsScreen owner, String prefix, String text, String subText, Turn i, String[] segment, int index) {
 			this.owner = owner;
 			this.prefix = prefix;
 			textBlock = new TextBlock(text, ListScreen.selectedStyle, owner.clipWidth-3);
 			this.subText = subText; 
 			this.index = index;
 			instruction = i;
 			
 			height = 3 + textBlock.getHeight();
 			// The icon row is at least 20 pixels tall, taller only when the line height plus 2
 			// exceeds that.
 			if (instruction != null) height += 2 + Math.max(20, ListScreen.scrollMetrics.lineHeight + 2);
 			else if (prefix != null) height += 4 + ListScreen.scrollMetrics.lineHeight;
 			
 			if (segment != null) { 
 				routeLabel = new RouteLabel();
 				routeLabel.setRoute(segment, owner.clipWidth-3, owner.width/2);
 				height += routeLabel.totalHeight + 3 + 2;
 			}
 			
 			if (subText != null) height += 3 + ListScreen.selectedStyle.lineHeight;
 			height++;
 		}
 		
 		public void paint(Graphics g, int y, boolean isCurrent, boolean drawLine) {
 			// The current entry is drawn in colour 63 and the others in colour 3; the colour is
 			// set again after the route label so the text keeps the entry colour.
 			g.setColor(Skin.colors[isCurrent ? 63 : 3]);
 			y += 3;
 			
 			if (instruction != null) {
 				instruction.paint(g, 3, y + 9, true);
 				if (prefix != null)
 					ListScreen.scrollMetrics.drawText(g, prefix, 38, y + 2);
 				y += 2 + Math.max(20, ListScreen.scrollMetrics.lineHeight + 2);
 			}
 			else if (prefix != null) {
 				ListScreen.scrollMetrics.drawText(g, prefix, 38, y + 2);
 				y += 4 + ListScreen.scrollMetrics.lineHeight;
 			}
 			
 			if (routeLabel != null) {
 				
 				routeLabel.paint(g, y - 1) ;
 				y += routeLabel.totalHeight + 3 + 2;
 				g.setColor(Skin.colors[isCurrent ? 63 : 3]);
 			}
 			
 			y += textBlock.paintItems(g, 3, y);
 			
 			if (subText != null) {
 				y += 3;
 				ListScreen.selectedStyle.drawText(g, subText, 3, y);
 				y += ListScreen.selectedStyle.lineHeight;
 			}
 			
 			if (drawLine) {
 				g.setColor(Skin.colors[3]);
 				g.drawLine(3, y, owner.clipWidth-3, y);
 			}
 		}
 	};



	public InstructionsScreen(MainCanvas owningCanvas) { 
		super(owningCanvas, 1, 7);
		title = "Textinstruktioner";
		topY = 16;
		active = false;
	}
	
	public void layout() { 
		viewHeight = height - topY - 1;
		clipWidth = width - 4;
	}
	
	public void onCode(short command) {
		switch(command) { 
		case 0:
			Lightpilot.goBack();
			break;
		}
	}
	
	/**
	 * The first entry's wording depends on the type of turn 0: type 28 uses its description alone,
	 * 40 and 48 state the compass direction and road, and any other type uses the capitalised
	 * description plus the road names.
	 */
	public void loadRoute(Route route) { 
 		entries = new Vector();
 		
 		Turn turnPoint = route.getTurn(0);
 		Turn turn = turnPoint;
 		
		if (turn.getType() == 28) {
			entries.addElement(new Entry(this, null, turn.getDescription(), null, turn, null, 0));
		}
		else if (turn.getType() == 40 || turn.getType() == 48) {
			StringBuffer sb = new StringBuffer();
			String roadName = route.getTurn(0).name;
			// Falls back to a generic word for the road when the turn has no name.
			if (roadName == null || roadName.equals("")) roadName = "vägen";
			sb.append(NavigationUtils.fillPlaceholders("Kör %1 på %2", NavigationUtils.getCompassDirection(route.getTurnDirection(0)), roadName));
			sb.append(".");

			String subText = null;
			// The distance to the next turn is added only when the route has more than two turns.
			if (route.getTurnCount() > 2) { 
				int distance = route.getTurn(1).cumulativeDistance - turnPoint.cumulativeDistance;
				subText = NavigationUtils.fillFirstArg("Kör %1", NavigationUtils.formatDistance(distance)) + ".";
			}

			entries.addElement(new Entry(this, null, sb.toString(), subText, null, null, 0));
		}
		else {
	 		StringBuffer sb = new StringBuffer();
	 		String description = turn.getDescription();
	 		sb.append(description.substring(0, 1).toUpperCase());
	 		sb.append(description.substring(1));
	 		String name = route.getTurn(0).name;
	 		if (name != null && !name.equals("")) {
	 			sb.append(" ");
	 			sb.append("in på");
	 			sb.append(" ");
	 			sb.append(name);
	
	 			String exit = route.getTurn(0).roadRef; 
	 			if (exit != null && !exit.equals("") && !exit.equals(name)) {
	 				sb.append(" ");
	 				sb.append("in på");
	 				sb.append(" ");
	 				sb.append(exit);
	 			}
	 		}
	 		sb.append(".");
	
	 		String subText = null;
	 		if (route.getTurnCount() > 2) { 
	 			int distance = route.getTurn(1).cumulativeDistance - turnPoint.cumulativeDistance;
	 			subText = NavigationUtils.fillFirstArg("Kör %1", NavigationUtils.formatDistance(distance)) + ".";
	 		}
	 		
	 		entries.addElement(new Entry(this, null, sb.toString(), subText, turn, null, 0));
		}

		Vector prevLabels = new Vector();
 		
 		// The first and last links are skipped here because they get their own entries before and
 		// after the loop.
 		for (int i = 1; i < route.getLinkCount() - 1; i++) {
 			RoadLink namedPoint = route.getLink(i);
 			
 			if (namedPoint instanceof Turn) {
 				turnPoint = (Turn)namedPoint;
 				turn = turnPoint;
 				
 		 		StringBuffer sb = new StringBuffer();
 		 		
 		 		// Type 44 turns get no text beyond the full stop.
 		 		if (turn.getType() != 44) {
 		 			String description = turn.getDescription();
 		 			sb.append(description.substring(0, 1).toUpperCase());
 		 			sb.append(description.substring(1));
 		 			String name = turnPoint.name;
 		 			if (name != null && !name.equals("")) {
 		 				sb.append(" ");
 		 				sb.append("in på");
 		 				sb.append(" ");
 		 				sb.append(name);
 		
 		 				String exit = turnPoint.roadRef; 
 		 				if (exit != null && !exit.equals("") && !exit.equals(name)) {
 		 					sb.append(" ");
 		 					sb.append("in på");
 		 					sb.append(" ");
 		 					sb.append(exit);
 		 				}
 		 			}
 		 		}
 		 		sb.append(".");

 				String prefix = NavigationUtils.formatDistance(turnPoint.cumulativeDistance) + ":";
 				// Distance to the next turn: the turn index of link i+1 is looked up and the
 				// cumulative distances are subtracted.
 				int distance = route.getTurn(route.getLinkTurnIndex(i + 1)).cumulativeDistance - turnPoint.cumulativeDistance;
 				String subText = NavigationUtils.fillFirstArg("Kör %1", NavigationUtils.formatDistance(distance)) + ".";
 		 		entries.addElement(new Entry(this, prefix, sb.toString(), subText, turn, turnPoint.signs, i));
 		 		
 		 		// Remembers this turn's road names, split on '/', so following links on the same
 		 		// road are not announced again.
 		 		prevLabels = new Vector();
 		 		Tokenizer st = new Tokenizer(turnPoint.name, '/');
 		 		while (st.hasMoreTokens()) prevLabels.addElement(st.nextToken().trim());
 			}
 			else if (namedPoint.name != null && !namedPoint.name.equals("") && !namedPoint.name.toLowerCase().equals("ramp")) {
 				// Announce a road name change only when no part of the name was in the previous one
 				Tokenizer st = new Tokenizer(namedPoint.name, '/');
 				Vector newLabels = new Vector();
 				boolean allNew = true;
 				while (st.hasMoreTokens()) {
 					String label = st.nextToken().trim();
 					// Any shared part suppresses the entry: after "A/B", a link named "B/C" is
 					// skipped, while "C" is announced and becomes the new reference.
 					allNew = allNew && !prevLabels.contains(label); 
 					newLabels.addElement(label);
 				}
 				
 				if (allNew) {
 	 				prevLabels = newLabels;
 					String prefix = NavigationUtils.formatDistance(namedPoint.cumulativeDistance) + ":";
 					String subText = NavigationUtils.fillFirstArg("Vägnamn ändras till %1.", namedPoint.name);
 					entries.addElement(new Entry(this, prefix, subText, null, null, null, i));
 				}
 			}
 		}
 		
 		String prefix = NavigationUtils.formatDistance(route.getLastTurn().cumulativeDistance) + ":";
 		entries.addElement(new Entry(this, prefix, "Du har nått din destination.", null, route.getLastTurn(), null, route.getLinkCount() - 1));
 		
 		// Tops are running sums of the heights, e.g. heights 40, 30 and 50 give tops 0, 40 and 70
 		// and a totalHeight of 120.
 		totalHeight = 0;
 		for (int i = 0; i < entries.size(); i++) { 
 			Entry entry = (Entry)entries.elementAt(i);
 			entry.top = totalHeight;
 			totalHeight += entry.height;
 		}
 		
 		// Makes the next paint resync whenever the navigator is in state 3 or 5.
 		highlightedId = -1;
	}
	
	private boolean scrollToEntry(int index) { 
		int oldScrollOffset = scrollOffset;	
		// Reselecting the current index leaves the offset unchanged.
		if (selectedIndex != index) {
			selectedIndex = index; 
			Entry entry = (Entry)entries.elementAt(index);
			// Clamped so the view never scrolls past the end: with totalHeight 300 and viewHeight
			// 200, an entry at top 250 gives offset 100; content shorter than the view always
			// gives 0.
			scrollOffset = Math.max(0, Math.min(totalHeight - viewHeight, entry.top));
		}
		// Reports whether the visible content moved, which the UP key relies on.
		return scrollOffset != oldScrollOffset;
	}
	
	private void syncWithNavigation() {
		RouteNavigator navState = Lightpilot.navigator;
		
		int navState2 = navState.getState();
		
		// State 5 highlights the last link and scrolls to the destination entry; state 3
		// highlights the link of the navigator's current turn and scrolls to the entry carrying
		// that link index, if there is one.
		if (navState2 == 5) { 
			highlightedId = navState.getRoute().getLinkCount() - 1;
			scrollToEntry(entries.size() - 1);
			return;
		}
		else if (navState2 == 3) {
			int selectedIndex = navState.getCurrentIndex();
	    
			Route route = navState.getRoute(); 
			highlightedId = route.indexOfTurnLink(selectedIndex);
	    	
			for (int i = 0; i < entries.size(); i++) {
				Entry entry = (Entry)entries.elementAt(i);
				if (entry.index == highlightedId) {
					scrollToEntry(i);
					return;
				}
			}
		}
	}
	
	public void paint(Graphics g) {
		g.setColor(Skin.colors[2]);
		g.fillRect(0, 15, width, height - 15);

		RouteNavigator navState = Lightpilot.navigator;
		
		int highlightedId = -1;
		if (navState.getState() == 3) {
			int selectedIndex = navState.getCurrentIndex();
			highlightedId = navState.getRoute().indexOfTurnLink(selectedIndex); 
		}
		else if (navState.getState() == 5) { 
			highlightedId = navState.getRoute().getLinkCount() - 1;
		}

		// Resyncs only when the navigator's link differs from the stored one, so manual scrolling
		// is not undone on every repaint.
		if (highlightedId != this.highlightedId) syncWithNavigation();
		
	    // Thumb length and position scale with the visible share, e.g. viewHeight 200 and
	    // totalHeight 800 give a 50-pixel thumb, and an offset of 300 puts it 75 pixels below
	    // topY.
	    int sbHeight = viewHeight * viewHeight / totalHeight;
	    int scrollTop = topY + viewHeight * scrollOffset / totalHeight;
	    g.setColor(Skin.colors[41]);
	    g.drawLine(width - 2, scrollTop, width - 2, scrollTop + sbHeight);	
	    g.drawLine(width - 3, scrollTop, width - 3, scrollTop + sbHeight);	

	    g.setClip(0, topY, clipWidth, viewHeight);
	    
		int y = topY - scrollOffset;
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			Entry entry = (Entry)entries.elementAt(i);
			int h = entry.height;
			// Entries ending above the top are skipped, the loop stops once y passes the bottom of
			// the view, and the last entry gets no separator line.
			if (y + h > 0) {
				entry.paint(g, y, entry.index == this.highlightedId, i != count - 1);
			}
			
			y += h; 
			if (y > viewHeight + topY) break;
		}
	    
	    
		// Widens the clip again so later drawing is not limited to the list area.
		g.setClip(0, 0, 1000, 1000);
	}
	
	public boolean handleKey(int keyType, boolean clearInput) {
		GuidanceScreen mapScreen = (GuidanceScreen)Lightpilot.getScreen(6);
		switch (keyType) {
		case Canvas.UP:
			// Keeps stepping up while the offset stays the same, so one press moves past entries
			// already in view; it stops at the first entry.
			while (selectedIndex > 0) { 
				if (scrollToEntry(selectedIndex - 1)) break;
			}
			updateDisplay(false);
			return true;
		case Canvas.DOWN: 
			// Down moves exactly one entry, unless the last entry is already selected.
			if (selectedIndex < entries.size() - 1) scrollToEntry(selectedIndex + 1);
			updateDisplay(false);
			return true;
		case Canvas.RIGHT:
		// These keys leave the screen, showing the guidance map for right or fire and hiding it
		// for left, and fall through to report the key as not consumed.
		case Canvas.FIRE:
			mapScreen.setMapVisible(true);
			Lightpilot.goBack();
			break;
		case Canvas.LEFT:
			mapScreen.setMapVisible(false);
			Lightpilot.goBack();
			break;
		}
		return false;
	}
}
