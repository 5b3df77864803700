/*
 * Builds a vertical list of rows for a fixed pixel width and paints it. Text goes through wrapText
 * and layoutLine, which break it into rows that fit the width; other add methods append spacing,
 * images, icon items or live distance rows. paintContent and getHeight walk the same list and must
 * agree on each item's height. As long as only plain String rows have been added, uniformRows lets
 * paintScrolled draw just the visible rows by index. After dispose the item list is null, so every
 * later call on the block throws NullPointerException.
 */
package se.pridatra.lp.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.Font;
import se.pridatra.lp.gui.Fonts;

/**
 * Rows of mixed kinds: String rows, Integer spacing, TextItem, Image, Destination, GeoPoint and
 * Element. paintContent and getHeight must give each kind the same height. Images advance
 * neither.
 */
public class TextBlock
{
  protected Vector items = new Vector();
  public Font font = null;
  private int width = 0;
  private boolean indented = false;
  /**
   * Every add method except addText, and any styled or bold line, clears this flag, and nothing
   * sets it again. paintScrolled relies on it to cast each item to String.
   */
  public boolean uniformRows = true;
  public boolean warning = false;
  public boolean centered = false;
  public boolean centerImages = false;


  public TextBlock(Font font, int width)
  {
    this.font = font;
    this.width = width;
  }


  public TextBlock(String stext, Font font, int width)
  {
    this.font = font;
    this.width = width;
    addParagraph(stext);
  }


  public void clear()
  {
    items.removeAllElements();
  }


  public int getWidth()
  {
    return width;
  }


  public void addText(String text)
  {
    items.addElement(font.wrapToWidth(text, width));
  }


  public void addWrappedText(String text, Font font, int indent, boolean newRow)
  {
    // With newRow false the item does not move y down, so the next item is drawn on the same row.
    uniformRows = false;
    items.addElement(new TextItem(this, font.wrapToWidth(text, width-indent), font, indent, newRow));
  }


  public void addPoint(GeoPoint p)
  {
    uniformRows = false;
    items.addElement(p);
  }


  public void addRow(Destination d)
  {
    uniformRows = false;
    items.addElement(d);
  }


  /**
   * Returns the area taken by the new rows. Its y is the height before the call and its height is
   * what the rows added.
   */
  public Rect wrapText(String text, Font font)
  {
    boolean firstLine = true;
    int from = 0;
    int h1 = getHeight();
    int rows1 = items.size();

    while(true)
    {
      int to = text.indexOf('\n', from);
      if(to == -1) break;
      layoutLine(text.substring(from, to), width, firstLine, font);
      from = to + 1;
      firstLine = false;
    }

    // For "a\nb" the loop lays out "a" as the first line, leaves from at 2 and exits, and this
    // call lays out "b" with newRow false.
    if(from == 0)
      layoutLine(text, width, firstLine, font);
    else
      layoutLine(text.substring(from), width, firstLine, font);

    int h2 = getHeight();
    int rows2 = items.size();
    int textwidth = width;

    // When exactly one row was added, the width shrinks to that row's text plus 19, the indent
    // paintContent uses. Added spacing makes it two rows, so the full width is kept then.
    if(rows2-1 == rows1)
    {
      String s;
      if(items.lastElement() instanceof TextItem)
        s = ((TextItem)items.lastElement()).text;
      else
        s = (String)items.lastElement();
      textwidth = 19 + ((font == null) ? this.font : font).textWidth(s);
    }

    return new Rect(0, h1, textwidth, h2-h1);
  }


  public void addParagraph(String text)
  {
    wrapText(text, null);
  }


  public void addSpacing(int dy)
  {
    items.addElement(new Integer(dy));
    uniformRows = false;
  }


  public void addImage(Image image)
  {
    if(image != null) items.addElement(image);
    uniformRows = false;
  }


  public void addElement(Element e)
  {
    items.addElement(e);
    uniformRows = false;
  }


  public void addIndent(int indent)
  {
    indented = true;
    uniformRows = false;
    items.addElement(new TextItem(this, indent));
  }


  public void addWarning(String text)
  {
    addParagraph("@" + text);
    uniformRows = false;
    warning = true;
  }


  private void addLine(String text, Font font)
  {
    if(font == null)
      items.addElement(text);
    else
    {
      uniformRows = false;
      items.addElement(new TextItem(this, text, font, 0, true));
    }
  }


  /**
   * Greedy breaking: s0 holds the longest text from 'from' that ends at a break and fits. When the
   * next candidate is too wide, s0 is emitted and the scan resumes from its end. For "aaa bbb
   * ccc", if only "aaa bbb" fits, that row is added, from moves past the space to 8, and "ccc" is
   * left for the final addLine.
   */
  private void layoutLine(String text, int width, boolean newRow, Font font)
  {
    // Measure with the block's font when none is given, but still add plain rows then
    Font lineFont = (font == null) ? this.font : font;

    // A bold line that is not the block's first gets half a line of space above it. The tag
    // removal cuts 3 characters from the front and 4 from the end, so the line must be at least 7
    // characters long.
    if(text.startsWith("<b>"))
    {
      if(!newRow)
        addSpacing(lineFont.height / 2);

      font = Fonts.boldFont;
      lineFont = font;

      // Strip the tags
      text = text.substring(3, text.length()-4);
    }

    if(lineFont.textWidth(text) <= width)
    {
      addLine(text, font);
      return;
    }

    int from = 0;
    int len = text.length();
    String s0 = null;
    boolean noURL = text.indexOf("http://") > -1;

    for(int i=0; i<len; ++i)
    {
      char ch = text.charAt(i);
      boolean last = (i == len-1);
      boolean slash = ((ch == '/') && !noURL) || (ch == '-') || (ch == '\\') || (ch == ';');
      boolean lineEnd = (ch == ' ');

      if(lineEnd || last || slash)
      {
        // A space is left out of the row that ends at it, while a slash, dash, backslash or
        // semicolon stays at the end of its row.
        int to = lineEnd ? i : i+1;
        String s = text.substring(from, to);
        if(lineFont.textWidth(s) > width)
        {
          // No break point fitted, so the single word is cut by characters. Each trial adds a
          // trailing hyphen, and ss0 keeps the last trial that fitted.
          if(s0 == null)
          {
          // Force breaks inside long words that do not fit:
            int slen = s.length();
            StringBuffer sb = new StringBuffer(slen);
            String ss0 = null;
            for(int j=0; j<slen; ++j)
            {
              sb.append(s.charAt(j));
              String ss1 = sb.toString() + '-';
              if(lineFont.textWidth(ss1) > width)
              {
                addLine(ss0, font);
                // ss0 held j characters plus the hyphen, so from moves past those j. Decrementing
                // i rescans the same break point from the new start.
                from += j;
                i--;
                break;
              }
              ss0 = ss1;
            }
          }
          else
          {
            addLine(s0, font);
            from += s0.length();
            // Skip a leading space:
            if(text.charAt(from) == ' ') ++from;

            s0 = null;
            // Decrementing i makes the loop test the current break point again against the
            // shortened remainder.
            i--;
          }
        }
        else
          s0 = s;
      }
    }
    addLine(text.substring(from), font);
  }


  /**
   * Returns the painted height. It must match getHeight for the same items.
   */
  public int paintContent(Graphics g, int x0, int y0)
  {
    int h = font.height;
    int rows = items.size();

    int y = y0;
    // Indented blocks shift rows 19 pixels right, and mx is the centre of that widened area.
    int x = indented ? x0+19 : x0;
    int mx = x0 + (width + (indented ? 19 : 0))/2;

    for(int i=0; i<rows; ++i)
    {
      Object item = items.elementAt(i);

      if(item instanceof String)
      {
        String ss = (String)item;
        // Rows that begin with "@" come from addWarning and are drawn as centred text over the
        // warning icon.
        if(warning && ss.startsWith("@"))
        {
          Image icon = Format.loadImage("/speedWarning.png");
          int hh = icon.getHeight();
          g.drawImage(icon, mx, y, Graphics.TOP|Graphics.HCENTER);
          Fonts.warningFont.drawCentered(g, ss.substring(1), mx, y + 1 + (hh - Fonts.warningFont.height)/2);
          // Icon height plus 5, the same as getHeight counts.
          y += hh + 5;
        }
        else
        {
          if(centered)
            font.drawCentered(g, ss, mx, y);
          else
            font.drawLeft(g, ss, x, y);

          y += h;
        }
      }
      else if(item instanceof Integer)
      {
        y += ((Integer)item).intValue();
      }
      else if(item instanceof TextItem)
      {
        TextItem ti = (TextItem)item;
        int color = 0;

        // An item made by addIndent has no font or text. It is drawn as a sprite at x0 and adds no
        // height, and its newLine is false, so getHeight never reads its null font.
        if(ti.font == null)
        {
          Format.drawSprite(g, "/icons.png", ti.indent, 16, 0, x0, y, 0);
        }
        else
        {
          // Link rows switch to palette colour 6 and then restore the caller's colour afterwards.
          if(ti.font == Fonts.linkFont)
          {
            color = g.getColor();
            g.setColor(Palette.colors[6]);
          }

          if(centered)
            ti.font.drawCentered(g, ti.text, mx, y);
          else
            ti.font.drawLeft(g, ti.text, x + ti.indent, y);

          if(ti.font == Fonts.linkFont)
          {
            g.setColor(color);
          }

          if(ti.newLine)
            y += ti.font.height;
        }
      }
      else if(item instanceof Image)
      {
        if(centerImages)
          g.drawImage((Image)item, mx, y, Graphics.TOP|Graphics.HCENTER);
        else
          g.drawImage((Image)item, x0, y, 0);

      }
      else if(item instanceof Destination)
      {
        String s = Format.formatDistance(((Destination)item).getDistance(), false);
        Fonts.boldFont.drawLeft(g, s, x, y);
        y += Fonts.boldFont.height;
      }
      else if(item instanceof GeoPoint)
      {
        // The distance is computed from the current position on every paint, so this row follows
        // position changes.
        String s = Format.formatDistance(Lightpilot.G.position.distanceTo((GeoPoint)item), false);
        Fonts.boldFont.drawLeft(g, s, x, y);
        y += Fonts.boldFont.height;
      }
      else if(item instanceof Element)
      {
        Fonts.boldFont.drawLeft(g, ((Element)item).getText(), x, y);
        y += Fonts.boldFont.height;
      }
    }

    return y-y0;
  }


  public void paintScrolled(Graphics g, int x, int y, int scroll_pos, int scroll_view_height)
  {
    if(uniformRows)
    {
      int h = font.height;
      int rows = items.size();

      // Only rows from 'from' to 'to' are drawn. With h=10, scroll_pos=25 and a view of 50, from
      // is 2, to is at most 9, and py = y-5, so row 2 is partly above y. The two extra rows cover
      // rows that are cut off at the top and bottom.
      int from = scroll_pos / h;
      int to = Math.min(rows, from + scroll_view_height / h + 2);
      int py = y - scroll_pos + from * h;

      for(int i=from; i<to; ++i)
      {
        String ss = (String)items.elementAt(i);
        font.drawLeft(g, ss, x, py);
        py += h;
      }
    }
    else
      paintContent(g, x, y - scroll_pos);
  }


  public int getRowCount()
  {
    return items.size();
  }


  public int getHeight()
  {
    int h = 0;
    int dh = font.height;
    int n = items.size();

    if(uniformRows)
    {
      h = n * dh;
    }
    else
    {
      for(int i=0; i<n; ++i)
      {
        Object item = items.elementAt(i);

        if(item instanceof String)
        {
          String ss = (String)item;
          if(warning && ss.startsWith("@"))
          {
            Image icon = Format.loadImage("/speedWarning.png");
            h += icon.getHeight() + 5;
          }
          else
            h += dh;
        }
        else if(item instanceof Integer)
        {
          h += ((Integer)item).intValue();
        }
        else if(item instanceof TextItem)
        {
          TextItem ti = (TextItem)item;
          // Images, and TextItems that share the row, add nothing here, just as in paintContent.
          if(ti.newLine)
            h += ti.font.height;
        }
        else if(item instanceof GeoPoint)
        {
          h += Fonts.boldFont.height;
        }
        else if(item instanceof Destination)
        {
          h += Fonts.boldFont.height;
        }
        else if(item instanceof Element)
        {
          h += Fonts.boldFont.height;
        }
      }
    }

    return h;
  }


  /**
   * Nulls every entry and then the list itself, so any later call on this block throws
   * NullPointerException.
   */
  public void dispose()
  {
    if(items != null)
    {
      for(int i = 0; i < items.size(); i++)
      {
        Object item = items.elementAt(i);
        if(item != null && item instanceof TextItem)
          ((TextItem)item).dispose();
        items.setElementAt(null, i);
      }
      items = null;
    }
  }
}
