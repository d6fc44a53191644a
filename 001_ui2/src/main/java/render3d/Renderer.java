/*
 * Owns the Graphics3D binding for a frame. begin binds a 2D Graphics target and clears only depth,
 * meshes and the camera render in between, and end releases the target. projectPoint maps a
 * SceneNode's position to screen pixels, using the camera node's inverse transform and the
 * field-of-view tangents stored by CameraRig.
 */
package render3d;

import Gameplay.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class Renderer {

    Graphics3D graphics3d = Graphics3D.getInstance();
    private Background background = new Background();
    public Graphics target;

    private static float screenScaleX = -1;
    private static float screenScaleY = -1;

    private static Transform viewTransform;
    private static Transform nodeTransform;

    public Renderer(boolean alphaModulationOnly) {
        background.setColor(0x00000000); // black background
        // Color clearing is off, so whatever is already on the Graphics stays behind the 3D scene;
        // only depth is reset.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
    }

    public final void clear() {
        // clear the screen
        graphics3d.clear(background);
    }

    public final void begin(Graphics g) {
        target = g;
        graphics3d.bindTarget(target, true, 0);
        clear();
    }

    public final void end() {
        graphics3d.releaseTarget();
    }

    public static void projectPoint(CameraRig camera, SceneNode node, short[] outputCoords) {
        if (camera == null || node == null) {
            return;
        }

        float[] transformVector = new float[16];

        // These scratch transforms are static, so every call and every Renderer shares them.
        if (viewTransform == null) {
            viewTransform = new Transform();
        }
        viewTransform.set((Transform) camera.cameraNode.getTransform());
        viewTransform.invert(); // viewMatrix is the inverse of cameraNode.transformMatrix
        float[] viewMatrix = new float[16];
        viewTransform.get(viewMatrix);

        // multiply matrices
        if (nodeTransform == null) {
            nodeTransform = new Transform();
        }
        nodeTransform.set((Transform) node.getTransform());
        float[] nodeMatrix = new float[16];
        nodeTransform.get(nodeMatrix);

        viewTransform.postMultiply(nodeTransform);
        viewTransform.get(transformVector);

        // translation of the node in camera space
        float cs_x = -transformVector[3];
        float cs_y = transformVector[7];
        float cs_z = transformVector[11];

        // transform the object screenspace
        if (screenScaleX == -1) {

            screenScaleX = MainCanvas.screenWidth / (2.0f * CameraRig.tanHalfFovX);
            screenScaleY = MainCanvas.screenHeight / (2.0f * CameraRig.tanHalfFovY);
        }

        if (cs_z != 0.0) {

            // With that scale, cs_x 0.5 and cs_z 2 put x at 120 + 95 = 215 on a 240-pixel screen.
            short sc_x = (short) ((MainCanvas.screenWidth / 2) + (cs_x * screenScaleX) / cs_z);
            short sc_y = (short) ((MainCanvas.screenHeight / 2) + (cs_y * screenScaleY) / cs_z);

            outputCoords[0] = sc_x;
            outputCoords[1] = sc_y;

        } else {
            // Zero depth writes (0, 0) instead of dividing.
            outputCoords[0] = 0;
            outputCoords[1] = 0;
        }

    }

}
