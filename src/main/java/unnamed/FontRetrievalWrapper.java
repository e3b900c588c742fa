package unnamed;

import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

public class FontRetrievalWrapper extends ResourcesCompat.FontCallback {
    public final FontTextView owner;
    public final TextPaint paint;
    public final ResourcesCompat.FontCallback delegate;

    @Override
    public void onFontRetrieved(@NonNull Typeface typeface) {
        FontTextView fontTextView = owner;
        fontTextView.font = Typeface.create(typeface, fontTextView.textStyle);
        fontTextView.updatePaint(paint, typeface);
        // The flag and paint are updated before the delegate runs, so it sees the new typeface.
        fontTextView.fontResolved = true;
        delegate.onFontRetrieved(typeface);
    }

    @Override
    public void onFontRetrievalFailed(int i) {
        FontTextView fontTextView = owner;
        fontTextView.createFallbackFont();
        // Marked resolved on failure too, after the fallback font is created.
        fontTextView.fontResolved = true;
        delegate.onFontRetrievalFailed(i);
    }

    public FontRetrievalWrapper(FontTextView fontTxtview, TextPaint context, ResourcesCompat.FontCallback b) {
        owner = fontTxtview;
        paint = context;
        delegate = b;
    }
}
