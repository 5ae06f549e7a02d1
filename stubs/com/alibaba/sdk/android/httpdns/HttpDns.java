// Stand-in for Alibaba Cloud HttpDns (not served): no HTTP DNS server is asked; hosts resolve
// through the system resolver (InetAddress), and an empty answer means "none".
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class HttpDns {
    private static HttpDnsService service;

    public static synchronized HttpDnsService getService(Context context, String accountId) {
        if (service == null) {
            service = new SystemResolver();
        }
        return service;
    }

    private static class SystemResolver implements HttpDnsService {
        private volatile DegradationFilter filter;

        @Override
        public void setExpiredIPEnabled(boolean enabled) {
        }

        @Override
        public void setDegradationFilter(DegradationFilter filter) {
            this.filter = filter;
        }

        @Override
        public void setPreResolveHosts(ArrayList<String> hosts) {
        }

        /**
         * Resolves synchronously through the system resolver here and can block. Alibaba's method
         * answers from its cache without waiting and may return nothing on a first lookup.
         */
        @Override
        public String[] getIpsByHostAsync(String host) {
            DegradationFilter f = filter;
            if (f != null && f.shouldDegradeHttpDNS(host)) {
                return new String[0];
            }
            try {
                InetAddress[] addresses = InetAddress.getAllByName(host);
                String[] ips = new String[addresses.length];
                for (int i = 0; i < addresses.length; i++) {
                    ips[i] = addresses[i].getHostAddress();
                }
                return ips;
            } catch (UnknownHostException e) {
                return new String[0];
            }
        }
    }
}
