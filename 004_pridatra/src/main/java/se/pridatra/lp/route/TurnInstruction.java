/*
 * Interprets one turn code for drawing, spoken text and classification. The low two bits hold the
 * side, with 1 read as left and 2 as right, and the rest holds the kind. Roundabout instructions
 * also carry an exit number, and fork instructions carry an index and a count, which the image,
 * side and text lookups all read.
 */
package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.Utils;

public final class TurnInstruction {
	private int code = Integer.MIN_VALUE;
	private int exit = -1;
	private int index = -1;
	private int count = -1;
	
	public TurnInstruction(int type) {
		code = type;
	}
	
	public TurnInstruction(int type, int exit) {
		this.code = type;
		this.exit = exit; 
	}

	public TurnInstruction(int type, int index, int count) {
		this.code = type;
		this.index = index;
		this.count = count; 
	}
	
	public int getExit() { return exit; }
		
	// the low two bits of the code hold the side, the rest the kind
	public int getKind() { return (code & 0xfc); }

	public boolean isDirectional() {
		int type = code & 0xfc;		
		return (type != 12 && type != 56);
	}

	public boolean isNotFerry(){
		return (code & 0xfc)!=60;
	}

	public int getIndex() { return index; }
	public int getCount() { return count; }
		
	public int getSide() { return (code & 3); }
	
	/**
	 * For forks the side comes from position instead: with count 3, index 0 is left and indices 1
	 * and 2 are not.
	 */
	public boolean isLeft() {
		if((code & 0xfc)==36)
			return index < (count/2);
		return ((code & 3) == 1);
	}
	
	public boolean isKeepHighway(){
		int k = (code & 0xfc);
		return (k==20||k==24);  
	}

	/**
	 * Nothing is drawn when no image matches. Location 0 uses the plain image and any other
	 * location the s_ variant, and left turns are loaded with a skin colour. For roundabouts the
	 * exit number is written over the image, and only locations 0 and 1 choose a text style.
	 */
	public void draw(Graphics g, int px, int py, int location){
		String img = getImageName();
		if(img==null) return;
		img = "/pic/" + (location==0?"":"s_") + img + ".png";
		Image image = isLeft()?Utils.loadImage(img, Skin.colors[location==0?96:2]) : Utils.loadImage(img);		
		g.drawImage(image, px, py, Graphics.VCENTER | Graphics.LEFT);
		if((code&0xfc)==32){
			TextStyle t = null;
			// compensate coordinates
			switch(location){
				case 0: t = WidgetScreen.mapScreen; py-=(t.lineHeight/2+1); px+=(image.getWidth()/2); break;
				case 1: t = WidgetScreen.routeScreen; py-=(t.lineHeight/2+1); px+=15; break;
			}
			g.setColor(Skin.colors[3]);
			t.drawTextCentered(g, Integer.toString(exit), px, py);
		}
	}

	/**
	 * Fork images exist only for counts 3 and 4; other counts, kind 52 and unlisted kinds give
	 * null.
	 */
	private String getImageName(){
		switch((code & 0xfc)){
			case 4: return "pictTurnRight"; 
			case 8: return "pictBearRight"; 
			case 12: return "pictMergeRight"; 
			case 16: return "pictKeepRight"; 
			case 20: return "pictKeepRightHwy";
			case 24: return "pictKeepRightHwy";
			case 28: return "pictUTurn";
			case 32: return "pictTC";
			case 40: return "pictContinue";
			case 44: return "pictDestination";
			case 56: return "pictFerry";
			case 60: return "pictFerry";
			case 36:
				if(count==3){
					if(index==1) return "pictFork3_2";
					else if(index==0||index==2) return "pictFork3_1";
				}else if(count==4){
					if(index==0||index==3) return "pictFork4_1";
					else if(index==1||index==2) return "pictFork4_2";
				}
		}
		return null;
	}

	public String getDescription(){
		String s = null;

		int k = (code & 0xfc);
		boolean right = (code & 3) == 2;

		switch(k){
			case 4: s=right?"sväng höger":"sväng vänster"; break;
			case 8: s=right?"håll till höger":"håll till vänster"; break;
			case 12: s="Kör"; break;
			case 16: s=right?"håll till höger":"håll till vänster"; break;
			case 20: s=right?"Kör av motorvägen till höger":"Kör av motorvägen till vänster"; break;
			case 24: s=right?"Kör av motorvägen till höger":"Kör av motorvägen till vänster"; break;
			case 28: s="Gör en u-sväng"; break;
			case 32: s=Utils.format("i rondellen ta %1 utfarten", Utils.ordinal(exit)); break;
			case 36:
				// The middle choice counts from the left unless the side is right. With count 3
				// and side right the bound is 3/2 = 1, so index 2 becomes first from the right;
				// with side left the bound is 4/2 = 2, so index 1 becomes second from the left.
				boolean left = (index+1)<=((right?count:count+1)/2);
				s=Utils.format("ta %1 vägen från "+(left?"vänster":"höger"), Utils.ordinal(left?index+1:count-index));							
				break;
			case 40: s="Fortsätt"; break;
			case 44: s="Destination"; break;
			case 52: s=""; break;
			case 56: s="Kör på färjan"; break;
			case 60: s="Kör av färjan"; break;
			default: s = "Unknown turn instruction";
		}
		return s;
	}
	
	/**
	 * Equal only when the code, exit, index and count all match.
	 */
	public boolean equals(Object o) {
		if (o instanceof TurnInstruction) {
			TurnInstruction ti = (TurnInstruction)o;
			return ti != null && code == ti.code && 
				exit == ti.getExit() && index == ti.getIndex() && count == ti.getCount();
		}
		return false;
	}
	
	/**
	 * Places the image's top-left corner 14 pixels left of and 28 pixels above the point.
	 */
	public static void drawSmallFlag(Graphics g, ScreenPoint sp) {
		Image image = Utils.loadImage("/pic/smallFlag.png");
		g.drawImage(image, sp.x - 14, sp.y - 28, 0);
	}
}
