/*
 * Keeps a position and a quaternion rotation and mirrors them into an M3G Transform, which
 * rendering and projection read through getTransform. The mutators set the pose and rebuild the
 * transform at once. Code that writes the public rotation or translation fields directly must call
 * updateTransform before the next render or project.
 */
package render3d;

import javax.microedition.m3g.Transform;

public class SceneNode {

    public Quaternion rotation;
    public Vector3 translation;
    private Transform transform;
    public short[] screenPos;

    public SceneNode(boolean applyTransform) {
        rotation = new Quaternion();
        translation = new Vector3();
        transform = new Transform();
        if (applyTransform) {
            updateTransform();
        }
    }

    public final void setPose(float[] translationArray, float[] rotationArray) {
        translation.x = translationArray[0];
        translation.y = translationArray[1];
        translation.z = translationArray[2];
        rotation.x = rotationArray[0];
        rotation.y = rotationArray[1];
        rotation.z = rotationArray[2];
        rotation.w = rotationArray[3];

        updateTransform();
    }

    /**
     * Pre-multiplies, so the given rotation is applied after the current one; rotation then refers
     * to a new object, not the old one.
     */
    public final void applyRotation(Quaternion rotation) {
        // quaternion product: rotation * current rotation
        Quaternion result = new Quaternion();
        Quaternion q1 = rotation;
        Quaternion q2 = this.rotation;
        result.x = q1.x * q2.w + q1.w * q2.x + q1.y * q2.z - q1.z * q2.y;
        result.y = q1.w * q2.y - q1.x * q2.z + q1.y * q2.w + q1.z * q2.x;
        result.z = q1.w * q2.z + q1.x * q2.y - q1.y * q2.x + q1.z * q2.w;
        result.w = q1.w * q2.w - q1.x * q2.x - q1.y * q2.y - q1.z * q2.z;

        this.rotation = result;

        updateTransform();
    }

    /**
     * Sets the position to the given vector's values; it does not add to it.
     */
    public final void translate(Vector3 translation) {
        translation.copyTo(this.translation);
        updateTransform();
    }

    public final void applyOffset(Vector3 offset, Quaternion rotationOffset) {
        offset.copyTo(this.translation);
        rotationOffset.copyTo(this.rotation);
        updateTransform();
    }

    public final void combineWith(SceneNode last) {
        last.translation.copyTo(this.translation);
        last.rotation.copyTo(this.rotation);
        updateTransform();
    }

    final Object getTransform() {
        return transform;
    }

    /**
     * Java's % keeps the sign, so a bank of -30 stays -30 and 370 would become 10.
     */
    public final float getBank() {
        float[] angles = this.rotation.toEuler();
        float[] newAngle = new float[3];
        newAngle[0] = angles[0] % 360;
        newAngle[1] = angles[1] % 360;
        newAngle[2] = angles[2] % 360;
        return newAngle[0];
    }

    public final void updateTransform() {
        // setup internal transform
        transform.setIdentity();
        transform.postTranslate(translation.x, translation.y, translation.z);
        transform.postRotateQuat(rotation.x, rotation.y, rotation.z, rotation.w);
    }

    /**
     * Afterwards every mutator and getBank throws NullPointerException.
     */
    public final void dispose() {
        rotation = null;
        translation = null;
        transform = null;
    }

    public final short[] project(CameraRig camera) {
        if (screenPos == null) {
            screenPos = new short[2];
        }
        // The array is reused, so each call overwrites the last result. If camera is null,
        // projectPoint returns early and the previous values stay.
        Renderer.projectPoint(camera, this, screenPos);
        return screenPos;
    }
}
