/*
 * Commons-pool object factory that creates TcpSockClient instances for one host and port, using
 * the factory's timeout and reconnect wait settings. makeObject() connects at once,
 * destroyObject() closes the client, and activation, passivation and validation do nothing. As a
 * result, a pooled client is handed out again without any liveness check, and broken links are
 * left to the client's own reconnect in sendAndRecv.
 */
package com.meltevo.svs.client.sock;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * TcpSock连接客户端对象工厂
 */
public class TcpSockClientFactory extends BasePoolableObjectFactory {
	private String m_remote_host = null;
	private int m_remote_port = 0;
	
	private int m_sock_timeout_sec = TcpSockClient.DEFAULT_SOCKET_TIMEOUT_SEC;
	private int m_wait_sec = TcpSockClient.DEFAULT_RECONNECT_WAITTIME_SEC;
	
	public TcpSockClientFactory(String host, int port){
		m_remote_host = host;
		m_remote_port = port;
	}
	
	/**
	 * 构造函数
	 * @param host IP地址或域名
	 * @param port 端口
	 * @param timeout_sec 超时时间（秒），如果timeout_sec<0, 则值为DEFAULT_SOCKET_TIMEOUT_SEC
	 * @param wait_sec 连接出问题后等待恢复的时间（秒）, 如果为负数，则为DEFAULT_RECONNECT_WAITTIME_SEC
	 */
	public TcpSockClientFactory(String host, int port, int timeout_sec, int wait_sec){
		m_remote_host = host;
		m_remote_port = port;
		// Negative values keep the TcpSockClient defaults, matching the client constructor it
		// feeds.
		if(timeout_sec >= 0){
			m_sock_timeout_sec = timeout_sec;
		}
		if(wait_sec >= 0){
			m_wait_sec = wait_sec;
		}
		
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.pool.BasePoolableObjectFactory#makeObject()
	 */
	public Object makeObject() throws Exception {
		TcpSockClient sockclient = new TcpSockClient(m_remote_host, m_remote_port, m_sock_timeout_sec, m_wait_sec);
		// A false result from init() becomes an ERROR_TCP_SOCK_CLIENT_INIT exception, so the pool
		// never receives an unconnected client.
		if(sockclient == null || !sockclient.init()){
			throw new TcpSockClientException(TcpSockClientException.ERROR_TCP_SOCK_CLIENT_INIT);
		}
		return sockclient;
	}
	
	public void activateObject(Object obj) throws Exception {
		//NULL
	}

	public void destroyObject(Object obj) throws Exception {
		if(obj instanceof TcpSockClient){
			((TcpSockClient)obj).close();
		}
	}

	public void passivateObject(Object obj) throws Exception {
		//NULL
	}

	/**
	 * Always true, so idle or returned clients are never evicted for being disconnected.
	 */
	public boolean validateObject(Object obj) {
		//都认为是合法的
		return true;
	}

}
