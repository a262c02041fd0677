/*
 * Stand-in for OpenCV's Mat (a native library, never on a JVM): the 4x2 corner matrix of a
 * decoded QR code, read as mat.get(row, col)[0].
 */
package org.opencv.core;

public class Mat {
    private final double[][] values;

    public Mat(double[][] values) {
        this.values = values;
    }

    public double[] get(int row, int col) {
        return new double[] {values[row][col]};
    }
}
