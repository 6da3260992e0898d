/*
 * Callback that receives the host name a routing data source switched to.
 */
package com.elverel.config;

interface IDataSourceRerouteListener {
    public void reroutedTo(String hostName);
}
