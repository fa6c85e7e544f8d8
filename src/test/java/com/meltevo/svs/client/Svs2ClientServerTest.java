/*
 * Integration tests that run each server call of the helper against SvsServerStub on loopback,
 * with certificates for signer1 and signer2. Before each test a stub starts on its own thread and
 * the helper is initialised against it. After each test the helper is cleaned before the stub
 * closes. The tests sign and verify with the default certificate and a named one, check that
 * changed data fails, and cover a port with no listener and a pooled connection that the server
 * has dropped.
 */
package com.meltevo.svs.client;

import static com.meltevo.svs.client.Svs2ClientHelperTest.assertErrorNo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import svs.SvsServerStub;

/**
 * 经连接池与TcpSockClient访问服务器(stubs/下的SVS服务器替身)的接口
 */
public class Svs2ClientServerTest {
  private static final int SHA1 = Svs2ClientHelper.DIGEST_ALGO_SHA1;
  private final Svs2ClientHelper helper = Svs2ClientHelper.getInstance();
  private final byte[] data = "data to sign".getBytes();
  private final byte[] other = "other data".getBytes();
  private SvsServerStub server;

  private void startServer(int port) throws Exception {
    // The first id is the stub's default certificate, so calls that name no certificate sign as
    // signer1.
    server = new SvsServerStub(port, "signer1", "signer2");
    new Thread(server).start();
  }

  @Before
  public void init() throws Exception {
    // Port 0 lets the system pick a free port, and getPort reads it back for init.
    startServer(0);
    assertTrue(helper.init("localhost", server.getPort(), 30));
  }

  @After
  public void clean() throws Exception {
    helper.clean();
    server.close();
  }

  @Test
  public void signDataThenVerifySign() throws Exception {
    Svs2ClientHelper.SvsResultData signed = helper.signData(data, SHA1);
    assertEquals(0, signed.m_errno);
    assertEquals("signer1", helper.parseX509Cert(signed.m_b64SignedCert, "CN"));
    assertEquals(0, helper.verifySign(data, SHA1, signed.m_b64SignedData, signed.m_b64SignedCert));
    // Only a non-zero result is asserted for changed data, not a particular number.
    assertNotEquals(0, helper.verifySign(other, SHA1, signed.m_b64SignedData, signed.m_b64SignedCert));

    Svs2ClientHelper.SvsResultData second = helper.signData(data, SHA1, "signer2");
    assertEquals("signer2", helper.parseX509Cert(second.m_b64SignedCert, "CN"));
    assertEquals(0, helper.verifySign(data, SHA1, second.m_b64SignedData, second.m_b64SignedCert));
  }

  @Test
  public void pkcs7SignThenVerify() throws Exception {
    Svs2ClientHelper.SvsResultData p7 = helper.pkcs7Sign(data);
    assertEquals(0, p7.m_errno);
    assertEquals("signer1", helper.parseX509Cert(p7.m_b64SignedCert, "CN"));
    Svs2ClientHelper.SvsResultData verified = helper.pkcs7Verify(p7.m_b64SignedData, data);
    assertEquals(0, verified.m_errno);
    assertArrayEquals(data, verified.m_originData);
    // The test expects -7001 here even though the stub itself answers with error_no 2.
    assertEquals(-7001, helper.pkcs7Verify(p7.m_b64SignedData, other).m_errno);
  }

  @Test
  public void pkcs7DetachSignThenVerify() throws Exception {
    Svs2ClientHelper.SvsResultData p7 = helper.pkcs7DetachSign(data, "signer2");
    assertEquals(0, p7.m_errno);
    assertEquals("signer2", helper.parseX509Cert(p7.m_b64SignedCert, "CN"));
    // Detached verification gets the data passed again, because the signature carries no content.
    assertEquals(0, helper.pkcs7DetachVerify(p7.m_b64SignedData, data).m_errno);
    assertNotEquals(0, helper.pkcs7DetachVerify(p7.m_b64SignedData, other).m_errno);
  }

  @Test
  public void noServerListeningIsSocketError() throws Exception {
    int port;
    // Opening and closing a ServerSocket on port 0 leaves a port with nothing listening. init
    // still succeeds, and only the first call fails to connect, with 1003.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    assertTrue(helper.init("localhost", port, 30));
    assertErrorNo(1003, () -> helper.signData(data, SHA1));
  }

  @Test
  public void callAfterServerDropsPooledConnection() throws Exception {
    Svs2ClientHelper.SvsResultData signed = helper.signData(data, SHA1);
    int port = server.getPort();
    // Closing the stub drops the connection the pool kept from signData. The new stub has fresh
    // keys, but the old signature still verifies because its certificate is sent along with it.
    server.close();
    startServer(port);
    // This first call may hit the stale pooled connection, so it only asserts non-zero. The next
    // call must succeed, so by then the helper has a working connection.
    assertNotEquals(0, helper.verifySign(other, SHA1, signed.m_b64SignedData, signed.m_b64SignedCert));
    assertEquals(0, helper.verifySign(data, SHA1, signed.m_b64SignedData, signed.m_b64SignedCert));
  }
}
