/*
 * Holds one corner treatment for each of the four corners and one edge treatment for each of the
 * four sides, all public and reassignable. A new instance points every corner at the single shared
 * DEFAULT_CORNER and every edge at DEFAULT_EDGE, so an identity check against those constants
 * tells whether a side was replaced.
 */
package unnamed;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;

public class ShapeAppearance {
    public CornerTreatment topLeftCorner;
    public CornerTreatment topRightCorner;
    public CornerTreatment bottomRightCorner;
    public CornerTreatment bottomLeftCorner;
    public EdgeTreatment topEdge;
    public EdgeTreatment rightEdge;
    public EdgeTreatment bottomEdge;
    public EdgeTreatment leftEdge;
    public static final CornerTreatment DEFAULT_CORNER = new CornerTreatment();
    public static final EdgeTreatment DEFAULT_EDGE = new EdgeTreatment();

    public ShapeAppearance() {
        this.topLeftCorner = DEFAULT_CORNER;
        this.topRightCorner = DEFAULT_CORNER;
        this.bottomRightCorner = DEFAULT_CORNER;
        this.bottomLeftCorner = DEFAULT_CORNER;
        this.topEdge = DEFAULT_EDGE;
        this.rightEdge = DEFAULT_EDGE;
        this.bottomEdge = DEFAULT_EDGE;
        this.leftEdge = DEFAULT_EDGE;
    }
}
