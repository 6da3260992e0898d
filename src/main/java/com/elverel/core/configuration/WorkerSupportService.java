/*
 * Tracks the cluster's worker hosts as listed in the comma-separated worker.hosts setting. The
 * constructor parses that list once and maps loopback entries to this machine's host name, so
 * lookups can translate between loopback and DNS names. The worker_id setting indexes the list to
 * pick this host and decide primacy. Per-worker settings prefixed "workerN." and shared host-list
 * settings in IApp decide which hosts need licensing.
 */
package com.elverel.core.configuration;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elverel.core.util.RemoteIP;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkerSupportService {
   private final IApp m_app;
   /**
    * Trimmed worker.hosts entries in configured order; an entry's position is its worker index.
    */
   private final List<String> m_hostsCache;
   /**
    * Maps a loopback entry to the local host name; filled only when the host-name lookup succeeds.
    */
   private final Map<String, String> m_localToDNSMap;
   private String m_thisMachineDnsName = null;
   private Log m_logger = LogFactory.getLog(this.getClass());
   /**
    * Components whose settings can mark a worker as needing a license, checked in this order.
    */
   static final List<ComponentConfiguration> COMPONENTS_WITH_LICENSING;
   static final List<ComponentConfiguration> COMPONENTS_WITHOUT_LICENSING;

   @Autowired
   public WorkerSupportService(IApp app) {
      this.m_app = app;
      this.m_localToDNSMap = Maps.newHashMap();
      // Example: " localhost , node2" becomes "localhost" and "node2" after trimming, and only
      // "localhost" is mapped to this machine's name.
      String[] hostsCache = this.m_app.getString("worker.hosts").split(",");

      for(int i = 0; i < hostsCache.length; ++i) {
         hostsCache[i] = hostsCache[i].trim();
         if (hostsCache[i].equals("localhost") || hostsCache[i].equals("127.0.0.1") || hostsCache[i].equals("::1")) {
            try {
               // On lookup failure the entry is only logged; it stays in the list unmapped, and
               // m_thisMachineDnsName stays null unless another loopback entry resolves.
               this.m_thisMachineDnsName = InetAddress.getLocalHost().getHostName();
               this.m_localToDNSMap.put(hostsCache[i], this.m_thisMachineDnsName);
            } catch (UnknownHostException e) {
               this.m_logger.info("Unable to determine the hostname of this machine", e);
            }
         }
      }

      this.m_hostsCache = Lists.newArrayList(hostsCache);
   }

   public boolean isPrimary() {
      int workerId = this.m_app.getInt("worker_id").intValue();
      // Only worker 0 counts as primary.
      return workerId == 0 ? true : false;
   }

   /**
    * Names with no loopback mapping are returned unchanged.
    */
   public String getNonLocalName(String name) {
      String dnsName = this.m_localToDNSMap.get(name);
      return dnsName == null ? name : dnsName;
   }

   public String convertToLocalHostNameIfPossible(String dnsName) {
      // Case-insensitive match against the recorded machine name; with no recorded name every
      // input passes through unchanged.
      return this.m_thisMachineDnsName != null && this.m_thisMachineDnsName.equalsIgnoreCase(dnsName) ? "localhost" : dnsName;
   }

   public List<String> getAllHosts() {
      // Returns the cached list itself rather than a copy.
      return this.m_hostsCache;
   }

   public int getNumWorkers() {
      return this.m_hostsCache.size();
   }

   public List<String> getHostsWithLicensing() {
      List<String> hostsNeedLicensing = new ArrayList<>();

      // The loop index is the worker number used for the "workerN." setting prefix.
      for(int i = 0; i < this.m_hostsCache.size(); ++i) {
         String host = this.m_hostsCache.get(i);
         if (this.workerRequiresLicense(i, host)) {
            hostsNeedLicensing.add(host);
         }
      }

      return hostsNeedLicensing;
   }

   public String getThisHost() {
      int workerId = this.m_app.getInt("worker_id").intValue();
      // Out-of-range ids yield an empty string; with two hosts, a worker_id of 2 or -1 gives "".
      return workerId < 0 || this.m_hostsCache.size() - 1 < workerId ? "" : this.m_hostsCache.get(workerId);
   }

   private boolean workerRequiresLicense(int workerIndex, String workerHost) {
      // For index 1, keys read below are "worker1." followed by the component's config name.
      String workerPrefix = "worker" + workerIndex + ".";
      // Resolved lazily, only when a HOST component is reached, and reused for later HOST checks
      // in the same call.
      InetAddress worker = null;

      for(ComponentConfiguration component : COMPONENTS_WITH_LICENSING) {
         if (component.configType == ComponentConfiguration.ConfigType.PROCS) {
            // PROCS: any positive process count configured for this worker requires a license.
            if (this.m_app.getInt(workerPrefix + component.configName).intValue() > 0) {
               return true;
            }
         } else if (component.configType == ComponentConfiguration.ConfigType.ENABLED) {
            // ENABLED: the per-worker boolean flag alone decides.
            if (this.m_app.getBool(workerPrefix + component.configName).booleanValue()) {
               return true;
            }
         } else if (component.configType == ComponentConfiguration.ConfigType.HOST) {
            if (worker == null) {
               try {
                  worker = InetAddress.getByName(workerHost);
               } catch (UnknownHostException e) {
                  // An unresolvable host skips only this component; worker stays null, so the next
                  // HOST component retries resolution.
                  continue;
               }
            }

            // HOST settings are read without the worker prefix; the worker needs a license if its
            // resolved address appears among the parsed addresses.
            String host = this.m_app.getProperties().getProperty(component.configName);
            if (!Strings.isNullOrEmpty(host)) {
               List<InetAddress> hostAddresses = RemoteIP.stringToInetAddressList(host);
               if (hostAddresses.contains(worker)) {
                  return true;
               }
            }
         }
      }

      // No licensed component matched this worker.
      return false;
   }

   static {
      COMPONENTS_WITH_LICENSING = Arrays.asList(ComponentConfiguration.BACKGROUNDER, ComponentConfiguration.DATAENGINE, ComponentConfiguration.DATASERVER, ComponentConfiguration.VIZPORTAL, ComponentConfiguration.VIZQLSERVER, ComponentConfiguration.WGSERVER, ComponentConfiguration.DATAENGINE_HA1, ComponentConfiguration.DATAENGINE0_HA1, ComponentConfiguration.DATAENGINE1_HA1);
      COMPONENTS_WITHOUT_LICENSING = Arrays.asList(ComponentConfiguration.CACHESERVER, ComponentConfiguration.FILESTORE, ComponentConfiguration.GATEWAY, ComponentConfiguration.PGSQL, ComponentConfiguration.PGSQL0, ComponentConfiguration.PGSQL1, ComponentConfiguration.SAMLSERVICE, ComponentConfiguration.SEARCHSERVER, ComponentConfiguration.ZOOKEEPER);
   }
}
