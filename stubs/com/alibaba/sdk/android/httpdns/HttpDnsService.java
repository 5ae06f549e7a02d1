// Stand-in for Alibaba Cloud HttpDns (not served): the members the app calls on the service.
package com.alibaba.sdk.android.httpdns;

import java.util.ArrayList;

public interface HttpDnsService {
    void setExpiredIPEnabled(boolean enabled);

    void setDegradationFilter(DegradationFilter filter);

    void setPreResolveHosts(ArrayList<String> hosts);

    String[] getIpsByHostAsync(String host);
}
