// Stand-in for the tracking engine's vector, handed on to javax.vecmath (public x, y, z).
package com.hsar.math;

public class Vector3f extends javax.vecmath.Vector3f {

    public Vector3f(float x, float y, float z) {
        super(x, y, z);
    }
}
