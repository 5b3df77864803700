package prirotor.labeler;

import prirotor.PointArray;
import prirotor.misc.GeometryUtil;
import prirotor.util.CodecUtil;

/**
 * A piece of text that labels a line.
 */
public final class LabelCandidate extends Label {
	PointArray line;
	boolean visited = false;
	/**
	 * Squared distance between the first and the last point of the line.
	 */
	private int lengthSq;
	/**
	 * Largest squared deviation of the line from the chord of the label's span.
	 */
	private int maxDeviation;
	/**
	 * Previous label that is considered an extension of this.
	 */
	private LabelCandidate prev;
	/**
	 * Next label that is considered an extension of this.
	 */
	private LabelCandidate next;

	public LabelCandidate(PointArray line, short width, short height, String text, short priority, PositionTable glyphs) {
		super();
		this.line = line;
		this.width = width;
		this.height = height;
		this.text = text;
		this.priority = priority;
		this.glyphs = glyphs;
	}

	/**
	 * Chooses the span of the line around its longest segment, measures how far
	 * the line deviates from that span, and computes the label's score.
	 */
	public final void attach(LabelLayout layout) {
		// 90 percent of the width, squared to compare with squared segment lengths; width 50 gives
		// 45, so 2025.
		int min = width * 0x5a / 100;
		min *= min;
		int[] span = new int[2];
		int[] spanOut = span;
		PointArray points = line;
		// find longest segment
		int at = 0;
		int max = 0;
		// The line needs at least two points, because end starts at at+1. The strict > keeps the
		// first of equally long segments.
		for (int n = 1; n < points.getCount(); n++) {
			int len;
			if ((len = segmentLengthSq(points, n - 1, n)) > max) {
				at = n - 1;
				max = len;
			}
		}
		// widen the span until it is long enough for the label
		int start = at;
		int end = at + 1;
		int len = segmentLengthSq(this.line, start, end);
		// Grows the end first, then the start, one point per pass, until the chord reaches min or
		// both ends of the line are reached.
		while (len < min && (end < this.line.getCount() - 1 || start > 0)) {
			if (end < this.line.getCount() - 1) {
				++end;
				len = segmentLengthSq(this.line, start, end);
			}
			if (len < min && start != 0) {
				--start;
				len = segmentLengthSq(this.line, start, end);
			} else if (end >= this.line.getCount() - 1) {
				break;
			}
		}
		spanOut[0] = start;
		spanOut[1] = end;
		int first = span[0];
		int last = span[1];
		left = line.getX(span[0]);
		top = line.getY(span[0]);
		right = line.getX(span[1]);
		bottom = line.getY(span[1]);
		// Top and bottom swap with left and right, so they stay the y values of the same endpoints
		// rather than a min and max.
		if (right < left) {
			int swap = right;
			right = left;
			left = swap;
			swap = bottom;
			bottom = top;
			top = swap;
		}
		maxDeviation = 0;
		for (int n = first + 1; n < last; n++) {
			int px = line.getX(n);
			int py = line.getY(n);
			int ax = line.getX(first);
			int ay = line.getY(first);
			int bx = line.getX(last);
			int by = line.getY(last);
			int nx = -(by - ay);
			int ny = bx - ax;
			int normSq = nx * nx + ny * ny;
			int dx = px - ax;
			int dy = py - ay;
			int deviation;
			if (normSq == 0) {
				deviation = dx * dx + dy * dy;
			} else {
				int dot = nx * dx + ny * dy;
				// Squared distance from the chord: n is perpendicular to it, so dot²/|n|². Chord
				// (0,0)-(10,0), point (5,3): n=(0,10), dot=30, 900/100=9.
				deviation = dot * dot / normSq;
			}
			if (deviation > maxDeviation) {
				maxDeviation = deviation;
			}
		}
		// store deviation & length of feature
		int lastPoint = line.getCount() - 1;
		int spanX = line.getX(lastPoint) - line.getX(0);
		int spanY = line.getY(lastPoint) - line.getY(0);
		lengthSq = spanX * spanX + spanY * spanY;
		if (width > 0) {
			// Squared length as a percentage of squared width: width 40, lengthSq 3200 gives 200.
			len = lengthSq * 100 / (width * width);
		} else {
			len = 0;
		}
		score = len - 5 * maxDeviation;
		if (layout.getReady()) {
			if (layout.isPointOutside(left, top) || layout.isPointOutside(right, bottom)) {
				// An end outside the layout cancels the length bonus, leaving only the deviation
				// penalty.
				score -= len;
			}
		}
	}

	/**
	 * Does label placement logic.
	 */
	public final boolean place(int index, LabelLayout layout, int state) {
		if (state == -1) {
			return false;
		}
		boolean visible = false;
		// Lines whose ends are within 2 units never get a label.
		if (lengthSq <= 4) {
			return false;
		}
		int min = width * width;
		boolean fits;
		if (lengthSq >= min && maxDeviation < height) {
			fits = true;
		} else {
			int[] startPoint = { left, top };
			int[] endPoint = { right, bottom };
			// extend works on copies, so a failed attempt leaves the label's ends unchanged.
			fits = extend(layout, this, true, startPoint, this, false, endPoint);
			if (fits) {
				left = startPoint[0];
				top = startPoint[1];
				right = endPoint[0];
				bottom = endPoint[1];
			}
		}
		if (fits) {
			// rotate and adjust label position
			int dx = right - this.left;
			int dy = this.bottom - this.top;
			int length;
			// Coincident ends would divide by zero below.
			if ((length = (int) Math.sqrt(dx * dx + dy * dy)) == 0) {
				length = 1;
			}
			// Percentage of the span cut from each end so the rest matches the width: length 100,
			// width 60 gives 20. A label wider than its span makes trim negative and moves the
			// ends outwards.
			int trim = 100 * (length - this.width) / 2 / length;
			this.left += dx * trim / 100;
			this.top += dy * trim / 100;
			this.right -= dx * trim / 100;
			this.bottom -= dy * trim / 100;
			if (this.right < this.left) {
				int swap = this.right;
				this.right = this.left;
				this.left = swap;
				swap = this.bottom;
				this.bottom = this.top;
				this.top = swap;
			}
			this.drawX = (this.left + this.right) / 2;
			this.drawY = (this.top + this.bottom) / 2;
			// The factor is 1800/π, so a radian result becomes tenths of a degree.
			this.offset = (short)(572.9577951308232 * CodecUtil.atan2(this.top - this.bottom, this.right - this.left));
			// hide label if off screen, or too close to another label
			if (layout.getBorder()) {
				int minY = Math.min(top, bottom);
				int maxY = Math.max(top, bottom);
				// Inflated by half the height on every side, so a label partly on screen still
				// counts as inside.
				if (layout.isRectOutside(left - height / 2, minY - height / 2, right + height / 2,
						maxY + height / 2)) {
					hidden = true;
					return false;
				} else {
					visible = true;
				}
			} else {
				visible = true;
			}
			if (visible) {
				// getPadding must be at least 2, or the divisor is 0.
				int spacing = height / (layout.getPadding() / 2);
				alignment = (byte)GeometryUtil.zoomStepFor(left, top, right, bottom, height / 3, spacing);
				if (layout.overlapsPlaced(this)) {
					// Neighbours pulled into this attempt are unhidden so they can be placed on
					// their own.
					markVisited(false);
					return false;
				}
				// Neighbours the label now runs along are hidden; this label is then shown.
				markVisited(true);
				hidden = false;
				layout.hideDuplicates(index, text);
				layout.markPlaced(this);
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the visited flag and sets the hidden flag along the chain of
	 * visited neighbouring labels.
	 */
	private void markVisited(boolean hide) {
		LabelCandidate current = this;
		while (true) {
			current.visited = false;
			current.hidden = hide;
			// visited is cleared before recursing, so each label is handled once and the walk
			// stops at labels outside the chain.
			if (current.prev != null && current.prev.visited) {
				current.prev.markVisited(hide);
			}
			if (current.next != null && current.next.visited) {
				current = current.next;
				continue;
			}
			break;
		}
	}

	/**
	 * Extends the label span along neighbouring lines until it is as long as
	 * the label is wide.
	 *
	 * @param from the label whose end is extended.
	 * @param atStart true if extending from the start of {@code from}.
	 * @param endPoint the {x, y} end point that is moved along the neighbour.
	 * @param other the label whose other end may be extended afterwards, or null.
	 * @param otherAtStart true if {@code other} is extended from its start.
	 * @param otherPoint the {x, y} point at the opposite end of the span.
	 * @return true if the span became long enough.
	 */
	private boolean extend(LabelLayout layout, LabelCandidate from, boolean atStart, int[] endPoint,
			LabelCandidate other, boolean otherAtStart, int[] otherPoint) {
		LabelLayout lay = layout;
		boolean fwd = atStart;
		LabelCandidate cur = from;
		LabelCandidate found = null;
		LabelCandidate prevCand;
		LabelCandidate nextCand;
		if (fwd) {
			if (cur.prev != null) {
				prevCand = cur.prev;
				if (!prevCand.hidden && !prevCand.visited) {
					found = prevCand;
				} else {
					found = null;
				}
			} else {
				int x = cur.line.getX(0);
				int y = cur.line.getY(0);
				// A neighbour found here is linked both ways; the back link's side depends on
				// whether its first point is the joining point.
				if ((found = lay.findNearbyFeature(x, y, this)) != null) {
					cur.prev = found;
					if (found.line.getX(0) == x && found.line.getY(0) == y) {
						found.prev = cur;
					} else {
						found.next = cur;
					}
				}
				// Hidden or visited neighbours stay linked but are not used.
				if (found != null && (found.hidden || found.visited)) {
					found = null;
				}
			}
		} else {
			if (cur.next != null) {
				nextCand = cur.next;
				if (!nextCand.hidden && !nextCand.visited) {
					found = nextCand;
				} else {
					found = null;
				}
			} else {
				int x = cur.line.getX(cur.line.getCount() - 1);
				int y = cur.line.getY(cur.line.getCount() - 1);
				if ((found = lay.findNearbyFeature(x, y, this)) != null) {
					cur.next = found;
					if (found.line.getX(0) == x && found.line.getY(0) == y) {
						found.prev = cur;
					} else {
						found.next = cur;
					}
				}
				if (found != null && (found.hidden || found.visited)) {
					found = null;
				}
			}
		}

		// fill points until the label length can be met
		if (found == null) {
			boolean extended;
			if (other != null) {
				// other is passed as null so the retry cannot bounce back to this end.
				extended = extend(layout, other, otherAtStart, otherPoint, null, true, endPoint);
			} else {
				extended = false;
			}
			// Threshold is width²/8, so the span must reach about 0.35 of the width; width 80
			// needs 800, about 28 units.
			if (!extended && squaredDistance(endPoint, otherPoint) >= width * width * 2 / 16) {
				// push the end point outwards by a quarter of the span
				int dx = otherPoint[0] - endPoint[0];
				int dy = otherPoint[1] - endPoint[1];
				endPoint[0] -= dx / 4;
				endPoint[1] -= dy / 4;
				extended = true;
			}
			return extended;
		} else {
			LabelCandidate chosen = found;
			nextCand = found;
			boolean linkedAtStart = nextCand.prev == from;
			int count = nextCand.line.getCount();
			// Neighbour points must stay within half the label height of the current chord.
			int maxDistSq = height * height / 4;
			if (linkedAtStart) {
				// Walks away from the joined end: forwards if linked at the neighbour's start,
				// otherwise backwards from its second-to-last point.
				for (int n = 1; n < count; n++) {
					int px = nextCand.line.getX(n);
					int py = nextCand.line.getY(n);
					if (GeometryUtil.distanceSquaredToSegment(px, py, left, top, right, bottom) > maxDistSq) {
						chosen = null;
						break;
					} else {
						endPoint[0] = px;
						endPoint[1] = py;
						if (squaredDistance(endPoint, otherPoint) >= width * width) {
							return true;
						}
					}
				}
			} else {
				for (int n = count - 2; n >= 0; n--) {
					int px = nextCand.line.getX(n);
					int py = nextCand.line.getY(n);
					if (GeometryUtil.distanceSquaredToSegment(px, py, left, top, right, bottom) > maxDistSq) {
						chosen = null;
						break;
					} else {
						endPoint[0] = px;
						endPoint[1] = py;
						if (squaredDistance(endPoint, otherPoint) >= width * width) {
							return true;
						}
					}
				}
			}
			// Marked visited so a loop of linked lines is not walked twice.
			boolean extended = chosen != null || other != null;
			nextCand.visited = true;
			if (extended) {
				if (other == null) {
					extended = extend(layout, chosen, !linkedAtStart, endPoint, null, otherAtStart, otherPoint);
				} else {
					// Roles swap, so the next call extends the opposite end and keeps chosen as
					// the one to continue from.
					extended = extend(layout, other, otherAtStart, otherPoint, chosen, !linkedAtStart, endPoint);
				}
			}
			return extended;
		}
	}

	private static int squaredDistance(int[] pa0, int[] pa1) {
		int dx = pa1[0] - pa0[0];
		int dy = pa1[1] - pa0[1];
		return dx * dx + dy * dy;
	}

	private static final int segmentLengthSq(PointArray pa, int i, int j) {
		int x1 = pa.getX(j);
		int y1 = pa.getY(j);
		int x2 = pa.getX(i);
		int y2 = pa.getY(i);
		int dx, dy;
		return (dx = x2 - x1) * dx + (dy = y2 - y1) * dy;
	}
}
