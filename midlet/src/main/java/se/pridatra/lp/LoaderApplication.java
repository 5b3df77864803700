/*
 * Shows a full-screen red canvas with a centred splash image, then after eight seconds asks the
 * platform to open a download page and ends the MIDlet. startApp builds the display and canvas
 * once and starts a single handover thread, and later startApp calls return while that thread
 * runs. The canvas loads the image into the MIDlet's shared image field on first paint. Any
 * failure in startApp, or a startApp call after the thread has finished, destroys the MIDlet.
 */
package se.pridatra.lp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LoaderApplication extends MIDlet {
    private Canvas can = null;
    private Thread handover = null;

            private Display display = null;
        /**
         * Shared with the canvas, which loads it on first paint and reuses it afterwards.
         */
        Image image = null;

    public void startApp() {
        try {

                            // Guarded so a resume after pauseApp keeps the existing display and
                            // canvas.
                            if (display == null) {
                    display = Display.getDisplay(this);
                    can = new MyCan(this);
                    can.setFullScreenMode(true);
                    display.setCurrent(can);
            }

            // keep the splash screen up before handing over to the download page
            // on its own thread, so the lifecycle thread returns and the splash can paint
            if (handover == null) {
                handover = new Thread() {
                    public void run() {
                        // Any exception, including an interrupted sleep, is swallowed so the
                        // MIDlet still ends below.
                        try {
                            Thread.sleep(8000);
                            platformRequest("http://loader.example/ota?loader");
                        } catch (Throwable t) {
                        }
                        destroyApp(true);
                        notifyDestroyed();
                    }
                };
                handover.start();
            }
            // Once the thread has finished, a further startApp falls through and destroys the
            // MIDlet.
            if (handover.isAlive()) {
                return;
            }
        }
                catch (Throwable t) {
                    try {
                        destroyApp(true);
                        notifyDestroyed();
                        return;
        }
        catch (Throwable t3) {
            return;
    }

    }
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (Throwable t) {
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

  private static class MyCan extends Canvas{

    private final LoaderApplication application;

    private MyCan(LoaderApplication application) {
      this.application = application;
    }

    public void paint(Graphics g) {
            int ww;
            int wh;
            // The background is painted first, so the screen stays filled even if the image fails
            // to load.
            g.setColor(0xcc0000);
            g.fillRect(0, 0, getWidth(), getHeight());



            try {
            if (application.image == null) {
                application.image = Image.createImage("/splash.png");
            }
            int image_height = application.image.getHeight();
            int image_width = application.image.getWidth();
            // The extra 1 rounds odd leftover width up: a screen 241 wide and an image 100 wide
            // give (1+141)/2 = 71, whereas the vertical offset rounds down.
            ww = (1 + getWidth() - image_width) / 2;
            wh = (getHeight() - image_height) / 2;
            g.drawImage(application.image, ww, wh, Graphics.LEFT | Graphics.TOP);
          } catch (Exception e) {
          }

            }

  }
}
