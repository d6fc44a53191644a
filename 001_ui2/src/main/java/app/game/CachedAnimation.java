/*
 * Holds one drawable in one of three modes chosen by constructor: a fixed atlas frame, a list of
 * atlas frames stepped on a timer, or a named TileLayer animation. Each constructor sets half
 * sizes and a hit box through computeBounds() from GameScene.atlas, and draw() paints the matching
 * mode at the given point. A static cache of two parallel Vectors shares layer-mode instances by
 * file and name, and setAnimation() samples the offsets that AttackPattern adds into a hit point.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import anim.TileLayer;
import graphics.Atlas;
import graphics.FrameInfo;
import graphics.Painter;
import render3d.CameraRig;
import render3d.SceneNode;

public final class CachedAnimation {
	
	public TileLayer layer;
	
	private int halfHeight;
	private int halfWidth;
	/**
	 * Hit box half sizes: 80 percent of the half sizes in frame modes, equal to them in layer
	 * mode.
	 */
	private int hitHeight;
	private int hitWidth;
	
	/**
	 * Only set in layer mode: half size plus the offset TileLayer reports for "s0".
	 */
	public int anchorX;
	public int anchorY;
	
	/**
	 * -1 means not in static-frame mode.
	 */
	private int staticFrame = -1;
	private int[] frameSequence;
	private int lastFrameTime;
	private int frameCursor;
	private boolean looping;

	private String animName;
	private TileLayer animSet;
	/**
	 * setAnimation() always sets this false, so getDeltaX() and getDeltaY() return the values
	 * sampled at that call.
	 */
	private boolean useLiveCounts;
	private int cachedDeltaX;
	private int cachedDeltaY;
	/**
	 * Parallel by index: key i belongs to value i.
	 */
	private static Vector cacheKeys;
	private static Vector cachedValues;
	
	/**
	 * If GameScene.atlas is null, computeBounds() returns early and all sizes stay 0.
	 */
	public CachedAnimation(int frame)
	{
		this.staticFrame = frame;
		this.computeBounds(GameScene.atlas);
	}
	
	public CachedAnimation(int[] sequence)
	{
		this.frameSequence = sequence;
		this.computeBounds(GameScene.atlas);
	}
		
	public CachedAnimation(String file, String name, boolean looping)
	{	
		this.layer = TileLayer.getLayer(file,name);
		this.looping = looping;
		this.computeBounds(GameScene.atlas);
	}

	public static void clearCache()
	{
		if(cacheKeys != null) {
			cacheKeys.removeAllElements();
		}
		cacheKeys = null;
		if(cachedValues != null) {
			cachedValues.removeAllElements();
		}
		cachedValues = null;
	}
	
	/**
	 * Linear scan; returns -1 when the cache is empty or null.
	 */
	private static int indexOfKey(String key) {
		for(int i = 0; cacheKeys != null && i < cacheKeys.size(); i++) {
			if(((String) cacheKeys.elementAt(i)).equals(key)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Lookups use the file plus the layer name as the key; the looping flag is ignored on a
	 * cache hit, so the first creator's flag is kept.
	 */
	public static CachedAnimation getOrCreate(String file, String name, boolean looping) {
		
		int i = indexOfKey(file+name);
		if(i != -1 && cachedValues != null && cachedValues.size() > i) {
			return (CachedAnimation) cachedValues.elementAt(i);
		}
		
		CachedAnimation animation = new CachedAnimation(file, name, looping);
		
		if(cacheKeys == null) {
			cacheKeys = new Vector();
		}
		// Keys and values are appended together, which keeps their indices aligned.
		cacheKeys.addElement(""+file+name);
		
		if(cachedValues == null) {
			cachedValues = new Vector();
		}
		cachedValues.addElement(animation);
		
		return animation;
		
	}
	
	public final void setAnimation(TileLayer animSet, String animName, boolean lazy)
	{
		
		this.animName = animName;
		this.animSet = animSet;
		
		useLiveCounts = false;
		
		if(!useLiveCounts) {
			cachedDeltaX = TileLayer.getDelta(this.animSet,animName,true,GameScene.elapsedTime);
			cachedDeltaY = TileLayer.getDelta(this.animSet,animName,false,GameScene.elapsedTime);
		}
	}
	
	public final void draw(Graphics g, Atlas atlas, int animX, int animY, int animStartTime)
	{
		// A static frame is drawn centred by shifting its top-left corner back by half its size.
		if(this.staticFrame != -1) {
			Painter.drawFrame(g, atlas, staticFrame, false, animX-halfWidth, animY-halfHeight);
		}else if(this.frameSequence != null) {
		
			// Advances at most one frame per call once 50 ms have passed and wraps the cursor, so
			// with 4 frames index 3 becomes 0.
			if(lastFrameTime + 50 < GameScene.elapsedTime) {
				lastFrameTime = GameScene.elapsedTime;
				this.frameCursor = ++frameCursor % frameSequence.length;
			}
			
			FrameInfo info = atlas.frames[frameSequence[frameCursor]];
			Painter.drawFrame(g, atlas, frameSequence[frameCursor], false, animX-(info.width >> 1), animY-(info.height >> 1));
		}else if (this.layer != null) {
			
			// The layer animation's clock starts on the first draw.
			if(startTime == -1) {
				startTime = GameScene.elapsedTime;
			}
			
			// A non-negative caller value is a fixed paint position (a homing shot's directional
			// frame); otherwise both times must be non-negative before anything is painted.
			if(animStartTime >= 0) {
				TileLayer.paint(g,this.layer,false,animX,animY,animStartTime,0,looping,false);
			}else if(GameScene.elapsedTime >= 0 && startTime >= 0) {
				TileLayer.paint(g,this.layer,false,animX,animY,GameScene.elapsedTime,startTime,looping,false);
			}
		}
	}
	
	/**
	 * -1 until the first layer-mode draw; resetTimer() sets it back.
	 */
	private int startTime = -1;
	
	/**
	 * Milliseconds since the first layer-mode draw, 0 before it or outside layer mode.
	 */
	public final int getElapsed()
	{
		if(this.layer != null && startTime != -1) {
			return GameScene.elapsedTime-startTime;
		}
		
		return 0;
	}
	
	public final void refreshBounds(SceneNode node, CameraRig proj, Atlas atlas)
	{	
		this.computeBounds(atlas);
	}
	
	private void computeBounds(Atlas atlas)
	{	
		if(atlas == null) {
			return;
		}
		
		if(this.staticFrame != -1 && atlas.frames[staticFrame] != null) {
			this.halfHeight = atlas.frames[staticFrame].height / 2;
			this.halfWidth = atlas.frames[staticFrame].width / 2;
			
			// (half << 3) / 10 is 80 percent rounded down: a half width of 25 gives 20.
			this.hitHeight = (this.halfHeight << 3) / 10;
			this.hitWidth = (this.halfWidth << 3) / 10;
		}else if(frameSequence != null) {
			this.halfHeight = atlas.frames[frameSequence[0]].height / 2;
			this.halfWidth = atlas.frames[frameSequence[0]].width / 2;
			
			this.hitHeight = (this.halfHeight << 3) / 10;
			this.hitWidth = (this.halfWidth << 3) / 10;
		}else if (this.layer != null) {
			
			// Layer mode takes its size from half the distance TileLayer reports between "s0" and
			// "s1".
			this.hitHeight = TileLayer.getDistanceY(this.layer, "s0", "s1") / 2;
			this.hitWidth = TileLayer.getDistanceX(this.layer, "s0", "s1") / 2;

			this.halfHeight = hitHeight;
			this.halfWidth = hitWidth;
			this.anchorX = halfWidth+TileLayer.getOffset(this.layer, "s0", true);
			this.anchorY = halfHeight+TileLayer.getOffset(this.layer, "s0", false);
		}
	}
	
	public final int getHalfHeight()
	{
		return this.halfHeight;
	}
	
	public final int getHalfWidth()
	{
		return this.halfWidth;
	}
	
	public final int getHitWidth()
	{
		return this.hitWidth;
	}
	
	public final int getHitHeight()
	{
		return this.hitHeight;
	}
	
	public final int getDeltaX()
	{
		if(useLiveCounts) {
			if(	this.animSet == null ||
				this.animName == null ||
				this.animName.length() == 0) {
				return 0;
			}

			return TileLayer.getDelta(this.animSet, this.animName, true,GameScene.elapsedTime);
		}
		
		return cachedDeltaX;
	}
	
	public final int getDeltaY()
	{
		if(useLiveCounts) {
			if(	this.animSet == null ||
				this.animName == null ||
				this.animName.length() == 0) {
				return 0;
			}

			return TileLayer.getDelta(this.animSet, this.animName, false,GameScene.elapsedTime);
		}
		
		return cachedDeltaY;
	}

	/**
	 * The next layer draw restarts the animation, and the frame sequence may advance on its next
	 * draw.
	 */
	public final void resetTimer()
	{
		this.startTime = -1;
		this.lastFrameTime = 0;
	}

}
