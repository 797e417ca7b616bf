import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * One car: the garage's rotating model (addPart, attach, setWear, setSelected, setAngle) and a
 * racer following a track's polyline. A racer is at a distance along its segment and a lateral
 * offset from the line (in half road widths, right positive); track coordinates have y up.
 * The race itself (speeds, steering, places) is run by GameState.
 */
public final class CarPart {
	/** Index of the point that starts the segment the car is on. */
	public int segment;
	/** The track driven. */
	public Track track;
	/** Heading in degrees: the car drives along (-cos, sin) of it, as the HUD's map expects. */
	public float heading;
	/** Position along the track in segments: segment plus the fraction of it driven. */
	public float progress;
	/** Whether the car has passed the start line at least once. */
	public boolean wrapped;
	/** Laps begun (0 on the grid, 1 once over the line), at most the race's laps. */
	public int lapCount;
	/** Whether the car has finished the race. */
	public boolean finished;
	/** Start lights: 0, 1, 2 while they count down, 3 from the go. */
	public int driveState;
	/** Top speed of each gear (HUD speed units); one entry for an opponent. */
	public float[] segmentScales = { 1.0f };
	/** Race time in ms once finished, -1 before. */
	public int value;
	/** Current speed (HUD units); the average speed once the race is handed over. */
	public float speed;

	/** Distance raced from the start line in track units, negative on the grid. */
	float distance;
	/** Offset from the line in half road widths, right positive. */
	float lateral;
	/** Top speed (HUD units), acceleration (units per second) and steering grip. */
	float topSpeed, accel, grip;

	/** The model in the 3D scene, or null. */
	private Group group;
	/** Distance driven along the current segment. */
	private float segmentPos;
	/** Length and unit direction of the current segment. */
	private float segLength, dirX, dirY;
	/** Start line crossings. */
	private int crossings;
	/** Position returned by position(). */
	private final float[] pos = new float[2];
	/** Scratch direction for bend(). */
	private static final float[] dir = new float[2];

	/**
	 * Position (x, y) on the track, the lateral offset included. The array is reused.
	 *
	 * @return x and y
	 */
	public float[] position() {
		if(track==null)
			return pos;
		short[] p = track.points[segment];
		float lat = lateral*GameState.ROAD_HALF_WIDTH;
		pos[0] = p[0]+dirX*segmentPos+dirY*lat;
		pos[1] = p[1]+dirY*segmentPos-dirX*lat;
		return pos;
	}

	/**
	 * Takes the model group of a car from a 3D node list.
	 *
	 * @param resourceId node list resource
	 * @param userId     user ID of the group, -1 for the first group
	 * @param shared     false to use a copy of the group
	 */
	public void addPart(int resourceId, int userId, boolean shared) {
		group = null;
		Object3D[] objects = Resources.loadObjects(resourceId);
		for(int i=0; objects!=null && i<objects.length && group==null; i++) {
			Object3D o = userId==-1 ? objects[i] : objects[i].find(userId);
			if(o instanceof Group && !(o instanceof World))
				group = (Group) o;
		}
		if(group!=null && !shared)
			group = (Group) group.duplicate();
	}

	/**
	 * Places the model and adds it to a world (taking it out of any group it was in).
	 *
	 * @param position x, y, z
	 * @param angle    turn about z in degrees
	 * @param world    world to add it to
	 */
	public void attach(float[] position, float angle, World world) {
		if(group==null)
			return;
		group.setTranslation(position[0], position[1], position[2]);
		setAngle(angle);
		Node parent = group.getParent();
		if(parent instanceof Group)
			((Group) parent).removeChild(group);
		if(world!=null)
			world.addChild(group);
	}

	/**
	 * Shows only the wear mesh of a level (user IDs 201 to 205 for the levels 0 to 4).
	 *
	 * @param level wear level
	 */
	public void setWear(int level) {
		if(group==null)
			return;
		for(int i=0; i<5; i++) {
			Object3D mesh = group.find(201+i);
			if(mesh instanceof Node)
				((Node) mesh).setRenderingEnable(i==level);
		}
	}

	/**
	 * Shows or hides the model.
	 *
	 * @param selected true to show it
	 */
	public void setSelected(boolean selected) {
		if(group!=null)
			group.setRenderingEnable(selected);
	}

	/**
	 * Turns the model about the z axis.
	 *
	 * @param angle degrees
	 */
	public void setAngle(float angle) {
		if(group!=null)
			group.setOrientation(angle, 0.0f, 0.0f, 1.0f);
	}

	/**
	 * Puts the car on the grid: back units behind the start line, at a lateral offset; it stands
	 * still with the lights at 0 and no time.
	 */
	void place(Track t, float back, float lane) {
		track = t;
		segment = t.startIndex;
		segmentPos = 0;
		distance = 0;
		while(back>0 && (t.closed==1 || segment>0)) {
			segment = Geom.wrapIndex(segment-1, t.points.length);
			float length = direction(segment, dir);
			float step = back<length ? back : length;
			segmentPos = length-step;
			distance -= step;
			back -= step;
		}
		crossings = distance<0 ? 0 : 1;
		wrapped = crossings>0;
		lapCount = crossings;
		lateral = lane;
		finished = false;
		value = -1;
		speed = 0;
		driveState = 0;
		updateSegment();
	}

	/**
	 * Drives forward along the line; passing the start line begins a lap, and passing it after
	 * the last lap (or reaching the end of an open track) finishes the race.
	 */
	void move(float ds, int laps) {
		segmentPos += ds;
		distance += ds;
		int last = track.points.length-(track.closed==1 ? 1 : 2);
		while(segmentPos>=segLength) {
			if(segment>=last && track.closed!=1) {
				distance -= segmentPos-segLength;
				segmentPos = segLength;
				finished = true;
				break;
			}
			segmentPos -= segLength;
			segment = Geom.wrapIndex(segment+1, track.points.length);
			updateSegment();
			if(segment==track.startIndex) {
				crossings++;
				wrapped = true;
				lapCount = crossings<laps ? crossings : laps;
				if(crossings>laps)
					finished = true;
			}
		}
		progress = segment+segmentPos/segLength;
	}

	/**
	 * Signed curvature of the line where the car is (1 / units, left bends positive): the turns
	 * at both ends of the segment, weighted by how near the car is to each.
	 */
	float bend() {
		float t = segmentPos/segLength;
		int n = track.points.length;
		float turn = 0;
		if(track.closed==1 || segment>0) {
			direction(Geom.wrapIndex(segment-1, n), dir);
			turn += (dir[0]*dirY-dir[1]*dirX)*(1-t);
		}
		if(track.closed==1 || segment<n-2) {
			direction(Geom.wrapIndex(segment+1, n), dir);
			turn += (dirX*dir[1]-dirY*dir[0])*t;
		}
		return turn/segLength;
	}

	/**
	 * Moves the model to the car's place on the track.
	 */
	void update3D() {
		if(group!=null) {
			position();
			group.setTranslation(pos[0], pos[1], 0.0f);
			setAngle(heading);
		}
	}

	/**
	 * Reads the current segment's length and direction, the heading and progress.
	 */
	private void updateSegment() {
		segLength = direction(segment, dir);
		dirX = dir[0];
		dirY = dir[1];
		heading = atan2(dirY, -dirX);
		progress = segment+segmentPos/segLength;
	}

	/**
	 * Unit direction of the segment starting at point i into out; returns its length (at least 1).
	 */
	private float direction(int i, float[] out) {
		short[] a = track.points[i];
		short[] b = track.points[Geom.wrapIndex(i+1, track.points.length)];
		out[0] = b[0]-a[0];
		out[1] = b[1]-a[1];
		float length = (float) Math.sqrt(out[0]*out[0]+out[1]*out[1]);
		Geom.normalize(out);
		return length<1 ? 1 : length;
	}

	/**
	 * Angle of (x, y) in degrees, -180 to 180, within about a quarter of a degree.
	 */
	private static float atan2(float y, float x) {
		float ax = Math.abs(x), ay = Math.abs(y);
		if(ax==0 && ay==0)
			return 0;
		float z = ax>=ay ? ay/ax : ax/ay;
		// atan(z) for 0 <= z <= 1, in degrees
		float a = (45.0f+15.64f*(1-z))*z;
		if(ay>ax)
			a = 90-a;
		if(x<0)
			a = 180-a;
		return y<0 ? -a : a;
	}
}
