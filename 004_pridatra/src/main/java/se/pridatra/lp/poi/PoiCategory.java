/*
 * Holds the static registry of POI categories. load reads optional extra categories from a byte
 * array and then the bundled /poicategories.txt into a list, a featured list and an id table, all
 * under one lock. A checksum built from each category's running index and id decides whether the
 * saved selection flags still fit the list; saveSelections writes them back in the same order.
 * Each category also lazily splits its name into a display name and a label and supplies a
 * 16-pixel icon.
 */
package se.pridatra.lp.poi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.DataStreams;
import se.pridatra.lp.util.Ordered;
import se.pridatra.lp.util.Utils;
import se.pridatra.lp.widget.ListItem;

public class PoiCategory implements ListItem,Ordered {

	private static Object lock = new Object();
	/**
	 * Sum of index*id over every parsed category. It changes when categories are added, removed,
	 * reordered or renumbered, which invalidates the saved selection record.
	 */
	private static int selectionChecksum = 0;
	private static Hashtable categoryById = null;
	/**
	 * Maps icon id to image. Non-negative ids are tiles cut from poiIcons.png; negative ids are
	 * images embedded in the category data.
	 */
	private static Hashtable iconCache = new Hashtable();
	private static Vector categories = null, featured = null;
	
	public int id = 0;
	private int iconId = 0;
	private String name = null;
	private String label = null;
	public PoiCategory parent = null;
	public boolean searchable = true;
	public boolean selected = true;
	public byte priority = 4;

	public static Vector getCategories() {
		synchronized (lock) {
			return categories;
		}
	}

	public static Vector getFeatured() {
		synchronized (lock) {
			return featured;
		}
	}
	
	/**
	 * Returns true when the new checksum differs from the previous one, so the caller can tell
	 * that the category set changed. The index keeps counting from the extra categories into the
	 * resource entries, and lastParent also carries over.
	 */
	public static boolean load(byte[] extra,boolean save) {
		synchronized (lock) {
			int oldChecksum = selectionChecksum;
			/* Läs kategorier */
			try {
				DataStreams streams = new DataStreams();
				boolean wasExtra = false;
				int index = 1;
				PoiCategory lastParent = null;
				categoryById = new Hashtable();
				categories = new Vector();
				featured = new Vector();
				selectionChecksum = 0;
				if (extra != null) {
					try {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(extra));
						short count = in.readShort();
						for (int i = 0; i < count; ++i) {
							PoiCategory category = new PoiCategory(in,streams,index++,null);
							if (category.parent == null) {
								lastParent = category;
							}
							wasExtra = true;
						}
						// The extra bytes are stored only after all their entries parsed without
						// an exception.
						if (save) {
							Lightpilot.saveRecord(9,extra,true);
						}
					} catch (Exception e) {
						Lightpilot.logError("extraCategories",e);
					}
				}
				synchronized(Lightpilot.resourceLock) {
					DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/poicategories.txt"));
					short count = in.readShort();
					// The resource header is a count followed by two shorts that are skipped.
					in.readShort();
					in.readShort();
					
					for (int i = 0; i < count; ++i) {
						PoiCategory category = new PoiCategory(in,streams,index++,lastParent);
						if (category.parent == null) {
							lastParent = category;
						}
					}
					
					in.close();
				}
				// Sorting happens only when extra categories were read; otherwise the resource
				// order is kept, and that order is what the saved flags are matched against.
				if (wasExtra) {
					/* Sortera alfabetiskt */
					Utils.sort(categories);
					Utils.sort(featured);
				}
				
				/* Läs sparade kategorier */
				byte[] data = Lightpilot.loadRecord(5);
				if (data != null) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					// Selection record layout is the checksum followed by one boolean per entry of
					// categories. A checksum mismatch leaves the flags parsed from the category
					// data.
					if (in.readInt() == selectionChecksum) {
						int length = categories.size();
						for (int i = 0; i < length; ++i) {
							PoiCategory category = (PoiCategory)categories.elementAt(i);
							category.selected = in.readBoolean();
						}
					}
					in.close();
				}
			} catch (Exception e) {
				Lightpilot.logError("POI1",e);
			}
			return oldChecksum != selectionChecksum;
		}
	}
	
	public static void saveSelections() {
		/* Spara poi-kategorier */
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			// Same layout load expects: the checksum, then one boolean for each entry in
			// categories, in list order.
			data.writeInt(selectionChecksum);
			for (int i = 0; i < categories.size(); ++i) {
				PoiCategory category = (PoiCategory)categories.elementAt(i);
				data.writeBoolean(category.selected);
			}
		} catch (Exception e) {
			Lightpilot.logError("saveSelections",e);
		}
		Lightpilot.saveRecord(5,out.toByteArray(),true);
	}
	
	public static PoiCategory byId(int id) {
		// Returns null for an unknown id. Hidden categories (flag 16) can still be found here.
		return (PoiCategory)categoryById.get(new Integer(id));
	}
	
	public static Vector getSelected() {
		Vector items = new Vector();
		int length = categories.size();
		for (int i = 0; i < length; ++i) {
			PoiCategory category = (PoiCategory)categories.elementAt(i);
			if (category.selected) {
				items.addElement(category);
			}
		}
		return items;
	}
	
	/**
	 * Standard-ikonen för poster utan egen kategori.
	 */
	public static Image getDefaultIcon() {
		return loadIcon(16);
	}
	
	/**
	 * Hämtar ikonen ur cachen eller klipper ut den ur poiIcons.png.
	 * Negativa index finns endast i cachen.
	 */
	private static Image loadIcon(int iconId) {
		Integer id = new Integer(iconId);
		Image icon = (Image)iconCache.get(id);
		if (icon == null && iconId >= 0) {
			Image iconMap = Utils.loadImage("/poiIcons.png");
			int size = 16;
			// Tiles lie side by side in one row, so icon 3 is cut from x = 48 and the default icon
			// 16 from x = 256. A negative id not in the cache gives null.
			icon = Utils.cutImage(iconMap,size * iconId,0,size,size,2);
			iconCache.put(id,icon);
		}
		return icon;
	}
	
	private PoiCategory(DataInputStream in,DataStreams streams,int index,PoiCategory lastParent) throws IOException {
		id = in.readShort();
		short flags = in.readShort();
		// Flag bits: 0x80 makes this a child of the most recent top-level category, 64 searchable,
		// 8 selected by default, 16 keeps it out of categories, 32 adds it to featured, and the
		// low three bits are the priority.
		parent = (flags & 0x80) > 0 ? lastParent : null;
		searchable = (flags & 64) > 0;
		selected = (flags & 8) > 0;
		priority = (byte)(flags & 7);
		iconId = in.readByte();
		if (iconId < 0) {
			short length = in.readShort();
			if (length > 0) {
				byte[] imageData = new byte[length];
				int bytesRead = 0;
				// read may return fewer bytes than asked, so this loops until the whole embedded
				// image is in the buffer.
				while (bytesRead < length) {
					bytesRead += in.read(imageData,bytesRead,length - bytesRead);
				}
				Image image = Image.createImage(imageData,0,length);
				Integer key = new Integer(iconId);
				iconCache.put(key,image);
			}
		}
		name = streams.readByteString(in);
		// The checksum grows here, so any category counts toward it whether or not it is hidden.
		selectionChecksum += index * id;
		if ((flags & 16) == 0) {
			categories.addElement(this);
		}
		if ((flags & 32) > 0) {
			featured.addElement(this);
		}
		categoryById.put(new Integer(id),this);
	}
	
	public Image getIcon() {
		return loadIcon(iconId);
	}
	
	public boolean hasParent() {
		return parent != null;
	}
	
	/**
	 * For example, "Bensin(station/mack)" gives name "Bensinstation" and label "Bensinmack", and
	 * "Kafé (x)" gives name "Kafé " and label "Kafé x". Setting label also marks the split as
	 * done, so it runs once.
	 */
	private void splitName() {
		/* Dela upp namnet: "(a/b)" ger a i namnet och b i etiketten, "(c)" hamnar bara i etiketten */
		int length = name.length();
		StringBuffer sb = new StringBuffer(length);
		StringBuffer swe = new StringBuffer(length);
		int p = 0;
		while (true) {
			int index = name.indexOf('(',p);
			if (index == -1) {
				/* Inga parenteser */
				if (p == 0) {
					/* Inga splittningar alls! */
					label = name;
				} else {
					if (p != length) {
						/* Inkludera resten av strängen */
						String right = name.substring(p);
						sb.append(right);
						swe.append(right);
					}
					name = sb.toString();
					label = swe.toString();
				}
				break;
			} else {
				int separator = name.indexOf('/',index);
				int p2 = name.indexOf(')',index);
				String left = name.substring(p,index);
				sb.append(left);
				swe.append(left);
				if (separator == -1 || separator > p2) {
					swe.append(name.substring(index + 1,p2));
				} else {
					sb.append(name.substring(index + 1,separator));
					swe.append(name.substring(separator + 1,p2));
				}
				p = p2 + 1;
			}
		}
	}
	
	public String getName() {
		if (label == null) {
			splitName();
		}
		return name;
	}

	public String getLabel() {
		if (label == null) {
			splitName();
		}
		return label;
	}
	
	public String toString() {
		return getLabel();
	}
	
	public String getHint() {
		return "";
	}

	public boolean isExpandable() {
		return false;
	}

	public int compare(Object o) {
		// Keys are the parent name plus own name, so "Mat" sorts before its child "MatPizza". The
		// raw name field is used, which is the split name once getName or getLabel has run.
		String pn1 = parent == null ? "" : parent.name;
		String pn2 = ((PoiCategory)o).parent == null ? "" : ((PoiCategory)o).parent.name;
		String name1 = pn1 + name;
		String name2 = pn2 + ((PoiCategory)o).name;
		return name1.compareTo(name2);
	}

}
