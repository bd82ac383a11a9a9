// Stand-in for the hook class of the SDK that an app adds at run time; the sample app compiles it in.
package io.embrace.android.sdk;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class UrlConnectionHook {
    public static URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
