/*
 * The order matters: MakeUpEngine picks its REGIONS rows by each constant's ordinal.
 */
package unnamed;

public enum MakeUpThemeType {
    EYESHADOW, EYELINER, EYELASH, EYEBROW, LIPSTICK, BLUSH, FOUNDATION
}
