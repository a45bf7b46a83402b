/*
 * Holds one file-change event as a key/value context: the action, the VFS file object, its base
 * name, and an input stream and reader over its content that are opened eagerly. asMap adds the
 * keys "bytes", "content" and "file" backed by suppliers built on a TempFileProvider, which copies
 * the remote file to a local temp file. Every stream and provider is registered with one Closer,
 * so close() must be called once the context is used, to release the remote connection and delete
 * temp files.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Closer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VfsContext extends DelegatingContext implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(VfsContext.class);

    private static final String KEY_ACTION = "fileAction";
    private static final String KEY_FILE_OBJ = "fileObj";
    private static final String KEY_INPUT_STREAM = "inputStream";
    private static final String KEY_READER = "reader";
    private static final String KEY_FILE = "file";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_BYTES = "bytes";
    private static final String KEY_CONTENT = "content";

    /**
     * Declares the value type of every key, including the lazy ones added only by asMap; the
     * immutable copy lets callers share it without changing it.
     */
    private static final Map<String, Class> TYPE_MAP;
    static {
        Map<String, Class> typeMap = new HashMap<>();
        typeMap.put(KEY_ACTION, FtpClientEndpoint.EventType.class);
        typeMap.put(KEY_FILE_OBJ, FileObject.class);
        typeMap.put(KEY_FILE, Path.class);
        typeMap.put(KEY_FILENAME, String.class);
        typeMap.put(KEY_INPUT_STREAM, InputStream.class);
        typeMap.put(KEY_READER, Reader.class);
        typeMap.put(KEY_BYTES, byte[].class);
        typeMap.put(KEY_CONTENT, String.class);
        TYPE_MAP = ImmutableMap.copyOf(typeMap);
    }

    private final Closer closer; // Closes the I/O resources

    /**
     * The event and file object are null-checked before anything is read, so a null file fails
     * with a clear message, not a NullPointerException on getName().
     */
    VfsContext(FileObject fileObject, FtpClientEndpoint.EventType event) {
        super(new MapContext(new HashMap<>()));
        put(KEY_ACTION, Preconditions.checkNotNull(event, "null event"));
        put(KEY_FILE_OBJ, Preconditions.checkNotNull(fileObject, "null file object"));
        put(KEY_FILENAME, fileObject.getName().getBaseName());
        closer = Closer.create();
        try {
            FileContent fileContent = fileObject.getContent();
            if (fileContent != null) {
                InputStream inputStream = fileContent.getInputStream();
                // Closer closes in reverse order of registration, so the reader is closed before
                // the stream it wraps.
                closer.register(inputStream);
                put(KEY_INPUT_STREAM, inputStream);

                InputStreamReader reader = new InputStreamReader(inputStream);
                closer.register(reader);
                put(KEY_READER, reader);
            } else {
                put(KEY_INPUT_STREAM, null);
                put(KEY_READER, null);
            }
        } catch (IOException e) {
            // Not a show stopper; assume null for the streams
            put(KEY_INPUT_STREAM, null);
            // Both keys are always present after construction, holding either open objects or
            // null.
            put(KEY_READER, null);
        }
    }

    static Map<String, Class> getTypeMap() {
        return TYPE_MAP;
    }

    FileObject getFileObject() {
        return (FileObject) get(KEY_FILE_OBJ);
    }

    FtpClientEndpoint.EventType getAction() {
        return (FtpClientEndpoint.EventType) get(KEY_ACTION);
    }

    @Override
    public String toString() {
        return "Vfs{" + super.toString() + "}";
    }

    @Override
    public Map<String, Object> asMap() {
        ValueSupplyingMap<String> valueSupplyingMap = new ValueSupplyingMap<>();
        TempFileProvider fileSupplier = new TempFileProvider();
        ContentAsBytesSupplier bytesSupplier = new ContentAsBytesSupplier(fileSupplier);
        ContentAsStringSupplier stringSupplier = new ContentAsStringSupplier(fileSupplier);
        valueSupplyingMap.putAll(super.asMap()); // Will contain mapping of fileObject, reader, etc. from non-lazy context
        valueSupplyingMap.put(KEY_BYTES, bytesSupplier);
        valueSupplyingMap.put(KEY_CONTENT, stringSupplier);
        valueSupplyingMap.put(KEY_FILE, fileSupplier);
        return valueSupplyingMap;
    }

    @Override
    public void close() throws Exception {
        // Closes the reader, the input stream and every temp-file provider made by asMap; callers
        // such as VfsFileTrigger use try-with-resources so this runs after the trigger fires.
        closer.close();
    }

    /**
     * Downloads the watched file to a local temp file on first get() and returns the same path
     * while that file still exists.
     */
    private class TempFileProvider implements Supplier<Path>, Closeable {
        private Path tempFile;

        TempFileProvider() { closer.register(this); }

        @Override
        public Path get() {
            FileObject fileObject = getFileObject();
            if (tempFile != null && Files.exists(tempFile)) {
                logger.debug("Temp file '{}' already exists ({}), returning existing file",
                    tempFile,
                    fileObject);
                return tempFile;
            }
            try {
                // A remote file that is gone (e.g. after a deletion event) yields null and removes
                // any stale local copy; an error while checking existence also yields null.
                if (!fileObject.exists()) {
                    if (tempFile != null)
                        Files.deleteIfExists(tempFile);
                    return null;
                }
            } catch (IOException ioe) {
                return null;
            }

            String name = fileObject.getName().getBaseName();
            try {
                // The null suffix makes the temp file end in ".tmp", so a remote "report.csv"
                // becomes something like "tmp-report.csv" plus random digits and ".tmp".
                tempFile = Files.createTempFile("tmp-".concat(name), null);
                // REPLACE_EXISTING is required because createTempFile has already created the
                // empty file. Without it the copy throws FileAlreadyExistsException.
                // The source stream is closed after the copy, so its FTP login is released.
                try (InputStream inputStream = fileObject.getContent().getInputStream()) {
                    long bytesWritten = Files.copy(inputStream,
                        tempFile,
                        StandardCopyOption.REPLACE_EXISTING);
                    logger.debug("Wrote '{}' bytes from '{}' to '{}'",
                        bytesWritten,
                        fileObject,
                        tempFile);
                    return tempFile;
                }
            } catch (IOException e) {
                // Copy failures are rethrown unchecked, so whoever reads the "file", "bytes" or
                // "content" value sees the failure.
                throw new RuntimeException("Failed to write '" + name + "' as a temporary file", e);
            }
        }

        @Override
        public void close() throws IOException {
            FileObject fileObject = getFileObject();
            // A warning is logged only when a temp file was made but no longer existed at delete
            // time.
            if (tempFile != null && !Files.deleteIfExists(tempFile))
                logger.warn("Failed to delete temporary file '{}' ({})", tempFile, fileObject);
        }
    }
}
