package com.elverel.domain.admin;

/**
 * A worker process of the server.
 */
public interface IWorkerProcessInfo
{
    /**
     * The kinds of worker process; a kind's service name is its name in lower case.
     */
    enum Type
    {
        VIZQLSERVER, VIZPORTAL, BACKGROUNDER, DATASERVER, DATAENGINE, FLOWPROCESSOR, REPOSITORY, GATEWAY, HYPER,
        SEARCHSERVER, CACHESERVER, FILESTORE, CLUSTERCONTROLLER, ZOOKEEPER, METRICS;

        public String serviceName()
        {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * @return the kind whose service name is s, ignoring case, or null
         */
        public static Type fromString(String s)
        {
            for (Type type : values())
            {
                if (type.serviceName().equalsIgnoreCase(s))
                {
                    return type;
                }
            }
            // Also reached for a null s, since equalsIgnoreCase(null) is false.
            return null;
        }
    }
}
