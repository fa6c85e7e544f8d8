package com.meltevo.svs.client;

/**
 * SVS客户端异常
 * 1001-摘要参数错误 1002-未初始化 1003-socket错误 1005-无此摘要算法
 * 1006-与服务器通讯的其他错误 1007-pkcs7格式错误 1008-证书错误/未知字段
 */
public class Svs2ClientException extends Exception {
	
	/**错误编号*/
	private int m_errorno = 0;
	
	/**
	 * @param nErrorCode 错误代码
	 */
	public Svs2ClientException(int nErrorCode) {
		super();
		m_errorno = nErrorCode;
	}
	
	/**
	 * @param nErrorCode 错误代码
	 * @param exp 异常
	 */
	public Svs2ClientException(int nErrorCode, Throwable exp){
		super(exp);
		m_errorno = nErrorCode;
	}
	
	/**
	 * Callers, the tests included, tell failures apart by this number alone. It is the code given
	 * to the constructor.
	 */
	public int getErrorNo(){
		return m_errorno;
	}

}
