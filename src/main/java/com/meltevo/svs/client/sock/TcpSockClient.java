/*
 * Keeps one blocking TCP connection to a configured host and port and exchanges request/response
 * byte packets over it, reconnecting when a send or read fails. init() opens the socket and caches
 * its two streams, close() releases them and sets the fields back to null, and send() and recv()
 * refuse to work while those fields are null. sendAndRecv() combines the two and, on a send or
 * receive error, closes, optionally waits, calls init() again and retries, up to three attempts.
 * Address and timeout changes made through the setters only take effect on the next init().
 */
package com.meltevo.svs.client.sock;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 连接服务端socket
 * 带重连功能
 */
public class TcpSockClient {
	/**socket超时值, 默认为3秒*/
	public static final int DEFAULT_SOCKET_TIMEOUT_SEC = 3;
	/**出现异常后重连间隔*/
	public static final int DEFAULT_RECONNECT_WAITTIME_SEC = 3;
	
	/**
	 * Target address read by every init(); changing it does not touch a socket that is already
	 * open.
	 */
	private String m_remote_host = null;
	private int m_remote_port = 0;
	
	/**
	 * Seconds; init() multiplies by 1000 for the socket read timeout, so 3 gives 3000 ms, and 0
	 * makes reads block without limit.
	 */
	private int m_sock_timeout_sec = DEFAULT_SOCKET_TIMEOUT_SEC;
	private int m_wait_sec = DEFAULT_RECONNECT_WAITTIME_SEC;
	
	/**
	 * Set together with m_os and m_is by init() and cleared by close(); a null stream marks the
	 * client as not connected.
	 */
	private Socket m_sock_fd = null;
	
	private OutputStream m_os = null;
	private InputStream m_is = null;
	
	/**
	 * Timeout and reconnect wait keep their 3-second defaults.
	 */
	public TcpSockClient(String host, int port){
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
	public TcpSockClient(String host, int port, int timeout_sec, int wait_sec){
		m_remote_host = host;
		m_remote_port = port;
		// Only negative values fall back to the defaults; zero is accepted as given.
		if(timeout_sec >= 0){
			m_sock_timeout_sec = timeout_sec;
		}
		if(wait_sec >= 0){
			m_wait_sec = wait_sec;
		}
		
	}
	
	/**
	 * 初始化连接
	 * @return 连接成功返回true，否则返回false
	 */
	public boolean init(){
		// Any previous connection is released first, so repeated init() calls do not keep old
		// sockets open.
		close();
		try{
			m_sock_fd = new Socket(m_remote_host, m_remote_port);
			m_sock_fd.setSoTimeout(m_sock_timeout_sec*1000);
			m_os = m_sock_fd.getOutputStream();
			m_is = m_sock_fd.getInputStream();
		}catch(Exception e){
			// Every failure, such as an unknown host or a refused connection, is reported only as
			// false.
			return false;
		}
		return true;
	}
	
	/**
	 * 关闭连接
	 */
	public void close(){
		// Errors while flushing or closing are swallowed, so close() never throws and can be
		// called on a client that never connected.
		try{
			if(m_os != null){
				m_os.flush();
				m_os.close();
				m_os = null;
			}
			if(m_is != null){
				m_is.close();
				m_is = null;
			}
			if(m_sock_fd != null){
				m_sock_fd.close();
				m_sock_fd = null;
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * 发送数据
	 * @param data
	 * @param offset
	 * @param len
	 * @throws TcpSockClientException
	 */
	public void send(byte[] data, int offset, int len)
		throws TcpSockClientException{
		// Only data and offset are checked; this argument error is not retried by sendAndRecv.
		if(data == null || offset < 0 || offset >= data.length){
			throw new TcpSockClientException(TcpSockClientException.ERROR_TCP_SOCK_CLIENT_ARG);
		}
		
		// A missing connection is reported as a send error, so sendAndRecv treats it like a broken
		// link and reconnects.
		if(m_os == null){
			throw new TcpSockClientException(TcpSockClientException.ERROR_TCP_SOCK_CLIENT_SEND);
		}
		
		try{
			m_os.write(data, offset, len);
		}catch(IOException ioe){
			throw new TcpSockClientException(TcpSockClientException.ERROR_TCP_SOCK_CLIENT_SEND, ioe);
		}
	}
	
	/**
	 * 读取返回数据包
	 * @return 首字节及当前可读取的其余数据
	 * @throws TcpSockClientException
	 */
	public byte[] recv() throws TcpSockClientException{
		if(m_is == null){
			throw new TcpSockClientException(TcpSockClientException.ERROR_TCP_SOCK_CLIENT_RECV);
		}
		BufferedInputStream bufin = new BufferedInputStream(m_is);
		
		byte[] retdata = null;
		try{
			// Blocks until one byte arrives or the read timeout expires; a timeout surfaces as an
			// IOException and becomes a receive error.
			int first = bufin.read();
			// -1 means the peer closed the connection.
			if(first == -1){
				throw new TcpSockClientException(TcpSockClientException.ERROR_TCP_SOCK_CLIENT_RECV);
			}
			
	        // The packet is the first byte plus whatever is already readable without blocking; if
	        // 40 more bytes are buffered, a 41-byte array is returned, and bytes arriving later
	        // are not waited for.
	        int nLen = bufin.available();
	        retdata = new byte[nLen+1];
	        retdata[0] = (byte)first;
	        bufin.read(retdata, 1, nLen);
	        
	        return retdata;
		}catch(IOException ioe){
			throw new TcpSockClientException(TcpSockClientException.ERROR_TCP_SOCK_CLIENT_RECV, ioe);
		}

	}
	
	/**
	 * 发送数据并读取返回
	 * @param data
	 * @return
	 * @throws TcpSockClientException
	 */
	public byte[] sendAndRecv(String data) throws TcpSockClientException {
		// The string is converted with the platform default charset.
		return sendAndRecv(data.getBytes(), 0, data.getBytes().length);
	}
	
	/**
	 * 
	 * 发送数据并读取返回
	 * @param data
	 * @return
	 * @throws TcpSockClientException
	 */
	public byte[] sendAndRecv(byte[] data) throws TcpSockClientException {
		return sendAndRecv(data, 0, data.length);
	}
	
	/**
	 * 发送数据并读取返回，发送或读取失败时重连后重试
	 * @param data
	 * @param offset
	 * @param len
	 * @return
	 * @throws TcpSockClientException
	 */
	public byte[] sendAndRecv(byte[] data, int offset, int len) throws TcpSockClientException {
		final int ntimes = 3;
		TcpSockClientException exp = null;
		
		for(int i=0; i<ntimes; ++i){
			//发送
			try{
				send(data, offset, len);
				return recv();
			}catch(TcpSockClientException e){
				// Only send and receive errors are retried; any other code, such as an argument
				// error, is rethrown at once, wrapped with the same code.
				if(TcpSockClientException.ERROR_TCP_SOCK_CLIENT_SEND == e.getErrorNo()
						|| TcpSockClientException.ERROR_TCP_SOCK_CLIENT_RECV == e.getErrorNo()){
					// The connection is closed and, after the optional wait, reopened by init(),
					// even after the last attempt, so the client is reconnected for the next call.
					// A failed init() leaves the streams null, so the next attempt fails at once
					// with a send error.
					close();
					exp = e;
					
					//等待，最后一次不等待
					if(i != ntimes - 1 && m_wait_sec > 0){
						try{
							Thread.sleep(m_wait_sec * 1000);
						}catch(Exception tmpe){
							
						}
					}
					
					//重连
					init();
					continue;
				}else{
					throw new TcpSockClientException(e);
				}
			}
		}
		// All three attempts failed; the last send or receive error is rethrown, wrapped with its
		// code kept.
		throw new TcpSockClientException(exp);
	}
	public int getRemotePort() {
		return m_remote_port;
	}
	
	public String getRemoteHost() {
		return m_remote_host;
	}
	
	public void setRemotePort(int port) {
		m_remote_port = port;
	}
	
	public void setIP(String host) {
		m_remote_host = host;
	}

	/**
	 * Unlike the constructor, this setter has no range check; the value is applied by the next
	 * init().
	 */
	public void setSockTimeoutSec(int seconds){
		m_sock_timeout_sec = seconds;
	}
	
	public int getSockTimeoutSec(){
		return m_sock_timeout_sec;
	}
	
	/**
	 * A negative value resets the wait to the 3-second default instead of being kept.
	 */
	public void setWaitSec(int sec){
		if(sec >= 0) {
			m_wait_sec = sec;
		}else{
			m_wait_sec = DEFAULT_RECONNECT_WAITTIME_SEC;
		}
	}
	
	public int getWaitSec(){
		return m_wait_sec;
	}

}
