/*
 * A plain holder, whose name is the key that MakeUpDataManager.getLooks looks up.
 */
package unnamed;

public class MakeUpGroup {
    public String name;
}
