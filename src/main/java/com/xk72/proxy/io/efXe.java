package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input that notes when the next message's bytes arrived (gbef(), -1 while none came).
 */
public class efXe extends HttpInputStream {

    private volatile long time = -1;

    public efXe(InputStream in) {
        super(in);
    }

    public static efXe DdNM(InputStream stream) {
        return stream instanceof efXe ? (efXe) stream : null;
    }

    public void twLa() {
        time = -1;
    }

    public void RgPH() throws IOException {
        if (available() > 0) {
            time = System.currentTimeMillis();
        }
    }

    public long gbef() {
        return time;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0 && time < 0) {
            time = System.currentTimeMillis();
        }
        return n;
    }
}
