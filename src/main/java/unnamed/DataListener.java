/*
 * Callback receiving named data bytes with its AppCore and a wmlc flag.
 */
package unnamed;

import java.io.IOException;

public interface DataListener {
    void onData(final AppCore core, final String name, final byte[] data, final boolean wmlc) throws IOException;
}
