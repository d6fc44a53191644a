package app.path;

import render3d.CameraRig;
import render3d.Quaternion;
import render3d.SceneNode;
import scene.SceneDataLoader;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Path sampled at a fixed rate: either 3D poses or pre-projected screen points, with per-segment
 * lengths and their running sum for distance queries.
 */
public final class SplinePath
{
	public String name;
	private float[][] positions;
	private float[][] rotations;
	private short[][] screenPositions;
	private float[] segmentLengths;
	private float[] cumulative;
	private float sampleRate;
	public float duration;
	public float length;
	private int speed;
	private int loopIndex;
	
	/**
	 * loopIndex is read from the "s" property and is converted through timeToIndex, not used
	 * directly; -1 means no loop.
	 */
	public int getLoopStart() {
		if (this.loopIndex == -1) {
			return -1;
		}
		return this.timeToIndex((float)this.loopIndex);
	}
	
	/**
	 * The time argument is ignored, so this always returns the first pose; it requires 3D
	 * positions.
	 */
	public SceneNode sample(final float timeSeconds) {
		final int index0 = (int)(0.0f * this.sampleRate);
		final float delta = 0.0f * this.sampleRate - index0;
		final int index = index0;
		SplinePath path = this;
		final SceneNode sceneNode = new SceneNode(false);
		path.evaluate(sceneNode, index, delta);
		return sceneNode;
	}
	
	public void sampleInto(final SceneNode sceneNode, final float timeSeconds) {
		final int index = (int)(timeSeconds * this.sampleRate);
		final float delta = timeSeconds * this.sampleRate - index;
		if (this.positions == null || this.rotations == null) {
			if (this.screenPositions == null) {
				return;
			}
			final float n = delta;
			final int n2 = index;
			final SceneNode sceneNode2 = sceneNode;
			final SplinePath splinePath = this;
			if (n2 == 0 && n == 0.0f) {
				sceneNode2.screenPos = splinePath.screenPositions[0];
				return;
			}
			// Time past the last sample clamps to the final point; values in between are linearly
			// interpolated.
			if (n2 >= splinePath.screenPositions.length - 1 || (n2 == splinePath.screenPositions.length - 1 && n == 1.0f)) {
				sceneNode2.screenPos = splinePath.screenPositions[splinePath.screenPositions.length - 1];
				return;
			}
			sceneNode2.screenPos = MathUtil.interpolate(splinePath.screenPositions[n2], splinePath.screenPositions[n2 + 1], n);
		}
		else {
			this.evaluate(sceneNode, index, delta);
		}
	}
	
	public int timeToIndex(final float n) {
		return (int)(n * 1000.0f * this.segmentLengths.length / (this.speed * this.sampleRate));
	}
	
	/**
	 * Distance along the path for a time in seconds; for example a sample rate of 10 and t=0.25
	 * gives cumulative[2] plus half of segmentLengths[2].
	 */
	public float distanceAt(final float n) {
		final int n2 = (int)(n * this.sampleRate);
		final float n3 = n * this.sampleRate - n2;
		if (n2 >= this.segmentLengths.length - 1) {
			return this.cumulative[this.segmentLengths.length - 1];
		}
		return this.cumulative[n2] + this.segmentLengths[n2] * n3;
	}
	
	/**
	 * Uses only the x and z components. It returns -1 if there are no 3D positions or if the point
	 * is farther than n2 from the chosen segment; otherwise it returns the arc distance to the
	 * foot of the perpendicular.
	 */
	public float nearestDistance(final float[] array, final int n, final float n2, final boolean b) {
		if (this.positions == null) {
			return -1.0f;
		}
		int[] array2 = this.nearestRange(array, 0, this.positions.length - 1, this.positions.length - 2, true);
		int n3 = -1;
		// Narrows a coarse bracket by resampling until neighbours are adjacent or the width stops
		// shrinking.
		while (array2 != null && array2[1] - array2[0] > 1 && array2[1] - array2[0] != n3) {
			n3 = array2[1] - array2[0];
			array2 = this.nearestRange(array, array2[0], array2[1], 10, false);
		}
		if (array2 == null) {
			return -1.0f;
		}
		if (array2[0] == array2[1]) {
			return this.cumulative[array2[0]];
		}
		final float[] array3 = this.positions[array2[0]];
		final float[] array4 = this.positions[array2[1]];
		final float n4 = array[0] - array3[0];
		final float n5 = array[1] - array3[2];
		final float n6 = array4[0] - array3[0];
		final float n7 = array4[2] - array3[2];
		// The cross product squared over the length squared gives the squared perpendicular
		// distance to the segment line.
		final float n8 = n5 * n6 - n4 * n7;
		final float n9 = n6 * n6 + n7 * n7;
		if (n9 == 0.0f) {
			return -1.0f;
		}
		final float n10 = n8 * n8 / n9;
		if (n10 > n2 * n2) {
			return -1.0f;
		}
		return this.cumulative[array2[0]] + (float)Math.sqrt(n4 * n4 + n5 * n5 - n10);
	}
	
	private int[] nearestRange(final float[] array, final int n, final int n2, final int a, final boolean b) {
		if (this.positions == null) {
			return null;
		}
		// Scans about a+1 evenly spaced samples between n and n2 and returns the closest two, in
		// ascending order.
		int n3 = (n2 - n) / (a + 1);
		if (n3 < 1) {
			n3 = 1;
		}
		float n4 = Float.MAX_VALUE;
		float n5 = Float.MAX_VALUE;
		int n6 = n;
		int n7 = n2;
		for (int n8 = (n2 - n) / n3, i = 0; i <= n8; ++i) {
			int n9 = n + i * n3;
			if (n9 >= this.positions.length) {
				n9 = this.positions.length - 1;
			}
			if (this.positions[n9] != null) {
				if (this.positions[n9] == null) {
					return null;
				}
				final float n10 = array[0] - this.positions[n9][0];
				final float n11 = array[1] - this.positions[n9][2];
				final float n12 = n10 * n10 + n11 * n11;
				if (n4 > n12) {
					if (n5 > n4) {
						n5 = n4;
						n7 = n6;
					}
					n4 = n12;
					n6 = n9;
				}
				else if (n5 > n12) {
					n5 = n12;
					n7 = n9;
				}
			}
		}
		// On the first coarse pass the nearest end is widened by a third of the step so the true
		// minimum is not cut off.
		final int n13 = n3 / 3;
		if (n6 > n7) {
			if (b) {
				n6 += n13;
				if (n6 >= this.positions.length) {
					n6 = this.positions.length - 1;
				}
			}
			return new int[] { n7, n6 };
		}
		if (b) {
			n6 -= n13;
			if (n6 < 0) {
				n6 = 0;
			}
		}
		return new int[] { n6, n7 };
	}
	
	private void evaluate(final SceneNode sceneNode, final int n, final float n2) {
		if (n == 0 && n2 == 0.0f) {
			sceneNode.setPose(this.positions[0], this.rotations[0]);
			return;
		}
		if (n >= this.positions.length - 1 || (n == this.positions.length - 1 && n2 == 1.0f)) {
			sceneNode.setPose(this.positions[this.positions.length - 1], this.rotations[this.rotations.length - 1]);
			return;
		}
		final float[] array = this.positions[n];
		final float[] array2 = this.rotations[n];
		final float[] array3 = this.positions[n + 1];
		final float[] array4 = this.rotations[n + 1];
		sceneNode.translation.x = array[0] + (array3[0] - array[0]) * n2;
		sceneNode.translation.y = array[1] + (array3[1] - array[1]) * n2;
		sceneNode.translation.z = array[2] + (array3[2] - array[2]) * n2;
		// spherical interpolation between the two stored rotations
		final Quaternion rotation = sceneNode.rotation;
		final float n3 = n2;
		final float n4 = array2[0];
		final float n5 = array2[1];
		final float n6 = array2[2];
		final float n7 = array2[3];
		float n8 = array4[0];
		float n9 = array4[1];
		float n10 = array4[2];
		float n11 = array4[3];
		double n12 = n4 * n8 + n5 * n9 + n6 * n10 + n7 * n11;
		// Flips one quaternion when the dot product is negative so interpolation takes the shorter
		// arc.
		if (n12 < 0.0) {
			n12 = -n12;
			n8 = -n8;
			n9 = -n9;
			n10 = -n10;
			n11 = -n11;
		}
		double n13;
		double n14;
		// Near-identical rotations use linear weights to avoid dividing by a sine close to zero.
		if (1.0 - n12 > 0.01) {
			final double n15 = MathUtil.angles[(int)(n12 * (MathUtil.angles.length - 1))];
			final double sin = Math.sin(n15);
			n13 = Math.sin((1.0 - n3) * n15) / sin;
			n14 = Math.sin(n3 * n15) / sin;
		}
		else {
			n13 = 1.0 - n3;
			n14 = n3;
		}
		rotation.x = (float)(n13 * n4 + n14 * n8);
		rotation.y = (float)(n13 * n5 + n14 * n9);
		rotation.z = (float)(n13 * n6 + n14 * n10);
		rotation.w = (float)(n13 * n7 + n14 * n11);
		sceneNode.updateTransform();
	}
	
	public SplinePath(final DataInputStream dataInputStream, final int speed, final int n, final float n2, final byte b, final float n3, final boolean b2, final boolean b3, final CameraRig cameraRig, final int n4) {
		this.length = 0.0f;
		this.loopIndex = -1;
		try {
			this.speed = speed;
			for (short readShort = dataInputStream.readShort(), n5 = 0; n5 < readShort; ++n5) {
				final String string = SceneDataLoader.readString(dataInputStream);
				final short readShort2 = dataInputStream.readShort();
				if (string.equals("s")) {
					this.loopIndex = readShort2;
				}
			}
			this.name = SceneDataLoader.readString(dataInputStream);
			if (!b3) {
				if (n4 != 1) {
					// With decimation n4, only every n4-th of the n stored samples is kept, giving
					// (n-1)/n4+1 slots.
					this.positions = new float[(n - 1) / n4 + 1][3];
					this.rotations = new float[(n - 1) / n4 + 1][4];
					this.segmentLengths = new float[(n - 1) / n4 + 1];
					this.cumulative = new float[(n - 1) / n4 + 1];
				}
				else {
					this.positions = new float[n][3];
					this.rotations = new float[n][4];
					this.segmentLengths = new float[n];
					this.cumulative = new float[n];
				}
			}
			else if (n4 != 1) {
				this.screenPositions = new short[(n - 1) / n4 + 1][];
				this.segmentLengths = new float[(n - 1) / n4 + 1];
				this.cumulative = new float[(n - 1) / n4 + 1];
			}
			else {
				this.screenPositions = new short[n][];
				this.segmentLengths = new float[n];
				this.cumulative = new float[n];
			}
			// The sample rate is divided by the decimation, so duration stays in seconds.
			this.sampleRate = n2 / n4;
			this.duration = (this.segmentLengths.length - 1) / this.sampleRate;
			SceneNode transformSync = null;
			if (b2) {
				final Quaternion quaternion = new Quaternion(0.0f, 180.0f, 0.0f);
				for (int n6 = n - 1; n6 >= 0; --n6) {
					final SceneNode transform = SceneDataLoader.readTransform(dataInputStream, b, n3);
					if (n4 == 1 || n6 % n4 == 0) {
						if (n4 != 1 && n6 % n4 == 0) {
							// The loop counter is temporarily turned into the decimated slot index
							// and is multiplied back before the loop continues.
							n6 /= n4;
						}
						transform.applyRotation(quaternion);
						if (transformSync != null) {
							this.segmentLengths[n6] = transformSync.translation.subtract(-1, transform.translation).length();
						}
						transformSync = transform;
						if (!b3) {
							this.positions[n6] = transform.translation.toArray();
							this.rotations[n6] = transform.rotation.toArray();
						}
						else {
							transform.project(cameraRig);
							this.screenPositions[n6] = new short[] { transform.screenPos[0], transform.screenPos[1] };
						}
						if (n4 != 1) {
							n6 *= n4;
						}
					}
				}
			}
			else {
				for (int n7 = 0; n7 < n; ++n7) {
					final SceneNode transform2 = SceneDataLoader.readTransform(dataInputStream, b, n3);
					if (n4 == 1 || n7 % n4 == 0) {
						if (n4 != 1 && n7 % n4 == 0) {
							n7 /= n4;
						}
						if (transformSync != null) {
							this.segmentLengths[n7 - 1] = transformSync.translation.subtract(-1, transform2.translation).length();
						}
						transformSync = transform2;
						if (!b3) {
							this.positions[n7] = transform2.translation.toArray();
							this.rotations[n7] = transform2.rotation.toArray();
						}
						else {
							transform2.project(cameraRig);
							this.screenPositions[n7] = new short[] { transform2.screenPos[0], transform2.screenPos[1] };
						}
						if (n4 != 1) {
							n7 *= n4;
						}
					}
				}
			}
			// cumulative[i] is the length before segment i; the last slot is then overwritten with
			// the gap between the final two cumulative values.
			for (int i = 0; i < this.segmentLengths.length; ++i) {
				this.cumulative[i] = this.length;
				this.length += this.segmentLengths[i];
			}
			this.segmentLengths[this.segmentLengths.length - 1] = this.cumulative[this.segmentLengths.length - 1] - this.cumulative[this.segmentLengths.length - 2];
		}
		catch (IOException ex) {
			System.out.println(new StringBuffer().append("SG_Path constructor: ioex: ").append(ex.getMessage()).toString());
		}
		catch (Exception ex2) {
			System.out.println(new StringBuffer().append("SG_Path constructor: ex").append(ex2.getMessage()).toString());
		}
	}
}
