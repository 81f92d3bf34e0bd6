// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the theme colours a theme-coloured attribute indexes. The
// device theme's table is not available here; this one holds plain RGB colours.
package com.samsung.android.spr.drawable.engine;

public final class SprColorTable {
    public static final int[] colorThemeTable = {
            0x000000, 0xFFFFFF, 0x808080, 0xC0C0C0, 0xF44336, 0x4CAF50, 0x2196F3, 0xFFEB3B,
            0xFF9800, 0x9C27B0, 0x00BCD4, 0x795548,
    };

    private SprColorTable() {
    }
}
