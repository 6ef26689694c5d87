// Stands in for the maker's API: the name under which this host is known.
package com.dalet.dtk.runtime;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LocalHostAddressHelper {
    private static final LocalHostAddressHelper instance = new LocalHostAddressHelper();

    public static LocalHostAddressHelper getInstance() {
        return instance;
    }

    public String getPublishOrHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
