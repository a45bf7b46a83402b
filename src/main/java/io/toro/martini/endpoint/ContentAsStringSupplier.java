/*
 * Text view of the byte supplier: every get rereads the file through ContentAsBytesSupplier and
 * then decodes the bytes.
 */
package io.toro.martini.endpoint;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Decodes the file that the given supplier returns with the platform default charset, as
 * VfsContext's reader does; null when there is no file.
 */
class ContentAsStringSupplier implements Supplier<String> {
    private final ContentAsBytesSupplier bytesSupplier;

    ContentAsStringSupplier(Supplier<Path> fileSupplier) {
        this.bytesSupplier = new ContentAsBytesSupplier(fileSupplier);
    }

    @Override
    public String get() {
        byte[] bytes = bytesSupplier.get();
        // The test writes its files with the same default charset, so decoding gives back the text
        // that was written.
        return bytes == null ? null : new String(bytes, Charset.defaultCharset());
    }
}
