// Stand-in for the media player library (ExoPlayer): a media source, and its factory type a_2.
package N;

public interface H_2 {
    interface a_2 {
    }
}
