/*
 * Turns an animator resource into a map from animated property name to its start delay, duration,
 * interpolator and repeat settings. fromTypedArray resolves a styled attribute to a resource id
 * and hands it to fromResource. fromResource inflates the animator and passes either the children
 * of a set or the lone animator to fromAnimators, where each ObjectAnimator becomes one entry.
 * Callers then read an entry with getTiming. Equality and hash depend only on the map contents.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.AnimatorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StyleableRes;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.List;

public class AnimatorTimings {
    /**
     * Keyed by ObjectAnimator property name; a later animator for the same property replaces the
     * earlier entry.
     */
    public final SimpleArrayMap<String, AnimatorTiming> timings = new SimpleArrayMap<>();

    public AnimatorTiming getTiming(String propertyName) {
        // An absent name throws instead of returning null, so callers should only ask for
        // properties the resource animates.
        boolean contains = timings.get(propertyName) != null;
        if (!contains) {
            throw new IllegalArgumentException();
        } else {
            return this.timings.get(propertyName);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || AnimatorTimings.class != o.getClass()) {
            return false;
        }

        AnimatorTimings that = (AnimatorTimings) o;

        return timings.equals(that.timings);
    }

    @Override
    public int hashCode() {
        return timings.hashCode();
    }

    @Override
    public String toString() {
        return '\n' + AnimatorTimings.class.getName() + '{' + Integer.toHexString(System.identityHashCode(this)) + " timings: " + timings + "}\n";
    }

    @Nullable
    public static AnimatorTimings fromTypedArray(Context context, TypedArray attributes, @StyleableRes int index) {
        boolean loadingValues = attributes.hasValue(index);
        if (!loadingValues) {
            return null;
        } else {
            // A present attribute that is not a resource reference yields 0 here and so null, the
            // same as an absent one.
            int timingsId = attributes.getResourceId(index, 0);
            if (timingsId == 0) {
                return null;
            } else {
                return fromResource(context, timingsId);
            }
        }
    }

    @Nullable
    public static AnimatorTimings fromResource(Context context, @AnimatorRes int shapeAppearanceResId) {
        try {
            Animator animator = AnimatorInflater.loadAnimator(context, shapeAppearanceResId);
            if (animator instanceof AnimatorSet) {
                // Only the set's direct children are read; a nested set fails the ObjectAnimator
                // check in fromAnimators, and that exception is caught below, giving null.
                return fromAnimators(((AnimatorSet) animator).getChildAnimations());
            } else if (animator != null) {
                ArrayList<Animator> items = new ArrayList<>();
                items.add(animator);
                return fromAnimators(items);
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure, whether a missing resource, a parse error or a non-ObjectAnimator
            // child, ends in null rather than a thrown exception.
            String resName = Integer.toHexString(shapeAppearanceResId);
            return null;
        }
    }

    public static AnimatorTimings fromAnimators(List<Animator> animatorList) {
        AnimatorTimings animatorTimings = new AnimatorTimings();

        int size = animatorList.size();
        for (int i = 0; i < size; i++) {
            Animator animator = animatorList.get(i);
            if (!(animator instanceof ObjectAnimator)) {
                // Unlike fromResource, this method lets the exception reach its caller.
                throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + animator);
            }

            ObjectAnimator objectAnimator = (ObjectAnimator) animator;
            String propertyName = objectAnimator.getPropertyName();

            long delay = objectAnimator.getStartDelay();
            long duration = objectAnimator.getDuration();
            // Interpolators of the three accelerate/decelerate kinds, and a missing one, are
            // replaced by the shared instance of the same kind, so every timing of that kind holds
            // one object; any other interpolator is kept as inflated.
            TimeInterpolator interpolator = objectAnimator.getInterpolator();

            //Use known interpolators instances instead
            if (interpolator instanceof AccelerateDecelerateInterpolator || interpolator == null) {
                interpolator = Interpolators.accelerateDecelerate;
            } else if (interpolator instanceof AccelerateInterpolator) {
                interpolator = Interpolators.accelerate;
            } else if (interpolator instanceof DecelerateInterpolator) {
                interpolator = Interpolators.decelerate;
            }

            AnimatorTiming timing = new AnimatorTiming(delay, duration, interpolator);

            // Repeat values are set after construction because the constructor takes only delay,
            // duration and interpolator.
            timing.repeatCount = objectAnimator.getRepeatCount();
            timing.repeatMode = objectAnimator.getRepeatMode();

            animatorTimings.timings.put(propertyName, timing);
        }

        return animatorTimings;
    }
}
