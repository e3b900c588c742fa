package unnamed;

/**
 * A widget whose content is revealed through a circle. Only its {@link RevealInfo} value type is
 * kept, for {@link RevealHelper}.
 */
public interface RevealWidget {

    /**
     * The circle through which content is shown. A radius of {@link #INVALID_RADIUS}
     * ({@code Float.MAX_VALUE}) marks a full reveal, with no circle to clip to.
     */
    static class RevealInfo {
        /** The radius value that marks the info as invalid, that is a full reveal. */
        public static final float INVALID_RADIUS = Float.MAX_VALUE;

        public float centerX;
        public float centerY;
        public float radius;

        public RevealInfo(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }
}
