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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the kernel's local sockets under LocalServerSocket and LocalSocket: Java's
 * UNIX-domain channels, each socket name a file in java.io.tmpdir. As in the kernel, a name stays
 * bound until its server socket is closed, and an interrupt does not end a blocked accept.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final Set<Path> sBound = ConcurrentHashMap.newKeySet();

    private ServerSocketChannel mServer;
    private Path mName;
    private SocketChannel mChannel;

    private static UnixDomainSocketAddress address(LocalSocketAddress endpoint) {
        return UnixDomainSocketAddress.of(
                Path.of(System.getProperty("java.io.tmpdir"), endpoint.getName()));
    }

    /**
     * Ignores sockType and opens nothing until bind or connect, always as a stream channel; the
     * platform creates a socket of the given type at once.
     */
    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        UnixDomainSocketAddress address = address(endpoint);
        if (!sBound.add(address.getPath())) {
            throw new IOException("Address already in use");
        }
        mName = address.getPath();
        Files.deleteIfExists(mName);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address);
        mServer.configureBlocking(false);
    }

    /**
     * Ignores backlog, since the channel already listens once bound; the platform passes the
     * backlog to listen.
     */
    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(s);
        while ((accepted.mChannel = mServer.accept()) == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The kernel's accept goes on waiting.
            }
        }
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
            sBound.remove(mName);
        }
        if (mChannel != null) {
            mChannel.close();
        }
    }
}
