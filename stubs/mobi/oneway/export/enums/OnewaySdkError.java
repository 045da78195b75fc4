// Stand-in for the Oneway ad SDK: why an ad could not load or play.
package mobi.oneway.export.enums;

public enum OnewaySdkError {
    INITIALIZE_FAILED,
    LOAD_ERROR,
    VIDEO_PLAYER_ERROR
}
