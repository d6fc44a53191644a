/*
 * Moves a SceneNode along a SplinePath in wall-clock time. step adds the milliseconds since the
 * previous step, scaled by speed, to a path time in seconds and samples the path into the node.
 * With a camera rig, step also records the arc distance and combines the pose into the camera
 * node. render draws the cached animation at the node's screen position, and looping paths wrap
 * back to a loop time taken from the path. Use start or startAfter to reset the clock, then call
 * step each frame before render; release drops the references and disposes the node.
 */
package app.path;

import app.game.CachedAnimation;
import graphics.Atlas;
import render3d.CameraRig;
import render3d.Renderer;
import render3d.SceneNode;
import scene.SceneDataLoader;

public class PathFollower {

	public SplinePath path;
	public SceneNode transform;
	/**
	 * Seconds along the path, advanced by step.
	 */
	private float pathTime;
	private float distance;
	/**
	 * Value of currentTime at the previous step, or -1, in which case the next step starts with
	 * zero elapsed time.
	 */
	private int lastTime;
	private boolean looping;
	private float loopLength;
	public float speed;
	public float scale;
	private float pathScale;
	public CachedAnimation anim;
	private String name;
	private String tag;
	private float loopTime;
	private CameraRig camera;
	
	public PathFollower() {
		lastTime = -1;
		speed = 1;
		scale = 1;
	}
	
	public void release() {
		this.path = null;
		this.anim = null;
		this.camera = null;
		if (transform != null) {
			transform.dispose();
		}
		this.transform = null;
	}
	
	/**
	 * A non-zero loop length makes the follower wait that many extra milliseconds (kept as seconds) past the end before
	 * jumping back to the loop time.
	 */
	public final void setLoopLength(final int millis) {
		this.looping = true;
		this.loopLength = millis / 1000.0f;
	}
	
	private void setLoopTime(final int millis) {
		this.loopTime = millis / 1000.0f;
		this.looping = true;
	}
	
	public final void setName(final String name) {
		this.name = name;
	}
	
	public final void setTag(final String tag) {
		this.tag = tag;
	}
	
	public final String getTag() {
		return this.tag;
	}
	
	public void selectPath(final String file) {
		if (this.tag == null) {
			return;
		}
		final SplinePath path = SceneDataLoader.getInstance().getPath(file, this.tag);
		if (path != null) {
			this.path = path;
			final int loopStart = this.path.getLoopStart();
			if (loopStart != -1) {
				this.setLoopTime(loopStart);
			}
		}
	}
	
	public void selectAnim(final String file) {
		if (this.name != null) {
			this.anim = CachedAnimation.getOrCreate(file, this.name, true);
		}
	}
	
	public PathFollower(final SplinePath path, final CameraRig camera, final float pathScale) {
		this.lastTime = -1;
		this.speed = 1.0f;
		this.scale = 1.0f;
		this.path = path;
		if (this.path != null && this.path.getLoopStart() != -1) {
			this.setLoopTime(this.path.getLoopStart());
		}
		this.camera = camera;
		this.pathScale = pathScale;
		if (this.path != null && camera != null) {
			camera.cameraNode.combineWith(this.path.sample(0.0f));
		}
	}
	
	public final void start() {
		this.lastTime = Gameplay.MainCanvas.currentTime;
		this.pathTime = 0.0f;
	}
	
	/**
	 * Backdates the clock, so the next step advances by delay ms times speed all at once.
	 */
	public final void startAfter(final int delay) {
		this.lastTime = Gameplay.MainCanvas.currentTime - delay;
		this.pathTime = 0.0f;
	}
	
	public final void step() {
		if (this.transform == null) {
			this.transform = new SceneNode(false);
		}
		if (this.path == null) {
			return;
		}
		if (this.lastTime == -1) {
			this.lastTime = Gameplay.MainCanvas.currentTime;
		}
		final float elapsed = (Gameplay.MainCanvas.currentTime - this.lastTime) / 1000.0f;
		this.pathTime = this.pathTime + elapsed * this.speed;
		if (this.looping && this.pathTime > this.path.duration) {
			// With no loop length, the time wraps at once: duration 10, loopTime 2 and pathTime
			// 10.5 give 2.5. Otherwise the follower holds past the end, where sampleInto clamps to
			// the last sample, until the excess exceeds loopLength, and then jumps to loopTime;
			// with speed 1, duration 10 and loopLength 0.5, that happens once pathTime passes
			// 10.5.
			if (this.loopLength == 0.0f) {
				while (this.pathTime > this.path.duration) {
					this.pathTime = this.loopTime + this.pathTime % this.path.duration;
				}
			}
			else if (this.pathTime / this.speed - this.path.duration > this.loopLength) {
				this.pathTime = this.loopTime;
			}
		}
		// A negative speed can drive the time below zero, so it is clamped to the start.
		if (this.pathTime < 0.0f) {
			this.pathTime = 0.0f;
		}
		this.path.sampleInto(this.transform, this.pathTime);
		if (this.camera != null) {
			this.distance = this.path.distanceAt(this.pathTime);
			this.camera.cameraNode.combineWith(this.transform);
		}
		this.lastTime = Gameplay.MainCanvas.currentTime;
	}
	
	/**
	 * A looping follower never reports finished while it has a path.
	 */
	public final boolean isFinished() {
		return this.path == null || (!this.looping && this.pathTime > this.path.duration);
	}
	
	public final float getDistance() {
		return this.distance;
	}
	
	public void render(final Renderer renderer, final CameraRig rig, final Atlas atlas) {
		if (this.anim != null) {
			// Nothing is drawn before the first step creates the node and gives it a screen
			// position.
			if (this.transform == null || this.transform.screenPos == null) {
				return;
			}
			this.anim.draw(renderer.target, atlas, this.transform.screenPos[0], this.transform.screenPos[1], -1);
		}
	}
}
