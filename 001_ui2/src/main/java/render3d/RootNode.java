/*
 * A SceneNode that builds its transform on creation; CameraRig uses one.
 */
package render3d;

final class RootNode extends SceneNode {
    public RootNode() {
        super(true);
    }
}
