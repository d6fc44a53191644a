/*
 * Holds a rotation as a quaternion with public x, y, z, w, built either from raw components or
 * from heading, attitude and bank in degrees. toEuler turns it back into those angles. It fills
 * one array per instance and hands that array out, so callers such as SceneNode.getBank must read
 * it before the next call.
 */
package render3d;

import app.path.MathUtil;

public final class Quaternion {

    public float x, y, z, w;
    private float[] eulerBuffer;

    public Quaternion() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
        this.w = 1.0f;
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quaternion(float heading, float attitude, float bank) {
        // Half angles of each Euler angle in radians: attitude pairs with c1/s1, bank with c2/s2
        // and heading with c3/s3.
        double c1 = Math.cos(Math.toRadians(attitude) / 2);
        double s1 = Math.sin(Math.toRadians(attitude) / 2);
        double c2 = Math.cos(Math.toRadians(bank) / 2);
        double s2 = Math.sin(Math.toRadians(bank) / 2);
        double c3 = Math.cos(Math.toRadians(heading) / 2);
        double s3 = Math.sin(Math.toRadians(heading) / 2);
        double c1c2 = c1 * c2;
        double s1s2 = s1 * s2;
        x = (float) (c1c2 * s3 + s1s2 * c3);
        y = (float) (s1 * c2 * c3 + c1 * s2 * s3);
        z = (float) (c1 * s2 * c3 - s1 * c2 * s3);
        w = (float) (c1c2 * c3 - s1s2 * s3);
    }

    /**
     * Returns a reused array laid out as [bank, heading, attitude], in degrees like the
     * constructor's angles.
     */
    public final float[] toEuler() {

        if (eulerBuffer == null) {
            eulerBuffer = new float[3];
        }

        double sq_x = x * x;
        double sq_y = y * y;
        double sq_z = z * z;
        double sq_w = w * w;

        double unit = sq_x + sq_y + sq_z + sq_w;
        double test = x * y + z * w;

        // test grows toward half of unit as attitude nears ±90 degrees. For example, (0.5, 0.5,
        // 0.5, 0.5) gives test 0.5 and unit 1 and lands here: the result is attitude 90, bank
        // forced to 0 and heading carrying the whole turn.
        if (test > 0.499 * unit) { // singularity
            eulerBuffer[1] = (float) Math.toDegrees(2 * MathUtil.angleOf(x, w));
            eulerBuffer[2] = 90;
            eulerBuffer[0] = 0;
            return eulerBuffer;
        }
        if (test < -0.499 * unit) { // singularity
            eulerBuffer[1] = (float) Math.toDegrees(-2 * MathUtil.angleOf(x, w));
            eulerBuffer[2] = -90;
            eulerBuffer[0] = 0;
            return eulerBuffer;
        }

        eulerBuffer[1] = (float) Math.toDegrees(MathUtil.angleOf(2 * y * w - 2 * x * z, (float) (1.0 - 2 * sq_y - 2 * sq_z)));
        eulerBuffer[2] = (float) Math.toDegrees(MathUtil.arccos((float) (2 * test / unit)));
        eulerBuffer[0] = (float) Math.toDegrees(MathUtil.angleOf(2 * x * w - 2 * y * z, (float) (1.0 - 2 * sq_x - 2 * sq_z)));

        return eulerBuffer;
    }

    /**
     * A null target is ignored and nothing is copied.
     */
    final void copyTo(Quaternion target) {
        if (target == null) {
            return;
        }
        target.x = this.x;
        target.y = this.y;
        target.z = this.z;
        target.w = this.w;
    }

    public final float[] toArray() {
        return new float[]{x, y, z, w};
    }

}
