/*
 * Checked exception whose numeric code tells TcpSockClient callers which stage failed: argument
 * check, connect, send or receive. The copy constructor wraps another instance while keeping its
 * code, which sendAndRecv relies on when it rethrows, since its retry decision reads getErrorNo().
 */
package com.meltevo.svs.client.sock;

/**
 * TcpSock异常
 */
public class TcpSockClientException extends Exception {
	
	/**参数错误*/
	public static final int ERROR_TCP_SOCK_CLIENT_ARG = 1001;
	
	/**初始化连接失败*/
	public static final int ERROR_TCP_SOCK_CLIENT_INIT = 1002;
	
	/**连接发送数据异常*/
	public static final int ERROR_TCP_SOCK_CLIENT_SEND = 1003;
	
	/**读取返回数据异常*/
	public static final int ERROR_TCP_SOCK_CLIENT_RECV = 1004;
	
	/**错误编号*/
	private int m_errorno = 0;
	
	/**异常*/
	private Throwable m_cause = null;

	public TcpSockClientException() {
		super();
	}
	
	public TcpSockClientException(TcpSockClientException exp){
		super();
		m_cause = exp;
		m_errorno = exp.m_errorno;
	}
	
	/**
	 * @param nErrorCode 错误代码
	 */
	public TcpSockClientException(int nErrorCode) {
		super();
		m_errorno = nErrorCode;
	}
	
	/**
	 * @param nErrorCode 错误代码
	 * @param exp 异常
	 */
	public TcpSockClientException(int nErrorCode, Throwable exp){
		super();
		m_cause = exp;
		m_errorno = nErrorCode;
	}
	
	public int getErrorNo(){
		return m_errorno;
	}


}
