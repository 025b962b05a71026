package com.garsanex.android.islandcn;

/**
 * Fixed game settings.
 */
public class GameConfig {
    /**
     * The mode the city map is put in when the island's second part (map 1) is loaded; a map
     * starts in mode 1, the first part's.
     */
    public static final int secondPartMode = 2;
}
