package renbedor.LiJson;

import java.io.StringWriter;

/**
 * A LiJSONStringer is a LiJSONWriter whose output will be
 * a String containing the JSON text.
 */
public class LiJSONStringer extends LiJSONWriter {

    /**
     * Make a fresh LiJSONStringer. It can be used to build one JSON text.
     */
    public LiJSONStringer () {
        super(new StringWriter());
    }

    @Override
    public String toString () {
        // The text is returned only in mode 'd'; any other mode gives null rather than partial
        // JSON.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
