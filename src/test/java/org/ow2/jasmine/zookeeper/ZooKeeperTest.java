/*
 * Tests the project's ZooKeeper server wrapper, built from a port string and a data path, against
 * clients of the zookeeper jar. Helpers pick a free port, wait for a client session, and create a
 * persistent znode holding the bytes of "data". One test checks that startup wipes a data
 * directory left by an earlier run, both its files and the znodes it held. The other checks that a
 * missing directory is still served, and that a path naming a plain file keeps that file's
 * contents.
 */
package org.ow2.jasmine.zookeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs.Ids;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZooKeeperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Binding port 0 lets the operating system choose an unused port; the socket is closed before
     * the port is returned as a string for the server to bind.
     */
    static String freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /** A client of the zookeeper jar, once its session is established. */
    static org.apache.zookeeper.ZooKeeper connect(String port) throws Exception {
        // The ZooKeeper constructor returns before a session exists, so the watcher releases this
        // latch on SyncConnected and callers only get a usable client.
        CountDownLatch connected = new CountDownLatch(1);
        org.apache.zookeeper.ZooKeeper client = new org.apache.zookeeper.ZooKeeper("localhost:" + port, 10000,
                event -> {
                    if (event.getState() == KeeperState.SyncConnected) {
                        connected.countDown();
                    }
                });
        // Waits at most 20 seconds; on timeout the client is closed before the AssertionError
        // fails the test.
        if (!connected.await(20, TimeUnit.SECONDS)) {
            client.close();
            throw new AssertionError("no session on port " + port);
        }
        return client;
    }

    static void create(String port, String path) throws Exception {
        org.apache.zookeeper.ZooKeeper client = connect(port);
        // Persistent node with an open ACL, so it outlives this client's session; the call throws
        // if the path already exists.
        client.create(path, "data".getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        client.close();
    }

    @Test
    public void startupWipesWhatAnEarlierRunLeft() throws Exception {
        File dir = tmp.newFolder("data");
        String earlierPort = freePort();
        ZooKeeper first = new ZooKeeper(earlierPort, dir.getPath());
        first.startup();
        create(earlierPort, "/earlier");
        first.shutdown();
        // Waits for the first server to end before the stray entries are written next to what it
        // left in the directory.
        first.join();
        // A plain file and a non-empty subdirectory, so the wipe has to remove nested content too.
        File file = new File(dir, "file.txt");
        File sub = new File(dir, "sub");
        Files.createDirectories(sub.toPath());
        Files.write(new File(sub, "inner").toPath(), new byte[1]);
        Files.write(file.toPath(), new byte[1]);

        String port = freePort();
        ZooKeeper second = new ZooKeeper(port, dir.getPath());
        second.startup();
        // Both checks run right after startup returns, before any client connects.
        assertFalse(file.exists() || sub.exists());
        org.apache.zookeeper.ZooKeeper client = connect(port);
        // /earlier was stored by the first run, so null shows its data was not loaded again.
        assertNull(client.exists("/earlier", false));
        client.close();
        second.shutdown();
    }

    @Test
    public void checkedCasesOfTheDataPath() throws Exception {
        String port = freePort();
        // This directory does not exist yet; the server must still accept the create below.
        ZooKeeper missing = new ZooKeeper(port, new File(tmp.getRoot(), "missing").getPath());
        missing.startup();
        create(port, "/served");
        missing.shutdown();

        File plain = tmp.newFile("plain");
        Files.write(plain.toPath(), "kept".getBytes());
        ZooKeeper onFile = new ZooKeeper(freePort(), plain.getPath());
        onFile.startup();
        // Waits up to 20 seconds for the server's thread, with no shutdown call, then only checks
        // that the plain file still holds its original bytes.
        onFile.join(20000);
        assertArrayEquals("kept".getBytes(), Files.readAllBytes(plain.toPath()));
    }
}
