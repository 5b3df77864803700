/*
 * A single row in a TextBlock: either text in its own font at an x offset that may or may not
 * start a new row, or an indent item with no text or font that is painted as an icon.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.gui.Font;

class TextItem
{
  String text;
  Font font;
  int indent;
  boolean newLine;

  private final TextBlock owner;

  TextItem(TextBlock owner, String text, Font font, int indent, boolean newLine)
  {
    this.owner = owner;
    this.text = text;
    this.font = font;
    this.indent = indent;
    this.newLine = newLine;
  }


  TextItem(TextBlock owner, int indent)
  {
    this.owner = owner;
    this.indent = indent;
    this.newLine = false;
  }
  
  
  public void dispose()
  {
    text = null;
    font = null;
  }  
}
