/*
 * Stand-in for the company's DMP cache library (com.dranedor.dmp.cache), which no registry
 * serves: only what the DMP producer calls.
 */
package com.dranedor.dmp.cache;

import com.dranedor.retargeting.redis.ClientFactory;

public class DmpCacheManagerFactory {
    private final ClientFactory clientFactory;

    public DmpCacheManagerFactory(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * A new manager on a new connection; its flush closes the connection.
     */
    public DmpCacheManager get() {
        return new DmpCacheManager(clientFactory.getJedis());
    }
}
