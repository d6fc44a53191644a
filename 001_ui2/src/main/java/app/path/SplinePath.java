/*
 * Stores a path read from a stream as evenly timed samples, along with per-segment lengths and
 * running arc distances. Each sample is either a 3D position with a quaternion rotation or, for a
 * projected path, a 2D screen point computed once through a camera rig. The constructor reads a
 * property list, a name and sampleCount transforms, keeping every step-th one and optionally
 * storing them in reverse order. A time in seconds becomes a sample index and fraction through
 * sampleRate: sampleInto blends neighbouring samples, linearly for position and spherically for
 * rotation, and distanceAt turns the same split into arc distance. nearestDistance narrows down
 * the two samples closest to a point and measures along their segment.
 */
package app.path;

import render3d.CameraRig;
import render3d.Quaternion;
import render3d.SceneNode;
import scene.SceneDataLoader;

import java.io.DataInputStream;
import java.io.IOException;

public final class SplinePath
{
	public String name;
	/**
	 * 3D sample positions (x, y, z) and quaternions (x, y, z, w), one per kept sample; both stay
	 * null for a projected path, which fills screenPositions instead.
	 */
	private float[][] positions;
	private float[][] rotations;
	private short[][] screenPositions;
	/**
	 * segmentLengths[i] is the distance from sample i to sample i+1, with the last entry repeating
	 * the one before it; cumulative[i] is the arc distance up to sample i.
	 */
	private float[] segmentLengths;
	private float[] cumulative;
	/**
	 * Kept samples per second: the file rate divided by the decimation step.
	 */
	private float sampleRate;
	public float duration;
	public float length;
	/**
	 * Used only by timeToIndex.
	 */
	private int speed;
	/**
	 * Value of the "s" property from the stream, or -1 when the path has none.
	 */
	private int loopIndex;
	
	public int getLoopStart() {
		if (this.loopIndex == -1) {
			return -1;
		}
		// The result goes through timeToIndex; for example, frame 5 with 11 segment slots, speed
		// 100 and sampleRate 10 gives 5*1000*11/1000 = 55.
		return this.timeToIndex((float)this.loopIndex);
	}
	
	public SceneNode sample(final float timeSeconds) {
		// Poses a new node at the first sample; this needs the 3D arrays.
		final int index = (int)(0.0f * this.sampleRate);
		final float delta = 0.0f * this.sampleRate - index;
		final SceneNode sceneNode = new SceneNode(false);
		this.evaluate(sceneNode, index, delta);
		return sceneNode;
	}
	
	public void sampleInto(final SceneNode sceneNode, final float timeSeconds) {
		// Splits the time into a sample index and a fraction: with sampleRate 10, 0.37 s gives
		// index 3 and fraction 0.7. Times past the end clamp to the last sample.
		final int index = (int)(timeSeconds * this.sampleRate);
		final float delta = timeSeconds * this.sampleRate - index;
		if (this.positions == null || this.rotations == null) {
			if (this.screenPositions == null) {
				return;
			}
			if (index == 0 && delta == 0.0f) {
				sceneNode.screenPos = this.screenPositions[0];
				return;
			}
			if (index >= this.screenPositions.length - 1 || (index == this.screenPositions.length - 1 && delta == 1.0f)) {
				sceneNode.screenPos = this.screenPositions[this.screenPositions.length - 1];
				return;
			}
			sceneNode.screenPos = MathUtil.interpolate(this.screenPositions[index], this.screenPositions[index + 1], delta);
		}
		else {
			this.evaluate(sceneNode, index, delta);
		}
	}
	
	public int timeToIndex(final float frame) {
		return (int)(frame * 1000.0f * this.segmentLengths.length / (this.speed * this.sampleRate));
	}
	
	/**
	 * Distance along the path for a time in seconds; for example a sample rate of 10 and t=0.25
	 * gives cumulative[2] plus half of segmentLengths[2].
	 */
	public float distanceAt(final float seconds) {
		final int index = (int)(seconds * this.sampleRate);
		final float fraction = seconds * this.sampleRate - index;
		// Times at or past the last segment return the full length.
		if (index >= this.segmentLengths.length - 1) {
			return this.cumulative[this.segmentLengths.length - 1];
		}
		return this.cumulative[index] + this.segmentLengths[index] * fraction;
	}
	
	/**
	 * Uses only the x and z components. It returns -1 if there are no 3D positions or if the point
	 * is farther than maxDistance from the chosen segment; otherwise it returns the arc distance to the
	 * foot of the perpendicular.
	 */
	public float nearestDistance(final float[] point, final int sampleCount, final float maxDistance, final boolean b) {
		if (this.positions == null) {
			return -1.0f;
		}
		// The first pass uses positions.length-2 steps, so it checks every sample. Later passes
		// check about 11 points between the two current bounds and stop when the bounds are
		// adjacent or no longer shrink.
		int[] range = this.nearestRange(point, 0, this.positions.length - 1, this.positions.length - 2, true);
		int lastWidth = -1;
		while (range != null && range[1] - range[0] > 1 && range[1] - range[0] != lastWidth) {
			lastWidth = range[1] - range[0];
			range = this.nearestRange(point, range[0], range[1], 10, false);
		}
		if (range == null) {
			return -1.0f;
		}
		if (range[0] == range[1]) {
			return this.cumulative[range[0]];
		}
		// The point is given as (x, z) in point[0] and point[1] and is compared against the x and
		// z of each position.
		final float[] start = this.positions[range[0]];
		final float[] end = this.positions[range[1]];
		final float dx = point[0] - start[0];
		final float dz = point[1] - start[2];
		final float segmentX = end[0] - start[0];
		final float segmentZ = end[2] - start[2];
		// The cross product divided by the segment length gives the squared perpendicular offset,
		// and Pythagoras gives the distance along the segment. For example, start (0,0), end (4,0)
		// and point (3,1) give cross 4, lengthSquared 16, offset 1 and along sqrt(9+1-1)=3.
		final float cross = dz * segmentX - dx * segmentZ;
		final float lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
		// A zero-length segment has no direction, so it counts as no match.
		if (lengthSquared == 0.0f) {
			return -1.0f;
		}
		final float offsetSquared = cross * cross / lengthSquared;
		if (offsetSquared > maxDistance * maxDistance) {
			return -1.0f;
		}
		return this.cumulative[range[0]] + (float)Math.sqrt(dx * dx + dz * dz - offsetSquared);
	}
	
	/**
	 * Returns the indices of the two closest samples found, in ascending order. With widen, the
	 * nearer one is pushed away from the other by a third of the step, clamped to the array, so
	 * the next pass keeps some slack around it.
	 */
	private int[] nearestRange(final float[] point, final int from, final int to, final int steps, final boolean widen) {
		if (this.positions == null) {
			return null;
		}
		// Scans about steps+1 evenly spaced samples between from and to and returns the closest two, in
		// ascending order.
		int step = (to - from) / (steps + 1);
		if (step < 1) {
			step = 1;
		}
		float nearestSquared = Float.MAX_VALUE;
		float secondSquared = Float.MAX_VALUE;
		int nearest = from;
		int second = to;
		// From 0 to 100 with 10 steps, step is 100/11=9 and indices 0, 9, ..., 99 are checked; an
		// index past the end is clamped to the last sample.
		for (int count = (to - from) / step, i = 0; i <= count; ++i) {
			int index = from + i * step;
			if (index >= this.positions.length) {
				index = this.positions.length - 1;
			}
			if (this.positions[index] != null) {
				if (this.positions[index] == null) {
					return null;
				}
				final float dx = point[0] - this.positions[index][0];
				final float dz = point[1] - this.positions[index][2];
				final float distanceSquared = dx * dx + dz * dz;
				// A new nearest demotes the old nearest to second place when it was closer than
				// the current second.
				if (nearestSquared > distanceSquared) {
					if (secondSquared > nearestSquared) {
						secondSquared = nearestSquared;
						second = nearest;
					}
					nearestSquared = distanceSquared;
					nearest = index;
				}
				else if (secondSquared > distanceSquared) {
					secondSquared = distanceSquared;
					second = index;
				}
			}
		}
		final int margin = step / 3;
		if (nearest > second) {
			if (widen) {
				nearest += margin;
				if (nearest >= this.positions.length) {
					nearest = this.positions.length - 1;
				}
			}
			return new int[] { second, nearest };
		}
		if (widen) {
			nearest -= margin;
			if (nearest < 0) {
				nearest = 0;
			}
		}
		return new int[] { nearest, second };
	}
	
	private void evaluate(final SceneNode sceneNode, final int index, final float fraction) {
		// The ends return the stored poses, and anything past the last sample clamps to it.
		if (index == 0 && fraction == 0.0f) {
			sceneNode.setPose(this.positions[0], this.rotations[0]);
			return;
		}
		if (index >= this.positions.length - 1 || (index == this.positions.length - 1 && fraction == 1.0f)) {
			sceneNode.setPose(this.positions[this.positions.length - 1], this.rotations[this.rotations.length - 1]);
			return;
		}
		final float[] from = this.positions[index];
		final float[] fromRotation = this.rotations[index];
		final float[] to = this.positions[index + 1];
		final float[] toRotation = this.rotations[index + 1];
		sceneNode.translation.x = from[0] + (to[0] - from[0]) * fraction;
		sceneNode.translation.y = from[1] + (to[1] - from[1]) * fraction;
		sceneNode.translation.z = from[2] + (to[2] - from[2]) * fraction;
		// spherical interpolation between the two stored rotations
		final Quaternion rotation = sceneNode.rotation;
		final float x0 = fromRotation[0];
		final float y0 = fromRotation[1];
		final float z0 = fromRotation[2];
		final float w0 = fromRotation[3];
		float x1 = toRotation[0];
		float y1 = toRotation[1];
		float z1 = toRotation[2];
		float w1 = toRotation[3];
		double dot = x0 * x1 + y0 * y1 + z0 * z1 + w0 * w1;
		// Flipping the target quaternion when the dot product is negative takes the shorter of the
		// two equivalent arcs.
		if (dot < 0.0) {
			dot = -dot;
			x1 = -x1;
			y1 = -y1;
			z1 = -z1;
			w1 = -w1;
		}
		double weight0;
		double weight1;
		// The angle is read from MathUtil.angles, indexed by the dot product scaled to the table
		// size. When the rotations are nearly equal the sine would be tiny, so plain linear
		// weights are used instead.
		if (1.0 - dot > 0.01) {
			final double angle = MathUtil.angles[(int)(dot * (MathUtil.angles.length - 1))];
			final double sin = Math.sin(angle);
			weight0 = Math.sin((1.0 - fraction) * angle) / sin;
			weight1 = Math.sin(fraction * angle) / sin;
		}
		else {
			weight0 = 1.0 - fraction;
			weight1 = fraction;
		}
		rotation.x = (float)(weight0 * x0 + weight1 * x1);
		rotation.y = (float)(weight0 * y0 + weight1 * y1);
		rotation.z = (float)(weight0 * z0 + weight1 * z1);
		rotation.w = (float)(weight0 * w0 + weight1 * w1);
		// Rebuilds the node's transform from the new translation and rotation.
		sceneNode.updateTransform();
	}
	
	public SplinePath(final DataInputStream in, final int speed, final int sampleCount, final float rate, final byte format, final float distanceScale, final boolean reversed, final boolean projected, final CameraRig camera, final int step) {
		this.length = 0.0f;
		this.loopIndex = -1;
		try {
			this.speed = speed;
			// Only the "s" property is kept, as the loop index; other keys are read and ignored so
			// the stream stays aligned.
			for (short propertyCount = in.readShort(), i = 0; i < propertyCount; ++i) {
				final String key = SceneDataLoader.readString(in);
				final short value = in.readShort();
				if (key.equals("s")) {
					this.loopIndex = value;
				}
			}
			this.name = SceneDataLoader.readString(in);
			if (!projected) {
				if (step != 1) {
					// With decimation step, only every step-th of the sampleCount stored samples is kept, giving
					// (sampleCount-1)/step+1 slots.
					this.positions = new float[(sampleCount - 1) / step + 1][3];
					this.rotations = new float[(sampleCount - 1) / step + 1][4];
					this.segmentLengths = new float[(sampleCount - 1) / step + 1];
					this.cumulative = new float[(sampleCount - 1) / step + 1];
				}
				else {
					this.positions = new float[sampleCount][3];
					this.rotations = new float[sampleCount][4];
					this.segmentLengths = new float[sampleCount];
					this.cumulative = new float[sampleCount];
				}
			}
			else if (step != 1) {
				this.screenPositions = new short[(sampleCount - 1) / step + 1][];
				this.segmentLengths = new float[(sampleCount - 1) / step + 1];
				this.cumulative = new float[(sampleCount - 1) / step + 1];
			}
			else {
				this.screenPositions = new short[sampleCount][];
				this.segmentLengths = new float[sampleCount];
				this.cumulative = new float[sampleCount];
			}
			// duration is (slots-1)/sampleRate: a file rate of 30 with step 3 gives 10 samples per
			// second, and 4 slots give 0.3 s.
			this.sampleRate = rate / step;
			this.duration = (this.segmentLengths.length - 1) / this.sampleRate;
			SceneNode previous = null;
			if (reversed) {
				final Quaternion halfTurn = new Quaternion(0.0f, 180.0f, 0.0f);
				// Reading from the last index down stores the samples in reverse order, each
				// turned by the halfTurn quaternion; segmentLengths[i] then measures from slot i
				// to the following slot, which was read first.
				for (int i = sampleCount - 1; i >= 0; --i) {
					final SceneNode transform = SceneDataLoader.readTransform(in, format, distanceScale);
					// Every transform is read even when decimation drops it, so the stream moves
					// past it.
					if (step == 1 || i % step == 0) {
						if (step != 1 && i % step == 0) {
							// The loop counter is divided by step to get the storage slot and
							// multiplied back afterwards, so the loop continues from the original
							// index: with step 3, samples 0, 3, 6 and 9 land in slots 0 to 3.
							i /= step;
						}
						transform.applyRotation(halfTurn);
						if (previous != null) {
							this.segmentLengths[i] = previous.translation.subtract(-1, transform.translation).length();
						}
						previous = transform;
						if (!projected) {
							this.positions[i] = transform.translation.toArray();
							this.rotations[i] = transform.rotation.toArray();
						}
						else {
							transform.project(camera);
							this.screenPositions[i] = new short[] { transform.screenPos[0], transform.screenPos[1] };
						}
						if (step != 1) {
							i *= step;
						}
					}
				}
			}
			else {
				for (int i = 0; i < sampleCount; ++i) {
					final SceneNode transform = SceneDataLoader.readTransform(in, format, distanceScale);
					if (step == 1 || i % step == 0) {
						if (step != 1 && i % step == 0) {
							i /= step;
						}
						if (previous != null) {
							this.segmentLengths[i - 1] = previous.translation.subtract(-1, transform.translation).length();
						}
						previous = transform;
						if (!projected) {
							this.positions[i] = transform.translation.toArray();
							this.rotations[i] = transform.rotation.toArray();
						}
						else {
							transform.project(camera);
							this.screenPositions[i] = new short[] { transform.screenPos[0], transform.screenPos[1] };
						}
						if (step != 1) {
							i *= step;
						}
					}
				}
			}
			// Running totals: cumulative[i] is the sum of the segments before i, and length ends
			// up as the total.
			for (int i = 0; i < this.segmentLengths.length; ++i) {
				this.cumulative[i] = this.length;
				this.length += this.segmentLengths[i];
			}
			// The last slot never gets a measured length, so it copies the previous segment's
			// length, taken from the totals.
			this.segmentLengths[this.segmentLengths.length - 1] = this.cumulative[this.segmentLengths.length - 1] - this.cumulative[this.segmentLengths.length - 2];
		}
		catch (IOException ex) {
			// If a read fails, the message is printed and the object keeps whatever was filled in
			// so far.
			System.out.println(new StringBuffer().append("SG_Path constructor: ioex: ").append(ex.getMessage()).toString());
		}
		catch (Exception ex2) {
			System.out.println(new StringBuffer().append("SG_Path constructor: ex").append(ex2.getMessage()).toString());
		}
	}
}
