/*
 * Runs a standalone ZooKeeper server on its own thread, configured by a two-element array holding
 * the client port and the snapshot directory. startup first removes the snapshot directory
 * recursively, then starts the thread. run builds the server from ServerConfig, opens the NIO
 * connection factory and blocks on it until shutdown ends that factory. shutdown and run share the
 * stopped flag and cnxnFactory under this object's monitor, so a shutdown that comes before the
 * factory exists makes run return without starting a server.
 */
package org.ow2.jasmine.zookeeper;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;
import org.apache.zookeeper.server.NIOServerCnxn;
import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.apache.zookeeper.server.persistence.FileTxnSnapLog;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

public class ZooKeeper extends Thread {

    /**
     * logger.
     */
    private static Log logger = LogFactory.getLog(ZooKeeper.class);

    /**
     * Default port on which ZooKeeper will listen.
     */
    public final static String DEFAULT_ZOOKEEPER_PORT = "2181";

    /**
     * Default snapshot directory.
     */
    public final static String DEFAULT_ZOOKEEPER_SNAPSHOT_DIRECTORY = System.getProperty("user.home") + File.separator + "snapshotZoo";

    /**
     * Attributes contains ZooKeeper configuration.
     */
    private String[] conf = new String[2];

    /**
     * ServerCnxn.
     */
    private NIOServerCnxn.Factory cnxnFactory;

    /**
     * Set by shutdown, so that run starts no server after it. Guarded, like cnxnFactory, by this.
     */
    private boolean stopped;

    /**
     * Constructor.
     */
    public ZooKeeper() {
        // run passes this array to ServerConfig.parse, which reads the port first and the data
        // directory second, so the order of these two slots matters.
        this.conf[0] = DEFAULT_ZOOKEEPER_PORT;
        this.conf[1] = DEFAULT_ZOOKEEPER_SNAPSHOT_DIRECTORY;
    }

    /**
     * Constructor.
     * @param port ZooKeeper port.
     * @param snapshotDirectory Snapshot directory.
     */
    public ZooKeeper(String port, String snapshotDirectory) {
        this.conf[0] = port;
        this.conf[1] = snapshotDirectory;
    }

    /**
     * Start ZooKeeper thread.
     */
    public void startup() {
        // Deletion must finish before the thread starts, so the server begins with no earlier
        // snapshot state.
        deleteSnapshotDirectory();
        this.start();
    }

    /**
     * Delete snapshot directory at starting.
     */
    private void deleteSnapshotDirectory() {
        File snapshotDir = new File(conf[1]);
        logger.info("Deleting snapshot directory");
        try {
            deleteDirectory(snapshotDir);
        } catch (Exception e) {
            // A missing path makes listFiles return null, and the resulting NullPointerException
            // on its length lands here.
            logger.info("Impossible to delete snapshot directory, maybe it does not exists");
        }
    }
    
    /**
     * Delete directory and its sub-directories.
     */
    private void deleteDirectory(File f) {
        if (f.isFile()) {
            logger.error("Cannot delete this directory {0} because it is a file", f.getAbsolutePath());
        } else {
            File[] childList = f.listFiles();
            // An empty directory can be deleted at once; File.delete fails on a directory that
            // still has entries, and its boolean result is ignored throughout.
            if (childList.length == 0) {
                f.delete();
            } else {
                for (int i = 0; i < childList.length; i++) {
                    File child = childList[i];
                    if (child.isDirectory()) {
                        deleteDirectory(child);
                    } else {
                        deleteFile(child);
                    }
                }
                // Runs only after every child has been handled, so the directory is empty when
                // deletion is attempted.
                f.delete();
            }
        }
    }

    /**
     * Delete file.
     */
    private void deleteFile(File f) {
        if (f.isDirectory()) {
            logger.error("Cannot delete this file {0} because it is a directory", f.getAbsolutePath());
        } else {
            f.delete();
        }
    }

    /**
     * Shutdown method.
     */
    public synchronized void shutdown() {
        logger.info("Stopping Zookeeper");
        stopped = true;
        // cnxnFactory is null when run has not created it yet or failed before. Ending the factory
        // lets the join in run return.
        if (cnxnFactory != null) {
            cnxnFactory.shutdown();
        }
    }

    @Override
    public void run() {
        // Configures log4j from the classpath resource before the first log call in this thread.
        PropertyConfigurator.configure(getClass().getClassLoader().getResource("log4j.properties"));
        try {
            logger.info("Zookeeper starting on port {0}", conf[0]);
            ZooKeeperServer zkServer = new ZooKeeperServer();

            ServerConfig config = new ServerConfig();
            config.parse(conf);

            FileTxnSnapLog ftxn = new FileTxnSnapLog(new File(config.getDataLogDir()), new File(config.getDataDir()));
            zkServer.setTxnLogFactory(ftxn);
            zkServer.setTickTime(config.getTickTime());
            zkServer.setMinSessionTimeout(config.getMinSessionTimeout());
            zkServer.setMaxSessionTimeout(config.getMaxSessionTimeout());
            // Testing stopped and creating the factory under one lock means shutdown either sees
            // the factory and ends it, or has already set stopped and no server starts.
            synchronized (this) {
                if (stopped) {
                    return;
                }
                cnxnFactory = new NIOServerCnxn.Factory(config.getClientPortAddress(), config.getMaxClientCnxns());
                cnxnFactory.startup(zkServer);
            }
            // Waits outside the lock so that shutdown can take the monitor and end the factory,
            // which releases this join.
            cnxnFactory.join();
            // The server may still be running after the factory ends, so it is stopped here to
            // close its transaction log.
            if (zkServer.isRunning()) {
                zkServer.shutdown();
            }
        } catch (Exception e) {
            logger.error("Error while starting ZooKeeper");
            e.printStackTrace();
        }
    }
}
