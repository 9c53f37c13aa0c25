/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * Copies the given stream into memory, so it can be read after the source is gone.
 */
package org.apache.manifoldcf.core.interfaces;

import java.io.IOException;
import java.io.InputStream;

public class TempFileInput extends BinaryInput {
    private final byte[] bytes;

    public TempFileInput(final InputStream is) throws IOException {
        this.bytes = is.readAllBytes();
    }
}
