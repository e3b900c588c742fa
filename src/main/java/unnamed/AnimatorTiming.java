/*
 * Holds one property's timing as a value. Delay, duration and interpolator are fixed at
 * construction, while repeatCount and repeatMode can still change; equals, hashCode and toString
 * all cover the five values.
 */
package unnamed;

import android.animation.TimeInterpolator;

/**
 * The timing of one animated property: start delay, duration, interpolator and repetition. Two
 * timings are equal when all five values are equal.
 */
public class AnimatorTiming {
    public final long delay;
    public final long duration;
    public final TimeInterpolator interpolator;
    public int repeatCount;
    public int repeatMode;

    public AnimatorTiming(long delay, long duration, TimeInterpolator interpolator) {
        this.delay = delay;
        this.duration = duration;
        this.interpolator = interpolator;
        // No repeat by default; 1 is the value of ValueAnimator.RESTART.
        this.repeatCount = 0;
        this.repeatMode = 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class is compared, so a subclass instance never equals an AnimatorTiming, even
        // with the same values.
        if (o == null || AnimatorTiming.class != o.getClass()) {
            return false;
        }
        AnimatorTiming that = (AnimatorTiming) o;
        if (delay != that.delay || duration != that.duration) {
            return false;
        }
        if (repeatCount != that.repeatCount || repeatMode != that.repeatMode) {
            return false;
        }
        // Interpolators are compared with their own equals, which for classes without an override
        // means the same instance.
        return interpolator == null ? that.interpolator == null : interpolator.equals(that.interpolator);
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR of its halves, as Long.hashCode does.
        int result = (int) (delay ^ (delay >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        result = 31 * result + (interpolator == null ? 0 : interpolator.hashCode());
        result = 31 * result + repeatCount;
        result = 31 * result + repeatMode;
        return result;
    }

    @Override
    public String toString() {
        return AnimatorTiming.class.getName() + "{delay: " + delay + " duration: " + duration
                + " interpolator: " + interpolator + " repeatCount: " + repeatCount
                + " repeatMode: " + repeatMode + "}";
    }
}
