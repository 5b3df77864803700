/*
 * Stand-in for the navigation server's map and weather renderers: draws plain PNG images (grid, streets, POIs,
 * traffic and a centre marker for maps; sky symbol, temperature and wind for weather; small category icons)
 * with java.awt for the position, zoom and size of the request.
 */
package stub.navserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class Pictures {

    private final PlaceData data;

    public Pictures(PlaceData data) {
        this.data = data;
    }

    /**
     * Map image in the client's projection (MapRenderer): zoom is pixels per 10^7 units of latitude, longitude is
     * scaled by the cosine of the centre latitude.
     */
    public byte[] map(int lat, int lon, int zoom, int width, int height) throws IOException {
        width = clamp(width, 16, 1024);
        height = clamp(height, 16, 1024);
        if (zoom <= 0) zoom = 2000000;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, width, height);
        double scaleY = zoom / 1e7, scaleX = scaleY * PlaceData.cos(lat);
        // Grid every 10^n units, with lines at least 40 pixels apart
        long step = 1;
        while (step * scaleY < 40 && step < 100000000L) step *= 10;
        g.setColor(new Color(0xDDD8CC));
        for (long v = (lat - (long) (height / 2 / scaleY)) / step * step; v <= lat + height / 2 / scaleY + step; v += step) {
            int y = (int) ((lat - v) * scaleY) + height / 2;
            g.drawLine(0, y, width, y);
        }
        for (long v = (lon - (long) (width / 2 / scaleX)) / step * step; v <= lon + width / 2 / scaleX + step; v += step) {
            int x = (int) ((v - lon) * scaleX) + width / 2;
            g.drawLine(x, 0, x, height);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        for (PlaceData.Street s : data.streets) {
            int x1 = (int) ((s.lon1 - lon) * scaleX) + width / 2, y1 = (int) ((lat - s.lat1) * scaleY) + height / 2;
            int x2 = (int) ((s.lon2 - lon) * scaleX) + width / 2, y2 = (int) ((lat - s.lat2) * scaleY) + height / 2;
            if (Math.max(x1, x2) < 0 || Math.min(x1, x2) > width || Math.max(y1, y2) < 0 || Math.min(y1, y2) > height) continue;
            g.setStroke(new BasicStroke(5));
            g.setColor(new Color(0xB0A890));
            g.drawLine(x1, y1, x2, y2);
            g.setStroke(new BasicStroke(3));
            g.setColor(Color.WHITE);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(Color.DARK_GRAY);
            g.drawString(s.name, (x1 + x2) / 2 + 3, (y1 + y2) / 2 - 3);
        }
        g.setStroke(new BasicStroke(1));
        for (PlaceData.Place p : data.places) {
            int x = (int) ((p.lon - lon) * scaleX) + width / 2, y = (int) ((lat - p.lat) * scaleY) + height / 2;
            g.setColor(p.kind.equals("poi") ? new Color(0x2060C0) : new Color(0x808080));
            g.fillOval(x - 3, y - 3, 7, 7);
        }
        g.setColor(new Color(0xD02020));
        for (PlaceData.Traffic t : data.traffic) {
            int x = (int) ((t.lon - lon) * scaleX) + width / 2, y = (int) ((lat - t.lat) * scaleY) + height / 2;
            g.fillPolygon(new int[] {x - 5, x + 5, x}, new int[] {y + 4, y + 4, y - 5}, 3);
        }
        g.setColor(Color.BLACK);
        g.drawLine(width / 2 - 6, height / 2, width / 2 + 6, height / 2);
        g.drawLine(width / 2, height / 2 - 6, width / 2, height / 2 + 6);
        g.dispose();
        return png(img);
    }

    /** Weather image: the current weather (days 0) or a five-day forecast (days 1) for a place. */
    public byte[] weather(PlaceData.Weather w, int days, int width, int background) throws IOException {
        width = clamp(width, 60, 480);
        int columns = days == 0 ? 1 : 5;
        int height = 64;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(background & 0xFFFFFF));
        g.fillRect(0, 0, width, height);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        int colWidth = width / columns;
        for (int i = 0; i < columns; i++) {
            int x = i * colWidth;
            // A later day shifts the temperature by a fixed pattern of the place's own value
            int temperature = w.temperature + (i == 0 ? 0 : (i % 2 == 0 ? i : -i));
            String sky = i == 0 ? w.sky : (i % 3 == 0 ? "Regn" : i % 2 == 0 ? "Mulet" : "Sol");
            if (sky.equals("Sol")) {
                g.setColor(new Color(0xF0C020));
                g.fillOval(x + 4, 6, 22, 22);
            } else {
                g.setColor(new Color(0xA0A8B0));
                g.fillOval(x + 2, 10, 18, 14);
                g.fillOval(x + 10, 6, 18, 18);
                if (sky.contains("egn")) {
                    g.setColor(new Color(0x3060D0));
                    for (int d = 0; d < 4; d++) g.drawLine(x + 6 + d * 5, 26, x + 3 + d * 5, 32);
                }
            }
            g.setColor(temperature < 0 ? new Color(0x2040A0) : new Color(0xA02020));
            boolean wide = colWidth >= 80;
            g.drawString(temperature + "°C", wide ? x + 32 : x + 4, wide ? 20 : 46);
            g.setColor(Color.BLACK);
            g.drawString(i > 0 ? "Dag " + (i + 1) : wide ? sky : "Idag", x + 4, wide ? 48 : 60);
            if (wide) g.drawString(w.wind + " m/s", x + 32, 34);
        }
        g.dispose();
        return png(img);
    }

    /** A 16 x 16 icon in a colour taken from the category code. */
    public byte[] icon(int category) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((category % 997) / 997f * 7 % 1f, 0.7f, 0.8f));
        g.fillRoundRect(1, 1, 14, 14, 5, 5);
        g.setColor(Color.WHITE);
        g.fillOval(5, 5, 6, 6);
        g.dispose();
        return png(img);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
