/*
 * Holds one emoticon: its drawable, an example text and the regular expressions that match it. The
 * varargs constructor copies the expressions and joins them into one alternation Pattern. The
 * array-only constructor sets neither pattern nor example, so both stay null.
 */
package com.cylatra.kernel;

import android.graphics.drawable.Drawable;

import java.util.regex.Pattern;

public class Smile {
    private Drawable image;
    private Pattern pattern;
    private String example;
    private String[] regexp;

    public Smile(String[] regexp, Drawable image) {
        this.regexp = regexp;
        this.image = image;
    }

    public Smile(Drawable image, String example, String... regexp) {
        this.image = image;
        this.example = example;
        // A Drawable needs bounds before it can be drawn; here they take the image's intrinsic
        // size.
        if (image != null)
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        this.regexp = new String[regexp.length];
        System.arraycopy(regexp, 0, this.regexp, 0, regexp.length);
        StringBuilder out = new StringBuilder();
        // Example: the expressions ":\)" and ":-\)" give "(:\))|(:-\))", with each alternative in
        // its own group.
        for (int i = 0; i < this.regexp.length; i++) {
            out.append('(').append(this.regexp[i]).append(')');
            if (i != this.regexp.length - 1)
                out.append('|');
        }
        pattern = Pattern.compile(out.toString());
    }

    public String[] getRegexp() {
        return regexp;
    }

    public Drawable getImage() {
        return image;
    }

    public String getExample() {
        return example;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
