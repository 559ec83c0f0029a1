/*
 * An OutputStream that silently discards every byte written to it.
 */
package ta.drivers.web;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {

	@Override
	public void write(int b) {
		// DO NOTHING!
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}

}
