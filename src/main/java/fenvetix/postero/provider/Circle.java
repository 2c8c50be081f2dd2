package fenvetix.postero.provider;

import java.util.ArrayList;

/**
 * Points start at angle 0 and run anticlockwise; the first point is not repeated at the end.
 */
public class Circle {
    /**
     * scale the returned points to get circle of various sizes.
     *
     * @param res       segments in circle
     * @param initXZoom circle radius
     * @return interleaved x/y coordinates of the circle points
     */
    public static float[] BuildCircle(int res, float initXZoom) {

        ArrayList list = new ArrayList();

        for (int j = 0; j < res; j++) {
            // Angle step is 2π/res; res 4 gives points at 0, 90, 180 and 270 degrees.
            double angle = (float) (j * 2.0f * Math.PI / res);
            double x = initXZoom * Math.cos(angle); // X
            double y = initXZoom * Math.sin(angle); // Y
            list.add((float) x);
            list.add((float) y);
        }
        float[] verts = new float[list.size()];
        for (int i = 0; i < list.size(); i++) verts[i] = (float) list.get(i);

        return verts;
    }
}
