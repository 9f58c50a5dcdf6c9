/*
 * Stand-in for the Epubear EPUB SDK (not served by any registry): the asset paths of the fonts the
 * model draws Latin text with. The stand-in draws plain text, so only the regular font is used.
 */
package com.epubear;

public class FontConfig {

    public String LATIN_FONT_REGULAR;
    public String LATIN_FONT_BOLD;
    public String LATIN_FONT_ITALIC;
}
