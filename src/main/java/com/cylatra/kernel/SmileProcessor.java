/*
 * Turns chat text into a Spanned in which emoticons are shown as images. One shared instance holds
 * an ordered list of Smile entries loaded from drawable resources. convert first rewrites the text
 * as HTML through buildHtmlFast, which replaces each emoticon match with an img tag whose src is
 * the entry's index in that list. Html.fromHtml then resolves each src back to that entry's image
 * through the ImageGetter. The list order therefore fixes both the src numbers and which entry
 * wins where patterns overlap.
 */
package com.cylatra.kernel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.cylatra.R;
import com.cylatra.util.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

public class SmileProcessor
        implements Converter<String, Spanned>
{
    private static SmileProcessor ourInstance;
    private Drawable quote;
    /**
     * Position in this list is the number written into img src attributes and parsed back in
     * convert, so entries must not be reordered between building and rendering the HTML.
     */
    private List<Smile> smiles = new ArrayList<Smile>();

    private SmileProcessor(Context context)
    {
        loadSmiles(context);
    }

    /**
     * The instance is created on the first call, and that call's Context is the one used to load
     * the drawables; contexts passed later are ignored.
     */
    public static SmileProcessor getInstance(Context context)
    {
        if (ourInstance == null)
        {
            ourInstance = new SmileProcessor(context);
        }
        return ourInstance;
    }

    /**
     * Appends the built-in entries to the existing list rather than replacing it, so calling this
     * again after construction adds a second set of entries at higher indexes.
     */
    public void loadSmiles(Context context)
    {
        Collection<Smile> smiles = Arrays.asList
                (
                        new Smile(findDrawable(context, R.drawable.smiley_angel), "O:)", "O:-\\)", "O:\\)", "O=\\)"),
                        new Smile(findDrawable(context, R.drawable.smiley_smile), ":)", ":-\\)", ":\\)", "=\\)"),
                        new Smile(findDrawable(context, R.drawable.smiley_sad), ":(", ":-\\(", ":\\(", "=\\("),
                        new Smile(findDrawable(context, R.drawable.smiley_wink), ";)", ";-\\)", ";\\)"),
                        new Smile(findDrawable(context, R.drawable.smiley_tongue), ":-P", ":-P", ":P", "=P"),
                        new Smile(findDrawable(context, R.drawable.smiley_cool), ":8", ":-8", ":8"),
                        new Smile(findDrawable(context, R.drawable.smiley_laugh), ":-D", ":-D", ":D", "=D"),
                        new Smile(findDrawable(context, R.drawable.smiley_shy), ":[", ":-\\[", ":\\[", "=\\["),
                        new Smile(findDrawable(context, R.drawable.smiley_wow), "oO", ":-O", ":O", "=O", "o_O", "O_o", "Oo", "oO"),
                        new Smile(findDrawable(context, R.drawable.smiley_kiss), ":-*", ":-\\*", ":\\*", "=\\*"),
                        new Smile(findDrawable(context, R.drawable.smiley_cry), ":'(", ":'\\("),
                        new Smile(findDrawable(context, R.drawable.smiley_silence), ":-X", ":-X", ":X", "=X"),
                        new Smile(findDrawable(context, R.drawable.smiley_shout), ">:o", ">:o"),
                        new Smile(findDrawable(context, R.drawable.smiley_sceptic), ":-\\", ":-\\\\", ":\\\\", "=\\\\"),
                        new Smile(findDrawable(context, R.drawable.smiley_bucks), ":-$", ":-\\$", ":\\$", "=\\$")

                );

        this.smiles.addAll(smiles);
    }

    /**
     * Yields null when the context has no Resources, so entries may then carry a null image.
     */
    public Drawable findDrawable(Context context, int id)
    {
        Drawable result;
        Resources resources = context.getResources();
        if (resources == null)
        {
            result = null;
        }
        else
        {
            result = resources.getDrawable(id);
        }
        return result;
    }

    @Override
    public Spanned convert(final String message)
    {
        Spanned result = Html.fromHtml
                (
                        buildHtmlFast(message),
                        new Html.ImageGetter()
                        {
                            @Override
                            public Drawable getDrawable(final String uid)
                            {
                                Drawable result;
                                // The "quote" source gets bounds taken from its intrinsic size
                                // before being returned; any other src must be a decimal index
                                // written by buildHtmlFast.
                                if (uid.equals("quote"))
                                {
                                    quote.setBounds(0, 0, quote.getIntrinsicWidth(), quote.getIntrinsicHeight());
                                    result = quote;
                                }
                                else
                                {
                                    // A src that is not a number throws NumberFormatException, and
                                    // an index outside the list throws IndexOutOfBoundsException.
                                    int i = new Integer(uid);
                                    result = smiles.get(i).getImage();
                                }
                                return result;
                            }
                        },
                        null
                );
        return result;
    }


    /**
     * Applies every pattern string of every entry with replaceAll over the raw text, in list
     * order, and replaces each match with an img tag carrying the entry index; unlike
     * buildHtmlFast, the surrounding text is not HTML-encoded and newlines are kept as they are.
     */
    public String buildHtml(String message)
    {
        for (int i = 0; i < smiles.size(); i++)
        {
            Smile smile = smiles.get(i);
            for (String string : smile.getRegexp())
            {
                message = message.replaceAll(string, "<img src=\"" + i + "\"/>");
            }
        }

        return message;
    }

    public String buildHtmlFast(String message)
    {
        // String.split drops trailing empty strings, so a multi-line message loses its trailing
        // newlines when rejoined, e.g. "a\nb\n\n" becomes "a\nb"; a single-line text such as "a\n"
        // keeps them.
        String[] sourceStrings = message.split("\n");

        if (sourceStrings.length > 1)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sourceStrings.length - 1; i++)
            {
                sb.append(sourceStrings[i]);
                sb.append("\n");
            }
            sb.append(sourceStrings[sourceStrings.length - 1]);
            message = sb.toString();
        }

        // Holds the text as a sequence of pieces, where a String is text not yet matched and an
        // Integer is a matched emoticon index, so later entries only search the text left between
        // earlier matches.
        List<Object> parts = new ArrayList<Object>();
        parts.add(message);
        for (int i = 0; i < smiles.size(); i++)
        {
            Smile smile = smiles.get(i);

            List<Object> next = new ArrayList<Object>();
            for (Object part : parts)
            {
                if (part instanceof String)
                {
                    String text = (String) part;
                    Matcher matcher = smile.getPattern().matcher(text);
                    int start = 0;
                    // Each match splits the piece; e.g. if entry 1 matches ":)", the text "hi :)
                    // ok" becomes "hi ", 1, " ok". Empty strings left by adjacent or edge matches
                    // are kept and encode to nothing.
                    while (matcher.find())
                    {
                        next.add(text.substring(start, matcher.start()));
                        next.add(Integer.valueOf(i));
                        start = matcher.end();
                    }
                    next.add(text.substring(start));
                }
                else
                {
                    next.add(part);
                }
            }
            parts = next;
        }

        StringBuilder html = new StringBuilder();
        for (Object part : parts)
        {
            if (part instanceof Integer)
            {
                html.append("<img src=\"").append(part).append("\"/>");
            }
            else
            {
                // Plain pieces are HTML-encoded so markup in the message shows as text, and only
                // afterwards do newlines become <br>, so those tags are not encoded themselves.
                html.append(TextUtils.htmlEncode((String) part).replace("\n", "<br>"));
            }
        }

        return html.toString();
    }

    /**
     * Returns the internal list itself, so any change made through it shifts the indexes used in
     * generated HTML.
     */
    public List<Smile> getSmiles()
    {
        return smiles;
    }
}
