// Stand-in for the media player library (ExoPlayer): audio attributes, built by e_2.
package q;

public final class b_2 {
    /**
     * Only content type here; ExoPlayer also keeps usage and flags.
     */
    public final int contentType;

    private b_2(int contentType) {
        this.contentType = contentType;
    }

    public static final class e_2 {
        private int contentType;

        public e_2 b(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public b_2 a() {
            return new b_2(contentType);
        }
    }
}
