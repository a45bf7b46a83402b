/*
 * Loads the whole file into memory on every get, asking the wrapped supplier for the path each
 * time, so a later call sees the file's current bytes.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Reads the bytes of the file that the given supplier returns; null when there is no file.
 */
class ContentAsBytesSupplier implements Supplier<byte[]> {
    private final Supplier<Path> fileSupplier;

    ContentAsBytesSupplier(Supplier<Path> fileSupplier) {
        this.fileSupplier = Preconditions.checkNotNull(fileSupplier, "null file supplier");
    }

    @Override
    public byte[] get() {
        Path file = fileSupplier.get();
        // A null path yields null instead of an error, so callers can express "no file".
        if (file == null)
            return null;
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            // Supplier.get cannot throw the checked IOException, so it is wrapped; the message
            // names the path.
            throw new RuntimeException("Failed to read '" + file + "'", e);
        }
    }
}
