/*
 * A TextView that parses any text it receives as HTML and shows the styled result; the three
 * constructors only forward to TextView, so the view can be built from code or from layout XML.
 */
package com.mivevik.youvegotmoney.widget;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

public class HTMLTextView extends TextView {
    public HTMLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HTMLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HTMLTextView(Context context) {
        super(context);
    }

    // Any text set on this view is rendered as HTML.
    @Override
    public void setText(final CharSequence charSequence, final BufferType bufferType) {
        // Null becomes an empty string, so the view is cleared instead of passing null to
        // fromHtml.
        Spanned text = Html.fromHtml(charSequence == null ? "" : charSequence.toString());
        super.setText(text, bufferType);
    }
}
