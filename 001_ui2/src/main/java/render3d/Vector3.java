/*
 * A mutable 3D float vector: setLength and transform2 change it in place, while subtract returns a
 * new vector.
 */
package render3d;

import javax.microedition.m3g.Transform;

public final class Vector3 {

    public float x, y, z;

    public Vector3() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * A null target is ignored.
     */
    public final void copyTo(Vector3 target) {
        if (target == null) {
            return;
        }
        target.x = this.x;
        target.y = this.y;
        target.z = this.z;
    }

    public final float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public final void setLength(float newLength) {

        // A zero vector is left unchanged; otherwise (3, 4, 0) with setLength(10) becomes (6, 8,
        // 0).
        float len = length();
        if (len == 0.0f) {
            return;
        }

        x = x * newLength / len;
        y = y * newLength / len;
        z = z * newLength / len;
    }

    public final Vector3 subtract(int ignored, Vector3 vector) {
        // returns this - vector
        return new Vector3(
                x + (-1) * vector.x,
                y + (-1) * vector.y,
                z + (-1) * vector.z
        );
    }

    public final Vector3 transform2(SceneNode sceneNode) {
        Transform transform = (Transform) sceneNode.getTransform();

        // w = 1 makes the node's translation apply as well as its rotation. The result overwrites
        // this vector and is returned for chaining.
        float[] m = new float[]{this.x, this.y, this.z, 1.0f};
        transform.transform(m);

        this.x = m[0];
        this.y = m[1];
        this.z = m[2];

        return this;
    }

    public final float[] toArray() {
        return new float[]{x, y, z};
    }
}
