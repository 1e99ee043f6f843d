// Stand-in for the application server's class of the same name: loads a properties file from its
// configuration directory, conf/ under the directory named by the system property jonas.base.
package org.ow2.jonas.lib.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class JProp {

    private final Properties properties = new Properties();

    private JProp(String fileName) {
        File file = new File(new File(System.getProperty("jonas.base"), "conf"), fileName);
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file.getAbsolutePath(), e);
        }
    }

    public static JProp getInstance(String fileName) {
        return new JProp(fileName);
    }

    public String getValue(String name) {
        return properties.getProperty(name);
    }
}
