/*
 * Parses the route JSON from the route server into the host, port and heartbeat interval used to
 * connect, plus the connect mode that picks between TLS and a plain socket.
 */
package cn.telnevia.push.service;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class Route
{
    public String originData;
    public long heartbeatInterval;
    public String hostIp;
    public int hostPort;
    private String connectMode;

    public Route(String data) throws JSONException
    {
        this.originData = data;
        JSONObject jsonObject = new JSONObject(data);
        // heart, ip and port are required and given as strings; a heart of "300" gives 300000 ms,
        // and a missing or non-numeric value throws.
        this.heartbeatInterval = TimeUnit.SECONDS.toMillis(Integer.parseInt(jsonObject.getString("heart")));
        this.hostIp = jsonObject.getString("ip");
        this.hostPort = Integer.parseInt(jsonObject.getString("port"));
        this.connectMode = jsonObject.optString("connect");
    }

    public boolean useTls()
    {
        return !"bare".equals(this.connectMode);
    }

    public String toString()
    {
        return "Route{mHeartbeatInterval=" + this.heartbeatInterval + ", mHostIp='" + this.hostIp + '\'' + ", mHostPort=" + this.hostPort + ", mOriginData='" + this.originData + '\'' + ", mConnect='" + this.connectMode + '\'' + '}';
    }
}
