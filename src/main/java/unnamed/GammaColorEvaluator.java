/*
 * Animates between two packed ARGB colours. RGB channels are raised to the 2.2 power, blended
 * linearly by fraction, then raised to the inverse power. Alpha is blended directly. The shared
 * instance holds no state, so it can be reused.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class GammaColorEvaluator implements TypeEvaluator {
    public static final GammaColorEvaluator instance = new GammaColorEvaluator();

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be Integer colours; other types fail with ClassCastException.
        int startColor = (Integer)startValue;
        int endColor = ((Integer)endValue).intValue();
        float startA = (float)(startColor >> 24 & 255) / 255.0f;
        float startR = (float)(startColor >> 16 & 255) / 255.0f;
        float startG = (float)(startColor >> 8 & 255) / 255.0f;
        float startB = (float)(startColor & 255) / 255.0f;
        // interpolate the colour channels in linear light
        float startRLinear = (float)Math.pow(startR, 2.2);
        float startGLinear = (float)Math.pow(startG, 2.2);
        float startBLinear = (float)Math.pow(startB, 2.2);
        float endRLinear = (float)Math.pow((float)(endColor >> 16 & 255) / 255.0f, 2.2);
        float endGLinear = (float)Math.pow((float)(endColor >> 8 & 255) / 255.0f, 2.2);
        float endBLinear = (float)Math.pow((float)(endColor & 255) / 255.0f, 2.2);
        float alpha = startA + ((float)(endColor >> 24 & 255) / 255.0f - startA) * fraction;
        float redLinear = startRLinear + (endRLinear - startRLinear) * fraction;
        float greenLinear = startGLinear + (endGLinear - startGLinear) * fraction;
        float blueLinear = startBLinear + (endBLinear - startBLinear) * fraction;
        // 0.4545… is 1/2.2, undoing the earlier curve: halfway from black to white gives
        // 0.5^(1/2.2)*255 ≈ 186 rather than 128.
        float red = (float)Math.pow(redLinear, 0.45454545454545453) * 255.0f;
        float green = (float)Math.pow(greenLinear, 0.45454545454545453) * 255.0f;
        float blue = (float)Math.pow(blueLinear, 0.45454545454545453) * 255.0f;
        // Alpha lands in the top byte, so opaque results are negative ints.
        return Math.round(255.0f * alpha) << 24 | Math.round(red) << 16 | Math.round(green) << 8 | Math.round(blue);
    }
}
