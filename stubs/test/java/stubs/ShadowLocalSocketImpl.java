package stubs;

import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the kernel's local sockets under LocalServerSocket and LocalSocket: Java's
 * UNIX-domain channels, each socket name a file in java.io.tmpdir. A blocked accept ends with an
 * IOException when its thread is interrupted.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private ServerSocketChannel mServer;
    private SocketChannel mChannel;

    private static UnixDomainSocketAddress address(LocalSocketAddress endpoint) {
        return UnixDomainSocketAddress.of(
                Path.of(System.getProperty("java.io.tmpdir"), endpoint.getName()));
    }

    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        UnixDomainSocketAddress address = address(endpoint);
        Files.deleteIfExists(address.getPath());
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address);
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(s);
        accepted.mChannel = mServer.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        mChannel = SocketChannel.open(address(endpoint));
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(mChannel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(mChannel);
    }

    @Implementation
    protected void close() throws IOException {
        if (mServer != null) {
            mServer.close();
        }
        if (mChannel != null) {
            mChannel.close();
        }
    }
}
