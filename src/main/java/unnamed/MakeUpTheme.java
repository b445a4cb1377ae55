/*
 * Filled in by MakeUpDataManager from a look line and painted by MakeUpEngine.
 */
package unnamed;

/** One layer of a look: its part and the ARGB colour it is painted in. */
public class MakeUpTheme {
    public MakeUpThemeType type;
    public int color;
}
