package org.tmatesoft.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read to the tee stream. A null tee passes the bytes through unchanged.
 */
public class GxTeeInputStream extends FilterInputStream {

    private final OutputStream tee;

    public GxTeeInputStream(InputStream in, OutputStream tee) {
        super(in);
        this.tee = tee;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0 && tee != null) {
            tee.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        if (read > 0 && tee != null) {
            tee.write(buffer, offset, read);
        }
        return read;
    }

    /**
     * Skipped bytes are read, so the tee sees them too.
     */
    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[(int) Math.min(Math.max(n, 0), 4096)];
        int read = n > 0 ? read(buffer, 0, buffer.length) : 0;
        return Math.max(read, 0);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
