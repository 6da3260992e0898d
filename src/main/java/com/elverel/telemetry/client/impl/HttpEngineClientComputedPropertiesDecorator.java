/*
 * Wraps another HTTP engine client and adds a fixed set of headers to every outgoing request,
 * whether it is sent blocking or async. The constructor runs once per instance: it asks each
 * constant of the nested enum for its value from the startup info's computed properties and keeps
 * the non-empty ones in a map keyed "c-<index>". Both execute overloads copy those headers onto
 * the request and then call the superclass, which forwards the request unchanged to the wrapped
 * client. After construction the header map is only read, so every request from one instance gets
 * the same headers.
 */
package com.elverel.telemetry.client.impl;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;

/**
 * Uses computed properties to build a HTTP client that will add certain computed properties
 * as header entries to a HTTP request. Used to provide context to the pipeline configuration service.
 */
public class HttpEngineClientComputedPropertiesDecorator extends HttpEngineClientDecorator {

    /**
     * Map to store the HTTP headers and their values,
     * which will be added to each request.
     */
    private Map<String, String> m_computedPropertiesHeaders;

    public HttpEngineClientComputedPropertiesDecorator(IHttpEngineClient decoratedHttpEngineClient, PipelineStartupInfo startupInfo) {
        super(decoratedHttpEngineClient);
        // The map has to exist before the header computation below fills it.
        m_computedPropertiesHeaders = new HashMap<String, String>();
        computeHttpHeadersFromComputedProperties(startupInfo);
    }


    /**
     * Add the computed properties as HTTP headers.
     */
    private void computeHttpHeadersFromComputedProperties(PipelineStartupInfo startupInfo) {
        // Values are read once, here, so later changes to the computed properties are not
        // reflected in the headers sent.
        Arrays.asList(ComputedPropertyHttpHeaderEntry.values()).forEach(h -> {
            String value = h.getValue(startupInfo.getComputedProperties());
            // Null or empty values are dropped, so a property this deployment does not have
            // produces no header at all instead of an empty one.
            if(!Strings.isNullOrEmpty(value)) {
                // Every constant returns a different index, so no entry overwrites another; with
                // all ten present the map holds ten headers.
                m_computedPropertiesHeaders.put(h.getKey(), value);
            }
        });
    }


    @Override
    public Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        // Headers are added before delegating, so the wrapped client sends them; the caller's
        // request object is modified in place.
        addComputedPropertiesToHeader(request);
        return super.execute(request, callback);
    }


    @Override
    public HttpResponse execute(HttpUriRequest request) throws ExecutionException, InterruptedException {
        // The blocking path gets the same headers as the async one, so both kinds of request carry
        // the same context.
        addComputedPropertiesToHeader(request);
        return super.execute(request);
    }

    /**
     * Add the computed properties as HTTP headers.
     */
    private void addComputedPropertiesToHeader(HttpUriRequest request) {
        // A HashMap is iterated here, so headers are added in no fixed order, not in the enum's
        // declaration order.
        m_computedPropertiesHeaders.forEach((k, v) -> request.addHeader(k, v));
    }

    /**
     * Enum used to represent a computed property and the HTTP header used to send that
     * computed property for http requests.
     */
    private static enum ComputedPropertyHttpHeaderEntry {

        /**
         * Each constant pairs a header index with a way to extract its value; SERVICE_NAME, for
         * example, sends "c-6" with the deployment's service name, or sends nothing when there is
         * no deployment info.
         */
        SERVICE_NAME {
            @Override
            public int getStandardPropertyTfbIndex() {
                return 6;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                DeploymentInfoImpl deploymentInfo = computedProperties.getDeploymentInfo();
                return deploymentInfo == null ? null : deploymentInfo.getServiceName();
            }
        },
        HOST_NAME {
            @Override
            public int getStandardPropertyTfbIndex() {
                return 5;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                // Returned as is; a null or empty host name is dropped before it reaches the
                // header map.
                return computedProperties.getHostName();

            }
        },
        TSM_POD_NAME {


            @Override
            public int getStandardPropertyTfbIndex() {
                return 0;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                DeploymentInfoImpl deploymentInfo = computedProperties.getDeploymentInfo();
                // The pod name is reported only when the deployment info is the
                // TsmOnlineDeploymentInfoImpl kind; any other kind returns null, so the "c-0"
                // header is skipped.
                if(deploymentInfo != null && deploymentInfo instanceof TsmOnlineDeploymentInfoImpl) {
                    return ((TsmOnlineDeploymentInfoImpl)deploymentInfo).getPodName();
                }
                return null;
            }
        },
        TSM_POD_UUID {

            @Override
            public int getStandardPropertyTfbIndex() {
                return 17;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                DeploymentInfoImpl deploymentInfo = computedProperties.getDeploymentInfo();
                // This uses the same type test as TSM_POD_NAME, so the two headers are present or
                // absent together, apart from empty values.
                if(deploymentInfo != null && deploymentInfo instanceof TsmOnlineDeploymentInfoImpl) {
                    return ((TsmOnlineDeploymentInfoImpl)deploymentInfo).getPodUUID();
                }
                return null;
            }
        },
        TSM_CLUSTER_ID {

            @Override
            public int getStandardPropertyTfbIndex() {
                return 18;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                DeploymentInfoImpl deploymentInfo = computedProperties.getDeploymentInfo();
                // The cluster id comes from the TsmOnpremDeploymentInfoImpl kind instead, so it
                // cannot appear alongside the two TsmOnline headers above.
                if(deploymentInfo != null && deploymentInfo instanceof TsmOnpremDeploymentInfoImpl) {
                    return ((TsmOnpremDeploymentInfoImpl) deploymentInfo).getClusterId();
                }
                return null;
            }
        },
        KUBE_POD_NAME {

            @Override
            public int getStandardPropertyTfbIndex() {
                return 19;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                DeploymentInfoImpl deploymentInfo = computedProperties.getDeploymentInfo();
                // This header is sent only for KubeOnlineDeploymentInfoImpl deployments.
                if(deploymentInfo != null && deploymentInfo instanceof KubeOnlineDeploymentInfoImpl) {
                    return ((KubeOnlineDeploymentInfoImpl) deploymentInfo).getPodName();
                }
                return null;
            }
        },
        OS_NAME {
            @Override
            public int getStandardPropertyTfbIndex() {
                return 14;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                // The value comes from a static accessor, so the computed properties argument is
                // ignored here and for OS_VERSION.
                return ComputedProperties.getOsName();
            }
        },

        OS_VERSION {
            @Override
            public int getStandardPropertyTfbIndex() {
                return 15;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                return ComputedProperties.getOsVersion();
            }
        },
        PRODUCT_VERSION{


            @Override
            public int getStandardPropertyTfbIndex() {
                return 3;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                // Product version and family come from instance getters on the computed properties
                // passed in.
                return computedProperties.getProductVersion();
            }
        },
        PRODUCT_FAMILY {
            @Override
            public int getStandardPropertyTfbIndex() {
                return 2;
            }

            @Override
            public String getValue(ComputedProperties computedProperties) {
                return computedProperties.getProductFamilyName();
            }
        };


        /**
         * Value used as the HTTP header key that gets sent as
         * part of each HTTP Request.
         */
        public String getKey() {
            // The header name is built from the index, e.g. TSM_POD_UUID with index 17 gives
            // "c-17".
            return String.format("c-%d", getStandardPropertyTfbIndex());
        }

        /**
         * Corresponding standard property index in TFB.
         */
        protected abstract int getStandardPropertyTfbIndex();

        /**
         * Get the value for this computed property.
         */
        public abstract String getValue(ComputedProperties computedProperties);
    }
}
