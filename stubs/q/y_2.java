// Stand-in for the media player library (ExoPlayer): playback parameters.
package q;

public final class y_2 {
    public final float speed;

    public y_2(float speed) {
        // No check; ExoPlayer requires speed above zero.
        this.speed = speed;
    }
}
