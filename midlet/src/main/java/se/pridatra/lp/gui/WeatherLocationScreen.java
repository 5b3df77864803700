/*
 * Weather page that lets the user pick a place from a fixed list and hands it to the destination
 * view. The constructor fills a SelectBox with Place entries: the first stands for the device's
 * current position and the rest hold fixed coordinates. onShow runs layout, which builds the
 * description text, positions the list and, outside touch mode, a weather button, and records
 * where the list area ends. paint draws the header icon and title, the description, and
 * weatherText below listEndY, so layout must run before the first paint. Choosing Väder (code 110)
 * turns the selection into a RouteItem and shows it.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class WeatherLocationScreen extends Page {
    private SelectBox locationList;
    private Button weatherButton;
    private TextBlock description;
    /**
     * Set by layout to the y where paint starts the forecast text.
     */
    private int listEndY;
    /**
     * Text painted under the list after placeholder filling; null paints as empty.
     */
    public String weatherText;

    public WeatherLocationScreen(MainCanvas parent) {
        super(parent, 4, 26);
        closable = true;
        // Four slots with only the first two set; Välj sends 22 and Väder sends 110 to onCode.
        menuItems = new ActionCommand[4];
        menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
        menuItems[1] = ActionCommand.create("Väder", (short) 110, 2);
        locationList = new SelectBox(this, "Plats", false);
        addItem(locationList);

        // Outside touch mode an on-screen button with the same code 110 is added; layout checks it
        // for null.
        if (!Lightpilot.touchMode) {
            weatherButton = new Button(this, "Väder", (short) 110);
            addItem(weatherButton);
        }

        title = "Väder";
        setFocus(0);
        Vector places = new Vector();
        // This entry must stay at index 0, because onCode replaces its zero coordinates with the
        // locator's current position when index 0 is selected. Each entry is an anonymous Place
        // whose initializer block sets the fields and whose toString returns the name.
        places.addElement(new Place() {
            {
                name = "Nuvarande position";
                latitude = 0;
                longitude = 0;
            }

            public String toString() {
                return name;
            }
        });
        // The remaining entries carry fixed integer coordinates that onCode wraps unchanged in a
        // GeoPoint.
        places.addElement(new Place() {
            {
                name = "Borlänge";
                latitude = 6048893;
                longitude = 1542645;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Göteborg";
                latitude = 5770886;
                longitude = 1196604;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Helsingborg";
                latitude = 5604465;
                longitude = 1272616;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Jönköping";
                latitude = 5778165;
                longitude = 1416205;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Kalmar";
                latitude = 5666436;
                longitude = 1636600;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Karlstad";
                latitude = 5937860;
                longitude = 1352014;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Kiruna";
                latitude = 6785641;
                longitude = 2022736;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Linköping";
                latitude = 5841048;
                longitude = 1562910;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Luleå";
                latitude = 6558478;
                longitude = 2215837;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Malmö";
                latitude = 5559927;
                longitude = 1300225;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Stockholm ";
                latitude = 5932501;
                longitude = 1807118;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Sundsvall";
                latitude = 6238941;
                longitude = 1730803;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Umeå";
                latitude = 6382721;
                longitude = 2026408;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Uppsala";
                latitude = 5985867;
                longitude = 1763255;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Västerås";
                latitude = 5961161;
                longitude = 1654686;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Östersund";
                latitude = 6317854;
                longitude = 1463737;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Bangkok";
                latitude = 1377870;
                longitude = 10057580;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Istanbul";
                latitude = 4100478;
                longitude = 2888031;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "London";
                latitude = 5150390;
                longitude = -12442;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "New York";
                latitude = 4077409;
                longitude = -7397160;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Paris";
                latitude = 4885770;
                longitude = 234372;
            }

            public String toString() {
                return name;
            }
        });
        places.addElement(new Place() {
            {
                name = "Sydney";
                latitude = -3387914;
                longitude = 15120935;
            }

            public String toString() {
                return name;
            }
        });
        locationList.setItems(places, 0, (short) 1);
    }

    public void onShow() {
        focusFirst();
        layout();
    }

    public void layout() {
        int dx = 6;
        int dw = width - dx * 2;
        // The header band is 26, plus the taller of the icon strip and the title line, plus 9; for
        // example, 24-pixel icons and a 20-pixel title give 59.
        int headerHeight = 26 + Math.max(NavigationUtils.loadImage("/mainMenuIcons.png").getHeight(), ListScreen.titleStyle.lineHeight) + 9;
        int y = headerHeight;
        // Rebuilt on every layout so its wrapping follows the current width; paint reads it
        // without a null check.
        description = new TextBlock("Välj en plats i listan för att se det lokala vädret.", ListScreen.scrollMetrics, width - 6);
        y += description.getHeight();
        locationList.setBounds(dx, y, dw, ListScreen.spacing);
        y += ListScreen.spacing + 3;
        y += 0;
        // the weather button only exists outside compact mode
        if (weatherButton != null) {
            int minWidth = width / 3;
            // The button is a third of the width unless the label plus 6 is wider than that, in
            // which case it is half; width 240 and a 60-pixel label give 80, centred at x 80.
            int dw2 = ListScreen.titleStyle.measureWidth(weatherButton.label) + 6 > minWidth ? width / 2 : minWidth;
            weatherButton.setBounds((width - dw2) / 2, y, dw2, ListScreen.lineHeight);
        }
        // Advanced even when there is no button, so listEndY is the same in both modes.
        y += ListScreen.lineHeight + 3;
        y += 3;
        listEndY = y;
    }

    public void onCode(short id) {
        switch (id) {
            case 0:
                // Cancel first dismisses an open overlay and redraws; only when no overlay is open
                // does it leave the page.
                if (overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                } else {
                    Lightpilot.popHistory();
                }

                break;
            case 22:
                // Välj is replayed as key code 8 through the page's normal key dispatch.
                dispatchKey(8, false);
                break;
            case 110:
                int selected = locationList.getSelectedIndex();
                Place p = (Place) locationList.getValue();
                RouteItem routeItem = new RouteItem();
                // Index 0 takes Lightpilot.locator.position as it is at this moment; other rows
                // build a GeoPoint from the stored integers.
                routeItem.location = selected == 0 ? Lightpilot.locator.position : new GeoPoint(p.latitude, p.longitude);
                routeItem.setName(p.name);
                // After the destination is shown, code 110 is forwarded to view 7, so both steps
                // run for one choice.
                DestinationScreen.showDestination(routeItem, true);
                Lightpilot.getView(7).onCode((short) 110);
        }

    }

    public void paint(Graphics g) {
        int x = 0;
        int y = 32;

        Image icons = NavigationUtils.loadImage("/mainMenuIcons.png");
        int h = icons.getHeight();
        // The frame width is the sheet width over 12, so a 288-pixel sheet gives 24; frame index
        // 10 is the one drawn.
        int h2 = icons.getWidth() / 12;
        int lineHeight = Math.max(ListScreen.titleStyle.lineHeight, h);
        int w = h2 + 6 + ListScreen.titleStyle.measureWidth(title);
        // The icon, a 6-pixel gap and the title are centred as one group; width 240, a 24-pixel
        // frame and a 50-pixel title give w 80 and x 80.
        x += (width - w) / 2;
        g.setColor(Skin.palette[3]);
        // Every y in paint subtracts scrollOffset so all the drawn content moves together.
        NavigationUtils.drawSprite(g, icons, 10, h2, 0, x, y + lineHeight / 2 - scrollOffset, Graphics.VCENTER | Graphics.LEFT);
        x += h2 + 6;
        ListScreen.titleStyle.drawText(g, title, x, 2 + y + (lineHeight - ListScreen.titleStyle.lineHeight) / 2 - scrollOffset);
        y += lineHeight + 3;
        description.paintItems(g, 3, y - scrollOffset);
        TextBlock tb = new TextBlock(ListScreen.selectedStyle, width - 6);
        // The placeholder call receives the texts Väder and Femdygnsprognos to substitute into
        // weatherText.
        tb.layoutText(NavigationUtils.fillPlaceholders(weatherText == null ? "" : weatherText, "Väder", "Femdygnsprognos"));
        y = listEndY + 3;
        y += tb.paintItems(g, 3, listEndY - scrollOffset);
        // contentHeight becomes listEndY + 3 plus the height of the painted forecast text;
        // super.paint runs last, after all custom drawing.
        contentHeight = y;
        super.paint(g);
    }

    /**
     * Plain holder for a list entry; the private constructor is reachable only from within
     * WeatherLocationScreen, where the anonymous subclasses are declared.
     */
    private static class Place {
        public String name;
        public int latitude;
        public int longitude;

        private Place() {
        }
    }
}
