/**
 * One race track: a polyline of points the cars follow. Tracks are read by Resources (three per
 * track resource 46 to 49). Units: a few hundred between points, a few thousand across.
 */
public final class Track {

	/** Points (x, y) of the line, in driving order. */
	public short[][] points;

	/** 1 when the last point joins the first (a loop), 0 for an open line. */
	public int closed;

	/** Index of the point where the start and finish line is. */
	public int startIndex;
}
