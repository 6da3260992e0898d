package com.elverel.redis.utils;

import redis.clients.jedis.RedisCredentials;

/**
 * Stand-in for ElastiCache IAM sign-in to Redis, which needs AWS and cannot be had here: it always refuses.
 */
public final class RedisIAMCredentials implements RedisCredentials {

    public RedisIAMCredentials(String userName, String clusterName, String regionName, String iamRoleArn) {
        throw new UnsupportedOperationException(
                "Redis IAM authentication (redis.authentication_mode=iam) is not available in this build");
    }
}
