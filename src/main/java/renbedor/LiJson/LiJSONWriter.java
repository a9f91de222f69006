/*
 * Holds the destination writer and a mode character; every new instance starts in mode 'i', before
 * anything is written.
 */
package renbedor.LiJson;

import java.io.Writer;

/**
 * LiJSONWriter holds the writer and the mode ('i' initial, 'd' done) that a
 * JSON text is written with; LiJSONStringer reads them back.
 */
public class LiJSONWriter {
	protected char mode;
	protected Writer writer;

	public LiJSONWriter(Writer w) {
		this.mode = 'i';
		this.writer = w;
	}
}
