/*
 * A row in the favourites list that stands for a named folder or a fixed kind of folder, with a
 * count shown beside its label and icon. FavouritesScreen finds these rows by folder name through
 * equals(String).
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.widget.ListEntry;

class FolderItem implements ListEntry
{
    // 0 = user folder, 1 = new folder, 2 = main folder, 3 = previous results, 4 = received destinations
    public int kind = 0;
    public String name = null;
    public int count = 0;
    private final FavouritesScreen owner;

    FolderItem(FavouritesScreen owner, int kind, int count)
    {
        this.owner = owner;
        this.kind = kind;
        this.count = count;
    }

    FolderItem(FavouritesScreen owner, String name)
    {
        this.owner = owner;
        this.name = name;
        this.count = 1;

        if (name.equals("@@received"))
        {
            this.kind = 4;
        }
    }

    public String toString()
    {
        switch (kind)
        {
            case 3:
                return "Bisherige Resultate";

            case 2:
                return "Hauptablage";

            case 4:
                return "Empfangene Ziele";

            case 1:
                return "Neuer Ordner";
        }

        return name;
    }

    /**
     * Only kinds 0, 3 and 4 show a count, so 3 gives "3  favoriten"; other kinds give an empty
     * string.
     */
    public String describeCount()
    {
        switch (kind)
        {
            case 0:
            case 3:
            case 4:
                return count == 1 ? "1 favorite" : StringUtil.format("%1  favoriten", Integer.toString(count));
        }

        return "";
    }

    public boolean isSelectable()
    {
        return false;
    }

    public boolean isExpandable()
    {
        return false;
    }

    public void paintIcon(Graphics gfx, int x, int y, int w)
    {
        int icon = 11;

        // History and received folders get their own icon index, and all others use 11.
        switch (kind)
        {
            case 3:
                icon = 12;
                break;

            case 4:
                icon = 13;
                break;
        }

        StringUtil.drawIcon(gfx, "/icons.png", icon, 16, 0, x, y, w);
    }

    /**
     * A String is compared with the name, so a row matches its folder name; any other object
     * matches only the row itself.
     */
    public boolean equals(Object o)
    {
        if (o instanceof String)
        {
            return StringUtil.equalsSafe(this.name, o);
        }
        
        return this == o;
    }
}
