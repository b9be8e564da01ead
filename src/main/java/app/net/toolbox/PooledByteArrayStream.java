/*
 * ByteArrayOutputStream whose backing arrays are borrowed from a ByteArrayPool and handed back
 * when the stream grows or closes.
 */
package app.net.toolbox;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayStream extends ByteArrayOutputStream {

	private final ByteArrayPool pool;

	public PooledByteArrayStream(ByteArrayPool pool, int size) {
		this.pool = pool;
		// Never asks the pool for less than 256 bytes.
		buf = this.pool.getBuf(Math.max(size, 256));
	}

	private void ensureCapacity(int minCapacity) {
		if (count + minCapacity > buf.length) {
			// Grows to twice the needed size: 300 bytes held plus a 100-byte write requests 800.
			// The old array goes back to the pool after the copy.
			byte[] newbuf = pool.getBuf((count + minCapacity) * 2);
			System.arraycopy(buf, 0, newbuf, 0, count);
			pool.returnBuf(buf);
			buf = newbuf;
		}
	}

	@Override
	public void close() throws IOException {
		pool.returnBuf(buf);
		buf = null;
		super.close();
	}

	@Override
	public void finalize() {
		pool.returnBuf(buf);
	}

	@Override
	public synchronized void write(int oneByte) {
		ensureCapacity(1);
		super.write(oneByte);
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int len) {
		ensureCapacity(len);
		super.write(buffer, offset, len);
	}
}
