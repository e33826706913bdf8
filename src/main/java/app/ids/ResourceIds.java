/*
 * Holds three fixed integer ids named for a layout, a style and a theme.
 */
package app.ids;

public abstract class ResourceIds {
    public static final int layoutId = 2130968760;
    public static final int styleId = 2130968732;
    public static final int themeId = 2130968617;
}
