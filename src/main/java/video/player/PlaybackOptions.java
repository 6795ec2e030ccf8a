/*
 * create sets mixWithOthers from the call's argument, and a missing value leaves it false.
 */
package video.player;

final class PlaybackOptions {
    /**
     * When set, the player's audio mixes with other apps instead of taking audio focus.
     */
    boolean mixWithOthers;
}
