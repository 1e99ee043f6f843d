/*
 * Checks the launcher end to end: a conf/jasmine-agent.properties under a temporary jonas.base
 * names a free port and a snapshot directory, the launcher is started, a znode is created and read
 * back through real clients, and after stop the port must refuse connections.
 */
package org.ow2.jasmine.zookeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZooKeeperLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bundleStartServesClientsAndStopClosesThePort() throws Exception {
        String port = ZooKeeperTest.freePort();
        File conf = tmp.newFolder("conf");
        // Only two keys are written, the client port and a snapshot directory named data under the
        // temporary root, which is not created here.
        String settings = "zookeeper.port=" + port + "\nzookeeper.snapshot=" + new File(tmp.getRoot(), "data") + "\n";
        Files.write(new File(conf, "jasmine-agent.properties").toPath(), settings.getBytes());
        // The properties file sits in conf/ of the directory set as jonas.base, the layout JProp
        // reads from, so the property is set before start.
        System.setProperty("jonas.base", tmp.getRoot().getPath());

        ZooKeeperLauncher launcher = new ZooKeeperLauncher();
        launcher.start(null);
        ZooKeeperTest.create(port, "/job");
        org.apache.zookeeper.ZooKeeper client = ZooKeeperTest.connect(port);
        assertArrayEquals("data".getBytes(), client.getData("/job", false, null));
        client.close();
        launcher.stop(null);

        // A ConnectException means nothing listens on the port after stop; a connection that
        // succeeds fails the test.
        try (Socket socket = new Socket("localhost", Integer.parseInt(port))) {
            fail("port " + port + " still accepts connections");
        } catch (ConnectException expected) {
            // closed
        }
    }
}
