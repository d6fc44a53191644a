package app.path;

import app.game.CachedAnimation;
import graphics.Atlas;
import render3d.CameraRig;
import render3d.Renderer;
import render3d.SceneNode;
import scene.SceneDataLoader;

/**
 * Advances along a SplinePath in seconds of path time scaled by speed; it can optionally drive a
 * camera.
 */
public class PathFollower {

	public SplinePath path;
	public SceneNode transform;
	private float distance;
	private float sampled;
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
	 * A non-zero loop length makes the follower wait that many extra seconds past the end before
	 * jumping back to the loop time.
	 */
	public final void setLoopLength(final int n) {
		this.looping = true;
		this.loopLength = n / 1000.0f;
	}
	
	private void setLoopTime(final int n) {
		this.loopTime = n / 1000.0f;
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
	
	/**
	 * Does nothing until setTag has been called.
	 */
	public void setSkin(final String s) {
		if (this.tag == null) {
			return;
		}
		final SplinePath path = SceneDataLoader.getInstance().getPath(s, this.tag);
		if (path != null) {
			this.path = path;
			final int loopStart = this.path.getLoopStart();
			if (loopStart != -1) {
				this.setLoopTime(loopStart);
			}
		}
	}
	
	public void setColor(final String s) {
		if (this.name != null) {
			this.anim = CachedAnimation.getOrCreate(s, this.name, true);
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
		this.distance = 0.0f;
	}
	
	public final void startAfter(final int n) {
		this.lastTime = Gameplay.MainCanvas.currentTime - n;
		this.distance = 0.0f;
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
		// Elapsed wall time in seconds since the last step; the first step after start() measures
		// from start().
		final float n = (Gameplay.MainCanvas.currentTime - this.lastTime) / 1000.0f;
		final float n2 = this.distance + n * this.speed;
		this.distance = n2;
		// With no loop length, the position wraps into the path and restarts from loopTime.
		if (this.looping && this.distance > this.path.duration) {
			if (this.loopLength == 0.0f) {
				while (this.distance > this.path.duration) {
					this.distance = this.loopTime + this.distance % this.path.duration;
				}
			}
			else if (this.distance / this.speed - this.path.duration > this.loopLength) {
				this.distance = this.loopTime;
			}
		}
		if (this.distance < 0.0f) {
			this.distance = 0.0f;
		}
		this.path.sampleInto(this.transform, this.distance);
		if (this.camera != null) {
			this.sampled = this.path.distanceAt(this.distance);
			this.camera.cameraNode.combineWith(this.transform);
		}
		this.lastTime = Gameplay.MainCanvas.currentTime;
	}
	
	public final boolean isFinished() {
		return this.path == null || (!this.looping && this.distance > this.path.duration);
	}
	
	public final float getScale() {
		return this.sampled;
	}
	
	public void render(final Renderer renderer, final CameraRig rig, final Atlas atlas) {
		if (this.anim != null) {
			if (this.transform == null || this.transform.screenPos == null) {
				return;
			}
			this.anim.draw(renderer.target, atlas, this.transform.screenPos[0], this.transform.screenPos[1], -1);
		}
	}
}
