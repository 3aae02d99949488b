/* Stand-in for the Testin crash-report SDK's data settings (the SDK can't be had here): where reports are posted and where the cache lives. The caller sets both. */
package com.testin.agent.data;

public class Config {

    /** The address cached reports are posted to. */
    public static String uploadUrl;
    /** An existing folder; CacheManager makes its "Testin" cache folder in it. */
    public static String rootDir;
}
