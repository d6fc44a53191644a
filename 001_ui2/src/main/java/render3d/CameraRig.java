/*
 * Wraps an M3G Camera, with a perspective set from the screen size, and a SceneNode that places
 * it. apply hands both to the renderer's Graphics3D, and it must run before meshes are drawn. Each
 * constructor also writes the static tanHalfFovX and tanHalfFovY that Renderer.projectPoint reads,
 * so the last rig built sets them for all projection. computeDepthRange builds a depth window from
 * the node's height and bank.
 */
package render3d;

import Gameplay.MainCanvas;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraRig {

    private Camera camera;
    public SceneNode cameraNode;
    private Renderer renderer;
    private float[] clipRange;

    private static float fov = 35.0f; // field of vision
    private static float farClip = 4f;
    private static float nearClip = 0.01f;

    public static float tanHalfFovX;
    public static float tanHalfFovY;

    public CameraRig(Renderer renderer) {
        // With the default 35 degree fov this is tan(17.5°), about 0.315.
        tanHalfFovX = (float) Math.tan(Math.toRadians((fov) / 2));
        tanHalfFovY = (float) Math.tan(Math.toRadians((fov * MainCanvas.screenHeight / (2 * MainCanvas.screenWidth))));
        this.renderer = renderer;
        setup(MainCanvas.screenWidth, MainCanvas.screenHeight, nearClip, farClip, fov);
    }

    public CameraRig(Renderer renderer, float nearClip, float farClip, float fov, int index) {
        tanHalfFovX = (float) Math.tan(Math.toRadians((fov) / 2));
        tanHalfFovY = (float) Math.tan(Math.toRadians((fov * MainCanvas.screenHeight / (2 * MainCanvas.screenWidth))));
        this.renderer = renderer;
        setup(MainCanvas.screenWidth, MainCanvas.screenHeight, nearClip, farClip, fov);
    }

    private void setup(int width, int height, float near, float far, float fov) {
        // A fresh node with an identity pose, so the camera sits at the origin until cameraNode's
        // pose is set.
        cameraNode = new RootNode();
        camera = new Camera();
        camera.setPerspective(fov * height / width, (float) width / (float) height, near, far);
    }

    public final void apply() {
        renderer.graphics3d.setCamera(camera, (Transform) cameraNode.getTransform());
    }

    /**
     * Returns a near and far depth around centerDepth, from the camera height and bank. The
     * array is reused, so later calls overwrite earlier results.
     */
    public final float[] computeDepthRange(float centerDepth) {
        if (clipRange == null) {
            clipRange = new float[2];
        }

        float yFov = fov * MainCanvas.screenHeight / (2 * MainCanvas.screenWidth);
        float viewAngle = 90.0f - Math.abs(cameraNode.getBank());
        float bottomVoCoord = Math.abs(cameraNode.translation.y * (float) Math.tan(Math.toRadians(viewAngle - yFov)));
        float topVoCoord = Math.abs(cameraNode.translation.y * (float) Math.tan(Math.toRadians(viewAngle + yFov)));
        float extent = Math.min(bottomVoCoord, farClip);
        extent = Math.min(topVoCoord, farClip);
        // The window reaches a tenth of extent in front and 1.1 extents behind. With centerDepth
        // 10 and extent 2 it is [9.8, 12.2]. Since extent is capped at farClip (4), the window is
        // never wider than 4.8.
        clipRange[0] = (float) (centerDepth - extent * 0.1);
        clipRange[1] = (float) (centerDepth + extent * 1.1);
        return clipRange;
    }

}
