// Stand-in for the tracking engine's quaternion, handed on to javax.vecmath.
package com.hsar.math;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Quat4f;

public class Quaternion extends Quat4f {

    public static Quaternion fromAngleAxis(float radians, Vector3f axis) {
        Quaternion q = new Quaternion();
        q.set(new AxisAngle4f(axis, radians));
        return q;
    }

    /**
     * Spherical interpolation: t 0 gives a, 1 gives b.
     */
    public static Quaternion slerp(Quaternion a, Quaternion b, float t) {
        Quaternion q = new Quaternion();
        q.interpolate(a, b, t);
        return q;
    }

    public Matrix3f toRotationMatrix() {
        Matrix3f m = new Matrix3f();
        m.set(this);
        return m;
    }
}
