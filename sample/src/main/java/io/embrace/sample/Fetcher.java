/*
 * Sample app code whose URL.openConnection call the plugin's build rewrites to the SDK hook.
 */
package io.embrace.sample;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class Fetcher {
    public URLConnection open(String address) throws IOException {
        return new URL(address).openConnection();
    }
}
