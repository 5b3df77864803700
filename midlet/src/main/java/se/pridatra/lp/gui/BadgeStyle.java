package se.pridatra.lp.gui;

/**
 * The text and colours of a traffic message's badge (util.TrafficMessage.paintBadge): the outer
 * colour fills the box, the inner colour its inset, and the text is drawn in textColor.
 */
public class BadgeStyle {
	public String text = null;
	public int innerColor = 0;
	public int textColor = 0;
	public int outerColor = 0;
}
