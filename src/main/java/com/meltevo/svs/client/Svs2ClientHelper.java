/*
 * Client for a remote signing and verification server. Each public operation builds an XML request
 * from one of the fixed headers plus a body of Base64 fields, sends it over a pooled TCP
 * connection, and reads the reply by plain substring search for tags such as error_no and
 * signed_data. PKCS#7 results are then parsed locally with Bouncy Castle to pull out the embedded
 * content and the first certificate. One shared instance holds the connection pool and the last
 * host, port and timeout. init must succeed before any send; otherwise every request fails with
 * code 1002. Static helpers for digests, Base64 and X.509 fields need no initialization.
 */
package com.meltevo.svs.client;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import com.meltevo.svs.client.sock.SockClientPoolFactory;
import com.meltevo.svs.client.sock.TcpSockClient;
import com.meltevo.svs.client.sock.TcpSockClientException;
import com.meltevo.svs.client.sock.TcpSockClientFactory;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * SVS客户端接 口类
 * 提供Java调用的接口
 */
public class Svs2ClientHelper {
  /**
   * digest accepts only the MD5 and SHA1 constants; DIGEST_ALGO_NONE or any other value makes it
   * throw code 1001.
   */
  public final static int  DIGEST_ALGO_NONE     = -1;             // 没有摘要信息
  public final static int  DIGEST_ALGO_MD5      = 1;              // 使用MD5算法生成摘要
  public final static int  DIGEST_ALGO_SHA1     = 2;              // 使用SHA1算法生成摘要

  /**
   * Read only by pkcs7DetachSign to choose the digest. pkcs7DetachVerify always uses SHA-1,
   * whatever this holds.
   */
  private static int m_default_hash               = DIGEST_ALGO_SHA1;   // 默认使用的hash算法
  
  /**
   * Created eagerly when the class loads. getInstance hands out this object, so every caller
   * shares its pool and settings.
   */
  private final static Svs2ClientHelper m_helper = new Svs2ClientHelper();   // 单例模式
  
  /**
   * Null means not initialized. init sets it, clean closes it and sets it back to null, and
   * sendAndRecv throws 1002 while it is null.
   */
  private ObjectPool m_sock_pool = null;            // tcp sock pool
  /**
   * Host, port and timeout record the arguments of the last init that built a pool. The starting
   * values "" and 0 can never equal an accepted init call, because init rejects an empty host and
   * a port of 0 or less.
   */
  private String     m_remote_host = "";
  private int        m_remote_port = 0;
  private int        m_timeout_sec = 30;
  
  /**
   * Each header holds the XML prolog, the opening msg element and a complete msg_head. The msg
   * element is left open: callers append msg_body and then "</msg>". The headers differ only in
   * msg_id. This one is used by verifySign.
   */
  private final static String VERIFY_SIGN_MSG_HEAD = "<?xml version=\"1.0\" encoding=\"gb2312\"?>" + 
                                                    "<msg>" +
                                                    "<msg_head>" + 
                                                    "<msg_type>0</msg_type>" + 
                                                    "<msg_id>1002</msg_id>" + 
                                                    "<msg_sn>0</msg_sn>" + 
                                                    "<version>1</version>" + 
                                                    "</msg_head>";
  
  
  
  /**
   * Header used by signData, through sign.
   */
  private final static String SIGN_DATA_MSG_HEAD = "<?xml version=\"1.0\" encoding=\"gb2312\"?>" + 
                                                    "<msg>" +
                                                    "<msg_head>" + 
                                                    "<msg_type>0</msg_type>" + 
                                                    "<msg_id>1007</msg_id>" + 
                                                    "<msg_sn>0</msg_sn>" + 
                                                    "<version>1</version>" + 
                                                    "</msg_head>";
  
  /**
   * Header used by pkcs7Sign, through sign.
   */
  private final static String PKCS7_SIGN_MSG_HEAD = "<?xml version=\"1.0\" encoding=\"gb2312\"?>" + 
                                                    "<msg>" +
                                                    "<msg_head>" + 
                                                    "<msg_type>0</msg_type>" + 
                                                    "<msg_id>1005</msg_id>" + 
                                                    "<msg_sn>0</msg_sn>" + 
                                                    "<version>1</version>" + 
                                                    "</msg_head>";
  /**
   * Header used by pkcs7DetachSign, through sign.
   */
  private final static String PKCS7_DETACH_SIGN_MSG_HEAD = "<?xml version=\"1.0\" encoding=\"gb2312\"?>" + 
                                                    "<msg>" +
                                                    "<msg_head>" + 
                                                    "<msg_type>0</msg_type>" + 
                                                    "<msg_id>1040</msg_id>" + 
                                                    "<msg_sn>0</msg_sn>" + 
                                                    "<version>1</version>" + 
                                                    "</msg_head>";
  
  /**
   * Header used by pkcs7Verify.
   */
  private final static String PKCS7_VERIFY_MSG_HEAD = "<?xml version=\"1.0\" encoding=\"gb2312\"?>" + 
                                                    "<msg>" +
                                                    "<msg_head>" + 
                                                    "<msg_type>0</msg_type>" + 
                                                    "<msg_id>1006</msg_id>" + 
                                                    "<msg_sn>0</msg_sn>" + 
                                                    "<version>1</version>" + 
                                                    "</msg_head>";
  
  /**
   * Header used by pkcs7DetachVerify.
   */
  private final static String PKCS7_DETACH_VERIFY_MSG_HEAD = "<?xml version=\"1.0\" encoding=\"gb2312\"?>" + 
                                                    "<msg>" +
                                                    "<msg_head>" + 
                                                    "<msg_type>0</msg_type>" + 
                                                    "<msg_id>1041</msg_id>" + 
                                                    "<msg_sn>0</msg_sn>" + 
                                                    "<version>1</version>" + 
                                                    "</msg_head>";
  /**
   * 签名运算结果
   * {error_no}不为0时,其他字段都为null
   */
  public class SvsResultData{
    /**
     * Starts at -1. It becomes 0 on success, the server's error number on failure, or -7001 when
     * pkcs7Verify finds that the embedded content differs from the given data. The class is an
     * inner class, so only code running inside a helper instance creates it.
     */
    public int             m_errno        = -1;                       // 错误号 
    /**
     * Set only by parsePkcs7, and only when the PKCS#7 carries non-empty data content.
     */
    public byte[]          m_originData   = null;                     // 原文
    /**
     * Copied from the reply's signed_data field. It is null if that tag is absent.
     */
    public String          m_b64SignedData = null;                    // base64 signed data
    /**
     * Copied from the reply's b64_cert field by sign. The PKCS#7 sign methods overwrite it with
     * the first certificate found inside the signature, which can be null.
     */
    public String          m_b64SignedCert = null;                    // base64 cert
  }
  
  /**
   * 禁止外部调用构造方法
   */
  protected Svs2ClientHelper(){
  }
  
  /**
   * 返回版本信息
   * @return 版本号ID
   */
  public String version(){
    return "2.0.14";
  }
  
  /**
   * 单例模式
   * @return Svs2ClientHelper实例
   */
  public static Svs2ClientHelper getInstance(){
    // Every call returns the same object, so an init or clean made by one caller affects all
    // others.
    return Svs2ClientHelper.m_helper;
  }
  
  /**
   * 反初始化
   */
  public void clean(){
    // Exceptions from closing are ignored. The field is cleared anyway, so the next init builds a
    // fresh pool.
    if (this.m_sock_pool != null){
      try{
        this.m_sock_pool.close();
      } catch (Exception e){}
      this.m_sock_pool = null;
    }
  }
  
  /**
   * 初始化
   * 
   * @param   remotehost    验证服务器IP
   * @param   port          验证服务器端口
   * @param   timeout_sec   连接超时,单位秒
   * @return  true-成功
   *          false-服务器信息出错/SockPool初始化出错
   */
  public boolean init(String remotehost, int port, int timeout_sec){
    // 对比原来的参数,参数不改变的话,就不需要更新连接池
    if ( remotehost != null && remotehost.equals(this.m_remote_host) && port == this.m_remote_port && timeout_sec == this.m_timeout_sec && this.m_sock_pool != null ){
      // Same host, port and timeout with a live pool: the pool and its connections are kept as
      // they are.
      return true;
    }
    
    // The old pool is closed before the new arguments are checked. An init rejected below
    // therefore leaves the helper with no pool, and later sends throw 1002.
    if (this.m_sock_pool != null){
      this.clean();
    }
    
    // A null or empty host, or a port of 0 or less, fails here. The stored host, port and timeout
    // fields are left unchanged.
    if (remotehost == null || remotehost.length() == 0 || port <= 0){
      return false;
    }
    
    // The socket timeout is one third of the overall timeout, using integer division. Examples: 30
    // gives 10, 7 gives 2, any value from 1 to 3 gives 1, and 0 or less gives 0.
    int sock_timeout_sec = 0;
    if (timeout_sec <= 0){
      sock_timeout_sec = 0;
    }else if (timeout_sec <= 3){
      sock_timeout_sec = 1;
    }else{
      sock_timeout_sec = timeout_sec/3;
    }
    // 创建SockFactory
    TcpSockClientFactory sockfactory = new TcpSockClientFactory(remotehost, port, sock_timeout_sec, 0);

    // socket pool
    this.m_sock_pool = new SockClientPoolFactory(sockfactory).createPool();

    // These are saved only after the pool exists. The shortcut at the top of init can then match
    // only a setup that actually succeeded.
    this.m_remote_host = remotehost;
    this.m_remote_port = port;
    this.m_timeout_sec = timeout_sec;
    
    return true;
  }
  
  /**
   * 设置并发tcp请求的最大数目
   *
   * @param concurrent the maxActive
   */
  public void setConcurrent(int concurrent){
    // 只有大于8时才修改最大并发数
    if (this.m_sock_pool != null && concurrent > GenericObjectPool.DEFAULT_MAX_ACTIVE){
      ((GenericObjectPool) this.m_sock_pool).setMaxActive(concurrent);
    }
  }
  
  /**
   * 底层报文发送
   * @param data 发送报文xml字符串
   * @return  返回结果xml字符串
   * @exception Svs2ClientException
   */
  protected String sendAndRecv(String data) throws Svs2ClientException{
    // Both the request and the reply are converted with the platform default charset. Both
    // getBytes calls return arrays of the same length.
    return new String(this.sendAndRecv(data.getBytes(), 0, data.getBytes().length));
  }
  
  /**
   * 底层报文发送
   * @param data 发送报文字节流
   * @return  返回结果xml字节流
   * @exception Svs2ClientException
   */
  protected byte[] sendAndRecv(byte[] data) throws Svs2ClientException{
    // Sends the whole array. A null array throws NullPointerException here, not
    // Svs2ClientException.
    return this.sendAndRecv(data, 0, data.length);
  }
  
  /**
   * 底层报文发送
   * @param data 发送报文字节流
   * @param offset 发送字节流的起始位置
   * @param len 发送字节流的长度
   * @return  返回结果xml字节流
   * @exception Svs2ClientException
   */
  protected byte[] sendAndRecv(byte[] data, int offset, int len) throws Svs2ClientException{
    // No pool means init has not succeeded, or clean has run since.
    if (this.m_sock_pool == null){
      throw new Svs2ClientException(1002);
    }
      
    byte[] retdata = null;
    TcpSockClient sockclient = null;
    try{
      // The connection goes back to the pool only after a successful exchange. On any exception,
      // the pool is told to discard it so it is not lent out again.
      sockclient = (TcpSockClient) this.m_sock_pool.borrowObject();
      retdata = sockclient.sendAndRecv(data, offset, len);
      this.m_sock_pool.returnObject(sockclient);
    }catch (TcpSockClientException exp){
      try{
        // Exceptions from invalidateObject are ignored, so the caller still gets the 1003 or 1006
        // error. sockclient is still null if borrowObject itself failed.
        this.m_sock_pool.invalidateObject(sockclient);
      }catch (Exception eexp){
      }
      
      throw new Svs2ClientException(1003, exp);
    }catch (Exception exp){
      try{
        this.m_sock_pool.invalidateObject(sockclient);
      }catch (Exception eexp){
      }
      throw new Svs2ClientException(1006, exp);
    }
    
    return retdata;
  }

  /**
   * 验证签名，输入和输出都使用base64形式
   * 
   * @param originData 原文数据
   * @param hash 摘要算法(当前未使用)
   * @param b64SignedData 签名数据的base64值
   * @param b64SignCert 签名证书的base64值
   * @exception Svs2ClientException 
   * @return  0 验证成功
   *          other 验签失败，返回错误码
   */
  public int verifySign(byte[] originData, int hash, String b64SignedData, String b64SignCert) throws Svs2ClientException{
    // The Base64 text is what gets sent, and origin_data_len is its length in characters, not the
    // raw byte count. For example, 3 bytes encode to 4 characters and 10 bytes to 16.
    String b64OriginData = new String(Svs2ClientHelper.base64Encode(originData));
    
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(VERIFY_SIGN_MSG_HEAD);
    sbuf.append("<msg_body>");
    // sign_type, sign_stytle and crl_flag are sent with the same fixed values on every call. The
    // tag names must stay spelled exactly as written.
    sbuf.append("<sign_type>-1</sign_type>");
    
    sbuf.append(new StringBuffer("<origin_data_len>").append(b64OriginData.length()).append("</origin_data_len>").toString());
    sbuf.append(new StringBuffer("<origin_data>").append(b64OriginData).append("</origin_data>").toString());
    // The certificate and signature strings are inserted without any escaping. Base64 text
    // contains no XML special characters.
    sbuf.append(new StringBuffer("<b64_cert>").append(b64SignCert).append("</b64_cert>").toString());
    sbuf.append(new StringBuffer("<signed_data>").append(b64SignedData).append("</signed_data>").toString());
    sbuf.append("<sign_stytle>-1</sign_stytle>");
    sbuf.append("<crl_flag>1</crl_flag>");
    sbuf.append("</msg_body>");
    sbuf.append("</msg>");
    
    // The result is whatever getErrorFromResult reports. A reply that carries no error_no tag
    // counts as 0, meaning success.
    String result = this.sendAndRecv(sbuf.toString());
    return this.getErrorFromResult(result);
  }
  
  /**
   * 对二进制原文做签名
   * @param header      签名的ID
   * @param originData  原文数据
   * @param certid      证书id,服务器存有多个签名证书的时候使用,指定使用哪一张证书进行签名运算
   * @return   签名信息
   */
  private SvsResultData sign(String header, byte[] originData, String certid) throws Svs2ClientException{
    // Shared by signData, pkcs7Sign and pkcs7DetachSign. The header alone selects the operation,
    // and the body is identical for all three.
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(header);
    
    String b64OriginData = new String(Svs2ClientHelper.base64Encode(originData));
    sbuf.append("<msg_body>");
    sbuf.append(new StringBuffer("<origin_data_len>").append(b64OriginData.length()).append("</origin_data_len>").toString());
    sbuf.append(new StringBuffer("<origin_data>").append(b64OriginData).append("</origin_data>").toString());
    // The cert_id element is left out entirely when certid is null or empty.
    if (certid != null && certid.length() > 0){
      sbuf.append(new StringBuffer("<cert_id>").append(certid).append("</cert_id>").toString());
    }
    sbuf.append("</msg_body>");
    sbuf.append("</msg>");
    
    String result = this.sendAndRecv(sbuf.toString());
    SvsResultData ret = new SvsResultData();
    if (result == null){
      ret.m_errno = -1;
      return ret;
    }
    
    // On a server error only m_errno is set; the data and certificate fields stay null.
    int nErrorNo = this.getErrorFromResult(result);
    if (0 != nErrorNo){
      ret.m_errno = nErrorNo;
      return ret;
    }

    // 解析返回结果
    String signedData = this.getValueFromResult(result, "signed_data");
    String b64Cert = this.getValueFromResult(result, "b64_cert");
    
    ret.m_errno = 0;
    ret.m_b64SignedData = signedData;
    ret.m_b64SignedCert = b64Cert;
    return ret;
  }
  
  /**
   * 对二进制原文做base64编码后做签名
   *
   * @param originData 原文
   * @param hash 摘要算法(当前未使用)
   * @return   签名后的信息
   */
  public SvsResultData signData(byte[] originData, int hash) throws Svs2ClientException{
    // Delegates with no certificate id, so no cert_id element is sent.
    return this.signData(originData, hash, null);
  }
  
  /**
   * 对二进制原文做base64编码后做签名
   * 
   * @param originData  原文
   * @param hash        摘要算法(当前未使用)
   * @param certid      证书id,服务器存有多个签名证书的时候使用,指定使用哪一张证书进行签名运算
   * @return   签名后的信息
   */  
  public SvsResultData signData(byte[] originData, int hash, String certid) throws Svs2ClientException{
    return this.sign(SIGN_DATA_MSG_HEAD, originData, certid);
  }
  
  /**
   * pkcs7-签名
   *
   * @param originData 原文数据
   * @return   签名后的信息
   */
  public SvsResultData pkcs7Sign(byte[] originData) throws Svs2ClientException{
    return this.pkcs7Sign(originData, null);
  }
  
  /**
   * pkcs7-签名
   *
   * @param originData 原文数据
   * @param certid 证书的id称
   * @return   签名后的信息
   */
  public SvsResultData pkcs7Sign(byte[] originData, String certid) throws Svs2ClientException{
    // On success the signed_data field holds a Base64 PKCS#7 structure. Errors are returned as
    // they are, without parsing.
    SvsResultData ret = this.sign(PKCS7_SIGN_MSG_HEAD, originData, certid);
    if (ret.m_errno != 0){
      return ret;
    }
    
    // A signature that is not valid PKCS#7 SignedData throws 1007 to the caller instead of being
    // reported through m_errno.
    SvsResultData p7ret = this.parsePkcs7(ret.m_b64SignedData);
    
    // Only the certificate is taken from the parsed signature. m_originData stays null and
    // m_b64SignedData keeps the server's PKCS#7 text.
    ret.m_b64SignedCert = p7ret.m_b64SignedCert;
    return ret;
  }
  
  /**
   * Detached-Pkcs7-签名
   *
   * @param originData 原文数据
   * @return   签名后的信息
   */
  public SvsResultData pkcs7DetachSign(byte[] originData) throws Svs2ClientException{
    return this.pkcs7DetachSign(originData, null);
  }

  /**
   * Detached-Pkcs7-签名
   *
   * @param originData 原文数据
   * @param certid 证书的id称
   * @return   签名后的信息
   */
  public SvsResultData pkcs7DetachSign(byte[] originData, String certid) throws Svs2ClientException{
    // Only the digest is sent, never the data itself. For example, SHA-1 gives 20 bytes, which
    // encode to 28 Base64 characters. Null data throws 1001 here.
    byte[] pDigest = Svs2ClientHelper.digest(originData, m_default_hash);
    SvsResultData ret = this.sign(PKCS7_DETACH_SIGN_MSG_HEAD, pDigest, certid);
    if (ret.m_errno != 0){
      return ret;
    }
    
    SvsResultData p7ret = this.parsePkcs7(ret.m_b64SignedData);
    
    ret.m_b64SignedCert = p7ret.m_b64SignedCert;
    return ret;
  }
  
  
  /**
   * pkcs7-验签
   *
   * @param originData 原文数据
   * @param b64Pkcs7Data 签名的base64值
   * @return   签名验证结果的信息
   */
  public SvsResultData pkcs7Verify(String b64Pkcs7Data, byte[] originData) throws Svs2ClientException{
    // Null data is allowed. The request then carries an empty origin_data with a length of 0.
    String b64OriginData = (originData == null ? "": new String(Svs2ClientHelper.base64Encode(originData)));
    
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(PKCS7_VERIFY_MSG_HEAD);
    sbuf.append("<msg_body>");
    sbuf.append(new StringBuffer("<origin_data_len>").append(b64OriginData.length()).append("</origin_data_len>").toString());
    sbuf.append(new StringBuffer("<origin_data>").append(b64OriginData).append("</origin_data>").toString());
    sbuf.append(new StringBuffer("<signed_data>").append(b64Pkcs7Data).append("</signed_data>").toString());
    sbuf.append("</msg_body>");
    sbuf.append("</msg>");
    String result = this.sendAndRecv(sbuf.toString());
    SvsResultData ret = new SvsResultData();
    if (result == null){
      ret.m_errno = -1;
      return ret;
    }
    
    int nErrorNo = this.getErrorFromResult(result);
    if (0 != nErrorNo){
      ret.m_errno = nErrorNo;
      return ret;
    }
    
    // After the server accepts the signature, the result is rebuilt from a local parse. It gets
    // m_errno 0, the embedded content and the first certificate. m_b64SignedData stays null.
    ret = this.parsePkcs7(b64Pkcs7Data);
    // The contents are compared only when both sides are present, and both are decoded with the
    // default charset. On a mismatch only m_errno changes; the data and certificate fields stay
    // filled.
    if ( ret.m_originData != null && originData != null){
      if (!new String(ret.m_originData).equals(new String(originData))){
        ret.m_errno = -7001;
      }
    }
    return ret;
  }
  
  /**
   * Detached-pkcs7-验签
   *
   * @param originData 原文数据
   * @param b64Pkcs7Data 签名的base64值
   * @return   签名验证结果的信息
   */
  public SvsResultData pkcs7DetachVerify(String b64Pkcs7Data, byte[] originData) throws Svs2ClientException{
    // The digest is always SHA-1, matching pkcs7DetachSign only while m_default_hash is
    // DIGEST_ALGO_SHA1. Null data throws 1001.
    byte[] pDigest = Svs2ClientHelper.digest(originData, Svs2ClientHelper.DIGEST_ALGO_SHA1);
    String szBase64OriginData = new String(Svs2ClientHelper.base64Encode(pDigest));

    StringBuffer sbuf = new StringBuffer();
    sbuf.append(PKCS7_DETACH_VERIFY_MSG_HEAD);
    sbuf.append("<msg_body>");
    sbuf.append(new StringBuffer("<origin_data_len>").append(szBase64OriginData.length()).append("</origin_data_len>").toString());
    sbuf.append(new StringBuffer("<origin_data>").append(szBase64OriginData).append("</origin_data>").toString());
    sbuf.append(new StringBuffer("<signed_data>").append(b64Pkcs7Data).append("</signed_data>").toString());
    sbuf.append("</msg_body>");
    sbuf.append("</msg>");
    String result = this.sendAndRecv(sbuf.toString());
    SvsResultData ret = new SvsResultData();
    if (result == null){
      ret.m_errno = -1;
      return ret;
    }
    
    int nErrorNo = this.getErrorFromResult(result);
    if (0 != nErrorNo){
      ret.m_errno = nErrorNo;
      return ret;
    }

    // 解析返回结果
    return this.parsePkcs7(b64Pkcs7Data);
  }

  /**
   * 从返回结果中取对应字段的值
   * 
   * @param result   待解析内容
   * @param field    需要获取的字段
   * 
   * @return  字段值
   */
  private String getValueFromResult(String result, String field){
    // Null input returns null. No search is made.
    if (result == null || field == null){
      return null;
    }
    
    String fieldValue = null;
    // The tags are matched literally: only the first exact "<field>" counts, so a tag with
    // attributes or whitespace is not found. For example, "<r><signed_data>XYZ</signed_data></r>"
    // with field signed_data yields "XYZ".
    String beginTag = new StringBuffer("<").append(field).append(">").toString();
    String endTag = new StringBuffer("</").append(field).append(">").toString();

    try {
      int nBeginIndex = result.indexOf(beginTag);
      if (nBeginIndex == -1) {
        fieldValue = null;
      } else {
        nBeginIndex += beginTag.length();
        // The closing tag is searched only after the opening one. If it is missing, indexOf
        // returns -1, substring throws, and the catch below turns that into null.
        int nEndIndex = result.indexOf(endTag, nBeginIndex);
        fieldValue = result.substring(nBeginIndex, nEndIndex);
      }
    }catch (Exception e){
      fieldValue = null;
    }
    
    return fieldValue;
  }
  
  /**
   * 从返回结果中取<error_no> </error_no>之间的数值
   * 
   * @param result 待解析内容
   * @return 服务器返回的error_no
   *          -1 服务器没返回
   *          -2 服务器返回信息格式非法
   */
  private int getErrorFromResult(String result){
    if (result == null) {
      return -1;
    }

    // -2 marks a reply whose error number cannot be read.
    int nRet = -2;
    try {
      // A reply without error_no is reported as 0. Otherwise the text between the tags is parsed.
      // For example, "<error_no>23</error_no>" gives 23, while "<error_no>x</error_no>" or a
      // missing closing tag gives -2.
      int nBeginIndex = result.indexOf("<error_no>");
      if (nBeginIndex == -1) {
        nRet = 0;
      } else {
        nBeginIndex += "<error_no>".length();
        int nEndIndex = result.indexOf("</error_no>", nBeginIndex);
        nRet = Integer.parseInt(result.substring(nBeginIndex, nEndIndex));
      }
    }catch (Exception e){
      nRet = -2;
    }
    
    return nRet;
  }
  
  /**
   * 生成指定算法的摘要
   * 
   * @param originData  待摘要内容
   * @param hash        摘要算法
   * @return 摘要结果
   */
  public static byte[] digest(byte[] originData, int hash) throws Svs2ClientException{
    // Null data, or any hash value other than SHA1 or MD5, is rejected with 1001 before a digest
    // is created.
    if (originData == null || (DIGEST_ALGO_SHA1 != hash && DIGEST_ALGO_MD5 != hash)){
      throw new Svs2ClientException(1001);
    }
    
    MessageDigest alga = null;
    try{
      if (DIGEST_ALGO_SHA1 == hash){
        // A new MessageDigest is created on every call, so no digest state is shared between
        // threads.
        alga = MessageDigest.getInstance("SHA-1");
      }else{
        alga = MessageDigest.getInstance("MD5");
      }
    } catch (NoSuchAlgorithmException exp){
      // Code 1005 is thrown when the runtime provides no implementation of the requested
      // algorithm.
      throw new Svs2ClientException(1005, exp);
    }
    
    alga.update(originData, 0, originData.length);
    return alga.digest();
  }
  
  /**
   * base64编码
   * 
   * @param originData  待编码内容
   * @return base64编码结果
   */
  public static byte[] base64Encode(byte[] originData){
    // Bouncy Castle encoder. The result is the ASCII Base64 text as bytes, which callers wrap in
    // new String.
    return Base64.encode(originData);
  }
  
  /**
   * base64解码
   * 
   * @param   base64Data    待解码内容
   * @return  base64解码结果
   */
  public static byte[] base64Decode(byte[] base64Data){
    // Bouncy Castle decoder. Input that is not valid Base64 makes it throw its own exception,
    // which is not converted to Svs2ClientException.
    return Base64.decode(base64Data);
  }
  
  /**
   * 解析p7数据
   * 
   * @param b64P7Data p7数据的base64值
   * @return 原文与签名证书
   */
  protected SvsResultData parsePkcs7(String b64P7Data) throws Svs2ClientException{
    SvsResultData result = new SvsResultData();
    // Decoding runs outside the try, so null input or bad Base64 raises its own exception here
    // rather than 1007.
    byte[] derData = Svs2ClientHelper.base64Decode(b64P7Data.getBytes());
    ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(derData));

    try{
      // The outer structure must be a ContentInfo of type signedData. Anything else leads to 1007.
      ContentInfo cinfo = ContentInfo.getInstance(bIn.readObject());
      if (!PKCSObjectIdentifiers.signedData.equals(cinfo.getContentType())){
        throw new Svs2ClientException(1007);
      }
      
      SignedData sdata = SignedData.getInstance(cinfo.getContent());
      ContentInfo content = sdata.getContentInfo();
      // Content is read only when it is of type data and actually present. Detached signatures
      // carry none, and empty octets are also skipped, so m_originData stays null in both cases.
      if (PKCSObjectIdentifiers.data.equals(content.getContentType())
          && content.getContent() != null){
        ASN1OctetString oct = ASN1OctetString.getInstance(content.getContent());
        if (oct.getOctets().length > 0){
          result.m_originData = oct.getOctets();
        }
      }
      
      // Only the first certificate in the set is kept, re-encoded to DER and then Base64. With no
      // certificates, the field stays null.
      ASN1Set certs = sdata.getCertificates();
      if (certs != null){
        Enumeration ec = certs.getObjects();
        if (ec.hasMoreElements()){
          byte[] dercert = X509CertificateStructure.getInstance(ec.nextElement()).getEncoded();
          result.m_b64SignedCert = new String(Svs2ClientHelper.base64Encode(dercert));
        }
      }
    }catch (Exception exp){
      // Every parse failure, including the 1007 thrown inside the try, becomes a plain 1007
      // without a cause.
      throw new Svs2ClientException(1007);
    }
    
    result.m_errno = 0;
    return result;
  }
  
  /**
   * 解析证书字段
   * 
   * @param b64cert 证书的base64值
   * @param tag     待解析字段
   * @return  返回解析值
   * @exception Svs2ClientException
   */
  public String parseX509Cert(String b64cert, String tag) throws Svs2ClientException{
    // The input is decoded and only the first ASN.1 object is read. Any failure to read it as a
    // certificate becomes 1008.
    byte[] derData = Svs2ClientHelper.base64Decode(b64cert.getBytes());
    ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(derData));
    X509CertificateStructure x509cert = null;
    try{
      x509cert = X509CertificateStructure.getInstance(bIn.readObject());
    } catch (Exception exp){
      throw new Svs2ClientException(1008);
    }
    
    // The tag is compared ignoring case. DN and ISSUER return the full name string, and START and
    // END return the validity times as GMT strings. An unknown tag throws 1008.
    if (tag.equalsIgnoreCase("DN")){
      return x509cert.getSubject().toString();
    } else if (tag.equalsIgnoreCase("CN")){
      X509Name dn = x509cert.getSubject();
      // The first CN attribute found in the subject name is used.
      int index = dn.getOIDs().indexOf(X509Name.CN);
      return dn.getValues().get(index).toString();
    } else if (tag.equalsIgnoreCase("SN")){
      // SN is the serial number in decimal and SN_HEX the same number in lowercase hex without
      // leading zeros. For example, serial 255 gives "255" and "ff".
      return x509cert.getSerialNumber().getValue().toString();
    }else if (tag.equalsIgnoreCase("SN_HEX")){
      return x509cert.getSerialNumber().getValue().toString(16);
    }else if (tag.equalsIgnoreCase("ISSUER")){
      return x509cert.getIssuer().toString();
    } else if (tag.equalsIgnoreCase("START")){
      return x509cert.getStartDate().getDate().toGMTString();
    } else if (tag.equalsIgnoreCase("END")){
      return x509cert.getEndDate().getDate().toGMTString();
    }else{
      throw new Svs2ClientException(1008);
    }
    
  }
  
  
  /**
   * 获取证书拓展项内容
   * 
   * @param b64cert 证书的base64值
   * @param oid     oid
   * @return  返回解析值
   * @exception Svs2ClientException
   */
  public byte[] parseX509CertExt(String b64cert, String oid) throws Svs2ClientException{
    // The certificate is decoded and read the same way as in parseX509Cert, with failures again
    // reported as 1008.
    byte[] derData = Svs2ClientHelper.base64Decode(b64cert.getBytes());
    ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(derData));
    X509CertificateStructure x509cert = null;
    try{
      x509cert = X509CertificateStructure.getInstance(bIn.readObject());
    } catch (Exception exp){
      throw new Svs2ClientException(1008);
    }
    
    // 解析拓展项
    X509Extensions exts = x509cert.getTBSCertificate().getExtensions();
    
    X509Extension ext = exts.getExtension(new DERObjectIdentifier(oid));
    
    // The bytes returned are the contents of the extension's OCTET STRING, meaning the DER
    // encoding of the extension value, with no further decoding.
    return ext.getValue().getOctets();
  }
  
}
