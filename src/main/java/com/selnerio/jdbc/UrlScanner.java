package com.selnerio.jdbc;

/**
 * Reads a URL left to right for Driver.parseUrl.
 */
final class UrlScanner
{
    private final String text;
    private int pos = 0;

    UrlScanner(String text) { this.text = text; }

    void skip(int n) { pos = Math.min(text.length(), pos + n); }

    /** The text up to (not including) the first of the stop characters, or to the end. */
    String readUntil(String stops)
    {
        int start = pos;
        while (pos < text.length() && stops.indexOf(text.charAt(pos)) < 0)
            pos++;
        return text.substring(start, pos);
    }

    /** Steps over c when it comes next. */
    boolean accept(char c)
    {
        if (pos < text.length() && text.charAt(pos) == c)
        {
            pos++;
            return true;
        }
        return false;
    }
}
