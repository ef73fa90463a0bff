package app.http.body;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import app.http.body.w;
import e.a.c_2;
import f.d_2;
import f.f_2;
import f.p;
import f.y;

public abstract class RequestBody {
    /**
     * Returns the content type of this body.
     */
    public abstract w contentType();

    /**
     * Returns the number of bytes that will be written to {@code sink} in a call
     * to {@link #writeTo}, or -1 if that count is unknown.
     */
    public long contentLength() throws IOException {
        return -1;
    }

    /** Writes the content of this request to {@code sink}. */
    public abstract void writeTo(d_2 sink) throws IOException;

    /**
     * Returns a new request body that transmits {@code content}. If {@code
     * contentType} is non-null and lacks a charset, a UTF-8 charset is added to it.
     */
    public static RequestBody create(w contentType, String content) {
        Charset charset = c_2.e_4;
        if (contentType != null) {
            charset = contentType.c();
            if (charset == null) {
                charset = c_2.e_4;
                contentType = w.a(contentType + "; charset=utf-8");
            }
        }
        byte[] bytes = content.getBytes(charset);
        return create(contentType, bytes);
    }

    /** Returns a new request body that transmits the content of {@code source}. */
    public static RequestBody create(final w contentType, final f_2 source) {
        return new RequestBody() {
            @Override public w contentType() {
                return contentType;
            }

            @Override public long contentLength() throws IOException {
                return source.j();
            }

            @Override public void writeTo(d_2 sink) throws IOException {
                sink.f(source);
            }
        };
    }

    /** Returns a new request body that transmits {@code bytes}. */
    public static RequestBody create(w contentType, byte[] bytes) {
        return create(contentType, bytes, 0, bytes.length);
    }

    /** Returns a new request body that transmits {@code content}. */
    public static RequestBody create(final w contentType, final byte[] content,
                                     final int offset, final int byteCount) {
        if (content == null) throw new NullPointerException("content == null");
        c_2.a(content.length, offset, byteCount);

        return new RequestBody() {
            @Override public w contentType() {
                return contentType;
            }

            @Override public long contentLength() {
                return byteCount;
            }

            @Override public void writeTo(d_2 sink) throws IOException {
                sink.c(content, offset, byteCount);
            }
        };
    }

    /** Returns a new request body that transmits the content of {@code file}. */
    public static RequestBody create(final w contentType, final File file) {
        if (file == null) throw new NullPointerException("content == null");

        return new RequestBody() {
            @Override public w contentType() {
                return contentType;
            }

            @Override public long contentLength() {
                return file.length();
            }

            @Override public void writeTo(d_2 sink) throws IOException {
                y source = null;
                try {
                    source = p.a(file);
                    sink.a(source);
                } finally {
                    c_2.a(source);
                }
            }
        };
    }
}
