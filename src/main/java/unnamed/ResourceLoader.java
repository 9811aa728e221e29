package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Reads the game's files from /res/ (sounds from /res/snd/). */
public final class ResourceLoader {

    public ResourceLoader() {
    }

    /** The bytes of /res/name, or null when missing. */
    public byte[] loadData(String name) {
        // Missing data gives null, as readResource does.
        return StringUtil.readResource("/res/" + name);
    }

    /** The image /res/name, or null when it cannot be read. */
    public Image loadImage(String name) {
        try {
            // createImage throws IOException for a missing or undecodable file; that becomes null,
            // so callers must check the result.
            return Image.createImage("/res/" + name);
        } catch (IOException e) {
            return null;
        }
    }

    /** The bytes of /res/snd/name, or null when missing. */
    public byte[] loadSoundData(String name) {
        return StringUtil.readResource("/res/snd/" + name);
    }
}
