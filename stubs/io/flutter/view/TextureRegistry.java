// Stand-in for the Flutter engine's texture registry: each entry is a SurfaceTexture with an id.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {
    private long nextId;

    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++);
    }

    public static final class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        public boolean released;

        SurfaceTextureEntry(long id) {
            this.id = id;
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        /**
         * Only releases the SurfaceTexture; Flutter's release also unregisters the texture with
         * the engine.
         */
        public void release() {
            surfaceTexture.release();
            released = true;
        }
    }
}
