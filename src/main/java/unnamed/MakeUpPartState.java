/*
 * Four part switches, all on to begin with. copyFrom overwrites every one of them from another
 * state, after which the two states share nothing.
 */
package unnamed;

public class MakeUpPartState {
    public boolean eyesEnabled = true;
    public boolean lipsEnabled = true;
    public boolean blushEnabled = true;
    public boolean foundationEnabled = true;

    public void copyFrom(MakeUpPartState other) {
        eyesEnabled = other.eyesEnabled;
        lipsEnabled = other.lipsEnabled;
        blushEnabled = other.blushEnabled;
        foundationEnabled = other.foundationEnabled;
    }
}
