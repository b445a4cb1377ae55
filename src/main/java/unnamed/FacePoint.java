/*
 * A mutable 2D point with public x and y fields and matching setters.
 */
package unnamed;

public class FacePoint {
    public float x;
    public float y;

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
