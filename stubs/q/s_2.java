// Stand-in for the media player library (ExoPlayer): a media item, built by c_2 from its uri.
package q;

public final class s_2 {
    /**
     * A String here; ExoPlayer stores a parsed Uri.
     */
    public final String uri;

    private s_2(String uri) {
        this.uri = uri;
    }

    public static final class c_2 {
        private String uri;

        public c_2 h(String uri) {
            this.uri = uri;
            return this;
        }

        public s_2 a() {
            return new s_2(uri);
        }
    }
}
