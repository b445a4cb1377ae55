/*
 * The requests MakeUpEngine.process handles: rerun detection with a test draw, or place the eyes.
 */
package unnamed;

public enum MakeUpOperation {
    SPEED_TEST, PREPARE_FACE
}
