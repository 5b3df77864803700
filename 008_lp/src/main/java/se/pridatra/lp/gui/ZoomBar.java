/*
 * Shows a popup slider for choosing the map scale from seven fixed steps and sends the choice to
 * the map screen, screen 4. The constructor places the popup at the bottom centre and finds the
 * step that matches the current scale, or sets index -1 when the scale lies between steps. Key
 * presses move zoomIndex and zoomScale together, paint draws a dot at the matching position, and
 * confirming calls setScale on screen 4 with zoomScale.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Formatter;

public class ZoomBar
extends PopupDialog
{

	/**
	 * -1 means the current scale is not one of ZOOM_SCALES. paint and handleKey treat that case
	 * separately.
	 */
	private int zoomIndex = -1;
	private int zoomScale = 0;
	private int initialIndex = -1;
	private int initialScale = 0;
	private boolean zoomChanged = false;

	/**
	 * The scales are in ascending order, and paint draws one dot for each of the seven. The
	 * stepping and interpolation code depend on that ordering.
	 */
	public static final int[] ZOOM_SCALES =
	{2270, 11300, 45300, 327000, 853400, 2270000, 7560000};


	public ZoomBar(int scale)
	{
		super(1, "Zoom");
		commands = new Command2[1];
		commands[0] = Command2.create("Zoom", (short) 21, 1);
		width = Formatter.getImage("/zoomBar.png").getWidth() - 1;
		height = 17;
		posX = (Lightpilot.canvas.width - width) / 2;
		posY = Lightpilot.canvas.height - height - 10;
		if (Lightpilot.showsCommandBar())
		{
			posY -= FormBase.barHeight + 3;
		}

		zoomScale = scale;
		zoomIndex = -1;
		// Only an exact match sets an index. Any other scale leaves -1.
		for (int i = 0; i < ZOOM_SCALES.length; ++i)
		{
			if (ZOOM_SCALES[i] == scale)
			{
				zoomIndex = i;
				break;
			}
		}

		initialScale = scale;
		initialIndex = zoomIndex;
	}

	public void handleAction(short action)
	{
		// The popup closes before anything else. Action 21 applies zoomScale, action 0 only
		// closes, and any other action is forwarded to screen 4.
		Lightpilot.closePopup();
		if (action == 21)
		{
			((DestinationDatabase) (Lightpilot.getScreen(4))).setScale(zoomScale);
		}
		else if (action != 0)
		{
			((DestinationDatabase) (Lightpilot.getScreen(4))).handleAction
			(action);
		}
	}

	public void paint(Graphics g)
	{
		// The position is recomputed on every paint because the command bar can appear or
		// disappear while the popup is open.
		posY = Lightpilot.canvas.height - height - 10;
		if (Lightpilot.showsCommandBar())
		{
			posY -= FormBase.barHeight + 3;
		}

		Image img = Formatter.getImage("/zoomBar.png");
		g.drawImage(img, posX, posY, 0);
		// The dots start 21 pixels into the image, and the image width minus 47 is divided into
		// six equal gaps.
		int dotStep = (img.getWidth() - 47) / 6;

		boolean scaleDrawn = false;
		for (int i = 0; i < 7; ++i)
		{
			int scalePos = posX + 21 + i * dotStep;
			if (i == zoomIndex)
			{
				g.drawImage
				(Formatter.getImage("/zoomDot.png"), scalePos, posY + 5, 0);
			}
			// A scale between two steps is drawn proportionally between their dots
			if (zoomIndex == -1 && ZOOM_SCALES[i] > zoomScale && !scaleDrawn)
			{
				int drawnPos;
				if (i == 0)
				{
					drawnPos = scalePos;
				}
				else
				{
					// The percentage of the way from the lower step is used to place the dot. For
					// example, 5000 lies between 2270 and 11300, which gives weight 273000/9030 =
					// 30, so the dot sits 70% of a gap left of step 1. A scale below 2270 goes on
					// the first dot, and a scale above 7560000 gets no dot at all.
					int weight = (int)(100L * (zoomScale - ZOOM_SCALES[i - 1]) /
					(ZOOM_SCALES[i] - ZOOM_SCALES[i - 1]));
					drawnPos = scalePos - (100 - weight) * dotStep / 100;
				}
				g.drawImage
				(Formatter.getImage("/zoomDot.png"), drawnPos, posY + 5, 0);
				scaleDrawn = true;
			}
		}
	}

	public boolean handleKey(int keyCode, boolean alpha)
	{
		switch (keyCode)
		{
			case 2:
			case 6:
			case 49:
				// These keys move to a smaller scale and stop at step 0. From a scale between
				// steps they jump to the nearest smaller step, for example 5000 goes to 2270, or
				// to step 0 when no step is smaller.
				if (zoomIndex != -1)
				{
					if (zoomIndex > 0)
					{
						--zoomIndex;
					}
				}
				else
				{
					zoomIndex = 0;
					for (int i = ZOOM_SCALES.length - 1; i >= 0; --i)
					{
						if (ZOOM_SCALES[i] < zoomScale)
						{
							zoomIndex = i;
							break;
						}
					}
				}
				zoomScale = ZOOM_SCALES[zoomIndex];
				repaint(true);
				return true;

			case 1:
			case 5:
			case 51:
				// These keys move to a larger scale and stop at the last step. From a scale
				// between steps they jump to the nearest larger step, for example 5000 goes to
				// 11300, or to the last step when no step is larger.
				if (zoomIndex != -1)
				{
					if (zoomIndex < ZOOM_SCALES.length - 1)
					{
						++zoomIndex;
					}
				}
				else
				{
					zoomIndex = ZOOM_SCALES.length - 1;
					for (int i = 0; i < ZOOM_SCALES.length; ++i)
					{
						if (ZOOM_SCALES[i] > zoomScale)
						{
							zoomIndex = i;
							break;
						}
					}
				}
				zoomScale = ZOOM_SCALES[zoomIndex];
				repaint(true);
				return true;


			case 8:
				handleAction((short) 21);
				return true;

			case 50:
				handleAction((short) 21);
				return true;
		}

		return false;
	}

}
