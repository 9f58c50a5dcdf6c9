package com.evsanex.settings;

/**
 * Paragraph alignment of the text reader. SettingsFragment indexes its buttons by ordinal, so the
 * order must stay Left, Justify.
 */
public enum TextAlign {
    Left,
    Justify
}
