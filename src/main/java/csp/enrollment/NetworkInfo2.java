/*
 * Describes a network the device has enrolled on and builds the string key that NetworkInfoStore
 * uses as networkid. The MAC and SSID getters return "" for null fields and the type getter
 * returns UNKNOWN. As a result, getNetworkKey and database inserts never see nulls in these
 * fields. parseNetworkType turns a stored type string back into a NetworkType.
 */
package csp.enrollment;

import sdk.mobile.csp.client.types.NetworkType;

public class NetworkInfo2 {
    public String gatewayMac;
    public String ssid;
    public String routerMac;
    public NetworkType networkType;
    public String alias;
    public String label;
    /** Seconds of the last enrollment on this network (tb_networkinfo.lastEnrollmentTime). */
    public String lastSeenTime;

    public String getGatewayMac() {
        return gatewayMac == null ? "" : gatewayMac;
    }

    public void setGatewayMac(String gatewayMac) {
        this.gatewayMac = gatewayMac;
    }

    public String getRouterMac() {
        return routerMac == null ? "" : routerMac;
    }

    public void setRouterMac(String routerMac) {
        this.routerMac = routerMac;
    }

    public String getSsid() {
        return ssid == null ? "" : ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public NetworkType getNetworkType() {
        return networkType == null ? NetworkType.UNKNOWN : networkType;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(String lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public void setIgnored(String str){
        // intentionally does nothing
    }

    /**
     * Joins three parts with commas. For example, gateway "g", router null and ssid "s" give
     * "g,,s". For DIRECT the type's value replaces the gateway MAC, so direct networks with the
     * same router and SSID share a key.
     */
    public String getNetworkKey(){
        return new StringBuilder()
                .append((networkType == NetworkType.DIRECT ? networkType.getValue():getGatewayMac()))
                .append(",")
                .append(getRouterMac())
                .append(",")
                .append(getSsid())
                .toString();
    }

    /**
     * The match is exact and case-sensitive, and anything unmatched gives UNKNOWN. str must not be
     * null, since compareTo is called on it.
     */
    public static NetworkType parseNetworkType(String str){
        if(str.compareTo(NetworkType.WIFI.getValue()) == 0){
            return NetworkType.WIFI;
        }else if(str.compareTo(NetworkType.LAN.getValue()) == 0){
            return NetworkType.LAN;
        }else if(str.compareTo(NetworkType.BLUETOOTH.getValue()) == 0){
            return NetworkType.BLUETOOTH;
        }else if(str.compareTo(NetworkType.DIRECT.getValue()) == 0){
            return NetworkType.DIRECT;
        }else{
            return NetworkType.UNKNOWN;
        }
    }
}
