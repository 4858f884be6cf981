/*
 * Full-screen quad in normalized device coordinates, held in direct native-order buffers that
 * CaptureRenderer.draw passes to GLES20.
 */
package com.selrarix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SquareShape {
    final static int COORDS_PER_VERTEX = 3;
    public FloatBuffer vertexBuffer;
    public ShortBuffer drawListBuffer;
    /**
     * Two triangles that share the diagonal from vertex 0 to vertex 2 cover the square.
     */
    private short drawOrder[] = {0, 1, 2, 0, 2, 3}; // order to draw vertices
    static float squareCoords[] = {   // in counterclockwise order:
            -1.0f,  1.0f, 0.0f,   // top left
            -1.0f, -1.0f, 0.0f,   // bottom left
            1.0f, -1.0f, 0.0f,   // bottom right
            1.0f,  1.0f, 0.0f    // top right
    };

    public SquareShape() {
        // Floats take four bytes and shorts two. GL reads direct native-order buffers, and
        // position is reset to 0 so that reading starts at the first element.
        ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        vertexBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);

    }
}
