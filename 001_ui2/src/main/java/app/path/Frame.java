/*
 * Holds one scene node; the constructor keeps only the transform and not the channel bytes.
 */
package app.path;

import render3d.SceneNode;

public final class Frame
{
	public SceneNode transform;
	
	public Frame(final SceneNode transform, final byte[] channels) {
		this.transform = transform;
	}
}
