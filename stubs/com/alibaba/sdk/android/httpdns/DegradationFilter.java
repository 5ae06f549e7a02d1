// Stand-in for Alibaba Cloud HttpDns (not served): the filter the app hands in to skip HttpDns.
package com.alibaba.sdk.android.httpdns;

public interface DegradationFilter {
    boolean shouldDegradeHttpDNS(String hostName);
}
