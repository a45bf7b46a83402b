/*
 * Builds FTP-backed file triggers by turning an FtpClientEndpoint's protocol, credentials, host,
 * port and directory into a URI and resolving it through the shared VFS manager. The inherited
 * create() calls the overrides here to get the poll interval, the event types and the resolved
 * file, then hands them to a VfsFileTrigger. Passive mode and remote verification are applied per
 * resolve through a fresh FileSystemOptions.
 */
package io.toro.martini.endpoint;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;

class FtpFileTriggerFactory<T> extends VfsFileTriggerFactory<FtpClientEndpoint, T> {
    FtpFileTriggerFactory() {
        super(FtpClientEndpoint.class);
    }

    @Override
    FileObject resolveFile(FtpClientEndpoint endpoint) {
        try {
            return VFS.getManager()
                .resolveFile(getFtpUri(endpoint)
                    .toString(), getFileSystemOptions(endpoint));
        } catch (URISyntaxException | FileSystemException ex) {
            throw new RuntimeException("Unable to resolve ftp file from endpoint '"
                + endpoint.name()
                + "' due to exception (cause: "
                + ex.getMessage() + ")",
                ex);
        }
    }

    @Override
    long getInterval(FtpClientEndpoint endpoint, TimeUnit unit) {
        return endpoint.pollInterval(unit);
    }

    @Override
    boolean isRecursive(FtpClientEndpoint endpoint) {
        // Monitoring is never recursive for this endpoint type, whatever the endpoint holds.
        return false;
    }

    @Override
    Set<FtpClientEndpoint.EventType> getActions(FtpClientEndpoint endpoint) {
        return endpoint.eventTypes();
    }

    @Override
    public Map<String, Class> getContextTypeMap() {
        return VfsContext.getTypeMap();
    }

    @Override
    public Endpoint.Type getTriggerType() {
        return Endpoint.Type.FTP_CLIENT;
    }

    /**
     * A new options object is built on each call, so settings never leak between endpoints that
     * share the VFS manager.
     */
    private FileSystemOptions getFileSystemOptions(FtpClientEndpoint endpoint) {
        FileSystemOptions fileSystemOptions = new FileSystemOptions();
        FtpFileSystemConfigBuilder builder = FtpFileSystemConfigBuilder.getInstance();
        builder.setPassiveMode(fileSystemOptions, endpoint.passive());
        builder.setRemoteVerification(fileSystemOptions, endpoint.onlyAllowKnownRsaKeys());
        return fileSystemOptions;
    }

    private URI getFtpUri(FtpClientEndpoint endpoint) throws URISyntaxException {
        // The multi-argument URI constructor quotes illegal characters in the user info and path;
        // the scheme comes from the protocol's key, and query and fragment are left out.
        return new URI(endpoint.protocol()
            .getKey(),
            getUserInfo(endpoint),
            endpoint.host(),
            endpoint.port(),
            endpoint.directory(),
            null, null
        );
    }

    /**
     * Returns null when there is no username, so the URI has no user-info part; a password is only
     * appended after a username, giving "user:pass", and is dropped if the username is null.
     */
    private String getUserInfo(FtpClientEndpoint ftpClientEndpoint) {
        String userInfo = null;
        if (ftpClientEndpoint.username() != null) {
            userInfo = ftpClientEndpoint.username();
            if (ftpClientEndpoint.password() != null)
                userInfo += (":" + ftpClientEndpoint.password());
        }
        return userInfo;
    }

}
