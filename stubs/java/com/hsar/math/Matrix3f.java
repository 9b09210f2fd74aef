// Stand-in for the tracking engine's 3x3 matrix, handed on to javax.vecmath.
package com.hsar.math;

public class Matrix3f extends javax.vecmath.Matrix3f {

    public float get(int row, int col) {
        return getElement(row, col);
    }
}
