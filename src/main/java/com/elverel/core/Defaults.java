/*
 * Gathers constants shared across the code base: text-encoding values, sets of strings to test
 * membership against, suffixes for status messages, a time zone id and one preconfigured hash
 * function.
 */
package com.elverel.core;

import com.google.common.collect.Sets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Set;

public class Defaults {

    /**
     * A charset name held as a String, for APIs that take a name rather than a Charset.
     */
    public static final String CHARSET = "UTF-8";

    /**
     * The three bytes that form a UTF-8 byte order mark, for detecting or writing one at the start
     * of a stream.
     */
    public static final byte[] UTF8_BOM = new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };

    /**
     * Ports are held as strings, so checks must use the port's text form, such as "443", not an
     * int.
     */
    public static final Set<String> DEFAULT_PORTS = Sets.newHashSet("80", "443");

    /**
     * Every entry carries its leading colon, so lookups must include it; matching is
     * case-sensitive, so ":showvizhome" would not match ":showVizHome".
     */
    public static final Set<String> DEFAULT_KNOWN_OPTIONS_SHARE_IGNORE = Sets.newHashSet(":from_wg",
                                                                                         ":host_url",
                                                                                         ":debug",
                                                                                         ":wb",
                                                                                         ":vw",
                                                                                         ":prefix",
                                                                                         ":cvu",
                                                                                         ":cvn",
                                                                                         ":delay",
                                                                                         ":preview",
                                                                                         ":site",
                                                                                         ":guid",
                                                                                         ":mobile",
                                                                                         ":app",
                                                                                         ":showVizHome",
                                                                                         ":record_client_performance",
                                                                                         ":bootstrapWhenNotified",
                                                                                         ":apiID",
                                                                                         ":reloadOnCustomViewSave",
                                                                                         ":openAuthoringInTopWindow",
                                                                                         ":browserBackButtonUndo");
    public static final String UTC = "UTC";

    /**
     * Each suffix starts with a space so it can be appended straight to a name, as in "node" +
     * IS_ALIVE giving "node is alive".
     */
    public static final String IS_ALIVE = " is alive";
    public static final String IS_BUSY = " is busy";
    public static final String IS_UNLICENSED = " is unlicensed";

    /**
     * A 128-bit Murmur3 hash with a fixed seed, so a given input hashes the same in every run;
     * changing the seed would make new hashes differ from any computed before.
     */
    public static final HashFunction HASH_FUNC = Hashing.murmur3_128(0xDEADBEEF);

}
