package mitetec.sonostube.Model;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws its text in a font of assets/fonts/, e.g. new TypefaceSpan(context, "Panton-Bold.otf") for
 * toolbar titles. Each font file is read once and kept for all later spans.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontFile) {
        synchronized (typefaces) {
            Typeface cached = typefaces.get(fontFile);
            if (cached == null) {
                cached = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontFile);
                typefaces.put(fontFile, cached);
            }
            typeface = cached;
        }
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
    }
}
