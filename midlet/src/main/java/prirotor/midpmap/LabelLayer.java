package prirotor.midpmap;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import prirotor.Cursor;
import prirotor.Cursor2;
import prirotor.GeoException;
import prirotor.Loader;
import prirotor.labeler.LabelBase;
import prirotor.labeler.LabelPlacer;
import prirotor.labeler.LabelTextProvider;
import prirotor.labeler.PositionTable;
import prirotor.map.draw.GraphicsFont;
import prirotor.map.graphics.Graphics2;

/**
 * Map layer that places the text labels of its features through the shared LabelLayout of its
 * LayerCache and draws them over the other layers.
 */
public class LabelLayer extends MapLayer {
	private final LayerCache cache;
	private final String attribute;
	private final int color;
	private final GraphicsFont font;
	/** True to run the labels along the lines instead of placing them around points. */
	private final boolean rotate;
	private short priority = 0;
	private PositionTable placement = PositionTable.DEFAULT;
	private LabelTextProvider textSource = new LabelText();

	/**
	 * Reads the label text from the attribute field of the features of class name.
	 */
	public LabelLayer(Loader loader, String key, String name, LayerCache cache, String attribute, int color,
			Font font, boolean rotate) {
		super(loader, key, name, cache);
		this.cache = cache;
		this.attribute = attribute;
		this.color = color;
		this.font = new GraphicsFont(font);
		this.rotate = rotate;
	}

	/** Labels of a higher priority are placed first. */
	public void setPriority(short priority) {
		this.priority = priority;
	}

	public void setPlacement(PositionTable placement) {
		this.placement = placement;
	}

	public void setTextSource(LabelTextProvider textSource) {
		this.textSource = textSource;
	}

	public boolean isBackground() {
		return false;
	}

	public void drawTiles(Graphics2 graphics, Cursor2 cursor) throws GeoException {
		LabelPlacer labels = new LabelPlacer(cursor, cache.getLabeler(), textSource, placement, priority,
				transform, rotate);
		graphics.setFont(font);
		graphics.setColor(color);
		while (labels.hasNext()) {
			LabelBase label = labels.current();
			// drawY is the middle of the text; rotated labels are centred on drawX, the others start there.
			graphics.drawString(label.text, label.drawX, label.drawY - label.height / 2, rotate ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Label text read from the layer's attribute field; the size is that of the layer's font.
	 */
	public class LabelText extends LabelTextProvider {
		private short index = -1;

		/** Index of the attribute field in the features' class. */
		public short attributeIndex() {
			if (index < 0)
				index = dataset.findClassInfo(className).indexOf(attribute);
			return index;
		}

		public String labelText(Cursor cc) {
			String text = cc.getStringAt(attributeIndex());
			return text == null ? "" : text;
		}

		public void fillPosition(String name, int[] dimensions) {
			dimensions[0] = font.stringWidth(name);
			dimensions[1] = font.getHeight();
		}
	}
}
