/*
 * Filled from one look line: alpha, offset, then the themes in line order.
 */
package unnamed;

import java.util.ArrayList;

public class MakeUpLook {
    public String name;
    public ArrayList<MakeUpTheme> themes = new ArrayList<MakeUpTheme>();
    public float alpha;
    public float offset;
}
