/*
 * Builds commons-pool GenericObjectPools of TCP socket clients from the given
 * TcpSockClientFactory, using the pool's default settings.
 */
package com.meltevo.svs.client.sock;

import org.apache.commons.pool.impl.GenericObjectPoolFactory;

/**
 * TcpSock连接池工厂
 * createPool()返回GenericObjectPool, 默认最大并发连接数为8
 */
public class SockClientPoolFactory extends GenericObjectPoolFactory {

	public SockClientPoolFactory(TcpSockClientFactory factory){
		super(factory);
	}

}
