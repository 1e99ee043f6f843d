package org.ow2.jasmine.zookeeper;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.ow2.jonas.lib.bootstrap.JProp;

/**
 * OSGi activator that starts the ZooKeeper server when the bundle starts and stops it when the
 * bundle stops.
 */
public class ZooKeeperLauncher implements BundleActivator {

    /**
     * Name of the configuration file name location.
     */
    public static final String AGENT_CONFIGURATION_PROPERTIES_FILE_NAME = "jasmine-agent.properties";

    /**
     * Name of the property that contains ZooKeeper port.
     */
    public static final String ZOOKEEPER_PORT_PROPERTY = "zookeeper.port";

    /**
     * Name of the property that contains ZooKeeper snapshot directory.
     */
    public static final String ZOOKEEPER_SNAPSHOT_DIRECTORY_PROPERTY = "zookeeper.snapshot";

    /**
     * ZooKeeper.
     */
    private ZooKeeper zoo;

    /**
     * Get ZooKeeper configuration.
     * @return Array contains port and snapshot directory.
     */
    public String[] getZooKeeperConfiguration() {
        String[] config = new String[2];
        // Load configuration file
        JProp prop = JProp.getInstance(AGENT_CONFIGURATION_PROPERTIES_FILE_NAME);

        // The index order must match the ZooKeeper(port, snapshotDirectory) constructor.
        config[0] = prop.getValue(ZOOKEEPER_PORT_PROPERTY);
        config[1] = prop.getValue(ZOOKEEPER_SNAPSHOT_DIRECTORY_PROPERTY);

        return config;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        String[] config = getZooKeeperConfiguration();
        zoo = new ZooKeeper(config[0], config[1]);
        // Returns once the server thread is started, so the server keeps running after this
        // activator returns.
        zoo.startup();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        zoo.shutdown();
    }
}
