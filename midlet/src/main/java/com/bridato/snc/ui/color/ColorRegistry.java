/*
 * Maps color names to Color objects. It parses the bundled /conf/colors.properties first, then a
 * record of the same name in RMS storage whose entries replace matching defaults. getColor builds
 * the shared registry on first use and answers unknown names with the transparent singleton.
 * parseColor accepts hex with a 0x or # prefix and comma-separated decimal r,g,b, and turns
 * anything else into transparent.
 */
package com.bridato.snc.ui.color;

import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.ResourceLoader;
import com.bridato.snc.util.StringUtils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ColorRegistry {

    private static ColorRegistry instance;

    private Hashtable colors = new Hashtable();

    public ColorRegistry() {
	loadColors(ResourceLoader.loadProperties("/conf/colors.properties"));
	// stored colors override the bundled defaults
	RecordStorage store = RmsStorage.getInstance();
	if(store.exists("/conf/colors.properties")){
	    InputStream stream = store.openStream("/conf/colors.properties");
	    String data = ConnectionUtils.readString(stream);
	    ConnectionUtils.closeInputStream(stream);
	    loadColors(StringUtils.parseDefault(data));
	}
    }

    /**
     * Later calls overwrite earlier keys in the same table, which is how the stored record takes
     * precedence over the bundled file.
     */
    private void loadColors(Hashtable props) {
	Enumeration keys = props.keys();
	while(keys.hasMoreElements()){
	    String key = keys.nextElement().toString();
	    Color color = parseColor(props.get(key).toString());
	    colors.put(key, color);
	}
    }

    public static Color parseColor(String color){
	// Prefixes are checked before trimming, so text with leading spaces skips both hex branches.
	// The comma form is trimmed per part: "12, 34, 56" becomes (12,34,56).
	if(color.startsWith("0x")){
	    return parseHex(color.trim().substring(2));
	}else if(color.startsWith("#")){
	    return parseHex(color.trim().substring(1));
	}else if(color.indexOf(",")!=-1){
	    Vector rgb = StringUtils.splitTrimmed(color,",");
		return new Color(Integer.parseInt(rgb.elementAt(0).toString()),Integer.parseInt(rgb.elementAt(1).toString()),Integer.parseInt(rgb.elementAt(2).toString()));
	}
	return TransparentColor.getInstance();
    }

    /**
     * Reads up to three two-digit hex pairs from the left: "ff8000" gives (255,128,0), "ff" gives
     * (255,0,0) and a single digit "f" gives red 15. Characters after the sixth are ignored.
     */
    private static Color parseHex(String hex) {
	int red = 0;
	int green = 0;
	int blue = 0;
	if(hex.length()==1){
	    red = Integer.parseInt(hex.substring(0, 1),16);
	}
	if(hex.length()>=2){
	    red = Integer.parseInt(hex.substring(0, 2),16);
	}
	if(hex.length()>=4){
	    green = Integer.parseInt(hex.substring(2, 4),16);
	}
	if(hex.length()>=6){
	    blue = Integer.parseInt(hex.substring(4, 6),16);
	}
	return new Color(red, green, blue);
    }

    /**
     * The first call constructs the registry, which reads both sources.
     */
    public static Color getColor(String key) {
	if (instance==null){
	    instance = new ColorRegistry();
	}
	if(instance.colors.containsKey(key)){
	    return (Color)instance.colors.get(key);
	}
	return TransparentColor.getInstance();
    }

}
