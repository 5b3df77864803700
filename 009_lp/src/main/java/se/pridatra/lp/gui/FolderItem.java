/*
 * A favourites list entry for a folder that draws an icon chosen by its type and gives a title and
 * a count subtitle. The count constructor makes the unnamed folders, type 3 being the recent
 * searches; the name constructor makes type 4 for the received name and type 0 for any other area.
 * equals against a String compares the folder name.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.Item;

class FolderItem implements Item {
    private final FavouritesScreen owner;
	public int type = 0;
    public String name = null;
    public int count = 0;
    
    FolderItem(FavouritesScreen screen, int type, int count) {
    	this.owner = screen;
        this.type = type;
        this.count = count;
    }

    FolderItem(FavouritesScreen screen, String name) {
    	this.owner = screen;
        this.name = name;
        count = 1; 
        // Only this exact name becomes the received folder; every other area stays type 0.
        if (name.equals("@@received")) {
            type = 4;
        }
    }

    public void draw(Graphics g, int x, int y, int width) {
    	String picName="folder_22x22";
        switch (this.type) {
            case 3:
            	picName ="folderSearch_22x22";
                break;
            case 4:
                picName ="folderReceived_22x22";
                break;
        }
    	MapUtil.drawIconPlain(g, x, y, picName, width);
        return;
    }
    


    public int getKind() {
        return 2;
    }

    public boolean isSelectable() {
        return false;
    }

    public short getWeight() {
        return 1;
    }

    public int getStyle() {
        return 0;
    }

    public String toString() {
        // Types 1 to 4 use fixed strings from the table; a type 0 folder shows its area name.
        switch (type) {
        case 1: return  StringTable.strings[496]; 
        case 2: return StringTable.strings[497]; 
        case 3: return StringTable.strings[500]; 
        case 4: return StringTable.strings[498];
        }       
        return name;
    }

    public String getDetail() {
        return null;
    }

    public String getSubtitle() {
        switch (type) {
        case 0: 
        case 3: 
        // A count of 1 uses the singular string; any other count, zero included, fills the count
        // into string 503.
        case 4: return count == 1 ? StringTable.strings[502] : MapUtil.formatLocalized(503, Integer.toString(count));
        default: return "";
        }        
    }

    public boolean equals(Object obj) {
        // Lets a String match the folder with that name, including null against null; any other
        // object matches only itself.
        if (obj instanceof String) {
            return MapUtil.equalsNullSafe(name, obj);
        } else {
            return this == obj;
        }
    }

}
