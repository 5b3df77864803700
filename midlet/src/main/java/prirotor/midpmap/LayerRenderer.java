/*
 * Draws the layers of a MapView in two passes, background then foreground. Each pass first asks
 * every layer of that kind to prepare for the current view, then draws the prepared ones in list
 * order, overlay first. A pass returns false while any drawn layer reports it is still drawing,
 * and render skips the foreground when the background is not complete. The prefetch flag makes a
 * pass filter layers by their active state instead of their visible state.
 */
package prirotor.midpmap;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Graphics;

import prirotor.map.draw.GraphicsContext;
import prirotor.map.graphics.Graphics2;
import prirotor.misc.Reporter;

import se.pridatra.lp.Lightpilot;

public final class LayerRenderer {
	
    private final Reporter viewport;
    
    private MapView mapView;
	
    public LayerRenderer(MapView mapview, Reporter bounds) {
        this.mapView = mapview;
        this.viewport = bounds;
    }
	
    final boolean drawBackground(Graphics2 gfx, boolean prefetch) {
        Lightpilot.log(System.currentTimeMillis() + ": drawBackground");
        
        prepareLayers(true, prefetch);
        
        boolean result = drawLayers(gfx, true, prefetch);
        Lightpilot.log(System.currentTimeMillis() + ": background ready: "
              + result);
        return result;
    }
    
    final boolean drawForeground(Graphics2 gfx) {
        Lightpilot.log(System.currentTimeMillis() + ": drawForeground");
        
        prepareLayers(false, false);
        boolean result = drawLayers(gfx, false, false);
        Lightpilot.log(System.currentTimeMillis() + ": foreground ready");
        return result;
    }
    
	/**
	 * refresh goes on to prepare and picks isActive over isVisible as the filter. Callers pass the
	 * same flag to drawLayers as drawAll, so the set of layers prepared matches the set drawn.
	 */
	private void prepareLayers(boolean background, boolean refresh) {
            Lightpilot.log(System.currentTimeMillis() + ": prepare layers");
            Enumeration layers = mapView.getLayers().elements();
            try {
                for (; layers.hasMoreElements();) {
                    Layer layer = (Layer) layers.nextElement();
                    Lightpilot.log(System.currentTimeMillis() + ": --- "
                            + layer.getClass().getName() + '-' + layer.getName());
                    if (layer.isBackground() != background)
                        continue;
                    Lightpilot.log(System.currentTimeMillis()
                            + ": is background layer");
                    if (!(refresh ? layer.isActive() : layer.isVisible()))
                        continue;
                    Lightpilot.log(System.currentTimeMillis() + ": is visible");
                    Lightpilot.log(System.currentTimeMillis() + ": prepare");
                    layer.prepare(refresh, mapView, viewport);
                    Lightpilot.log(System.currentTimeMillis() + ": prepared");
                }
            } catch (NoSuchElementException e) {
            }
        }
	
	/**
	 * Draws onto a fresh GraphicsContext wrapping g. A true result means both passes finished;
	 * false means at least one layer was still drawing.
	 */
	public final boolean render(Graphics g) {
		GraphicsContext gfx = new GraphicsContext(g);
		if (drawBackground(gfx, false)) {
			if (drawForeground(gfx)) {
				return true;
			}
		}
		return false;
	}
	
    private boolean drawLayers(Graphics2 gfx, boolean drawBgElements,
            boolean drawAll) {
        Lightpilot.log(System.currentTimeMillis() + ": draw layers");
        Enumeration layers = mapView.getLayers().elements();
        boolean drawingComplete = true;
        // Vector's enumeration throws NoSuchElementException if the layer list shrinks during the
        // walk. The catch then ends the pass early and keeps the result reached so far.
        try {
            for (; layers.hasMoreElements();) {
                Layer layer = (Layer) layers.nextElement();
                Lightpilot.log(System.currentTimeMillis() + ": --- "
                        + layer.getClass().getName() + '-' + layer.getName());
                if (layer.isBackground() != drawBgElements)
                    continue;
                Lightpilot.log(System.currentTimeMillis() + ": is background");
                boolean visible = drawAll ? layer.isActive() : layer.isVisible();
                Lightpilot.log(System.currentTimeMillis() + ": is visible");
                // Skipped layers, whether unprepared or not shown, still get releaseIterator
                // called before the loop moves on.
                if (!layer.isPrepared() || !visible) {
                    layer.releaseIterator();
                    continue;
                }
                Lightpilot.log(System.currentTimeMillis() + ": is active");
                // gfx must be a GraphicsContext here; any other Graphics2 implementation fails
                // this cast.
                layer.drawOverlay(((GraphicsContext) gfx).getGraphics());
                Lightpilot.log(System.currentTimeMillis() + ": drawing");
                layer.draw(gfx);
                // One unfinished layer makes the whole pass incomplete, but the remaining layers
                // are still drawn.
                if (layer.isDrawing() == true) {
                    drawingComplete = false;
                }
                if (drawingComplete == false) {
                    Lightpilot.log(System.currentTimeMillis() + ": not ready");
                }
            }
        } catch (NoSuchElementException e) {
        }
        return drawingComplete;
    }
}
