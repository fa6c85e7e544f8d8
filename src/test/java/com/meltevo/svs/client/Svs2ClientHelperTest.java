/*
 * Unit tests for Svs2ClientHelper calls that run locally: digests, Base64, reading certificate
 * fields and extensions, and checks on init arguments that lead to error 1002.
 */
package com.meltevo.svs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Scanner;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * 不需要服务器的接口
 */
public class Svs2ClientHelperTest {
  private final Svs2ClientHelper helper = Svs2ClientHelper.getInstance();

  /** 测试证书: CN=svs-test, 由CN=svs-ca签发, 序列号0x1f2e3d, keyUsage=digitalSignature */
  private final String cert = new Scanner(getClass().getResourceAsStream("/cert.b64"), "US-ASCII").next();

  /**
   * Passes only if the call throws Svs2ClientException carrying exactly this error number; the
   * server test imports it as well.
   */
  static void assertErrorNo(int errorNo, ThrowingRunnable call) {
    assertEquals(errorNo, assertThrows(Svs2ClientException.class, call).getErrorNo());
  }

  @Test
  public void digestGivesKnownValuesAndRejectsBadArguments() throws Exception {
    byte[] abc = "abc".getBytes("US-ASCII");
    // These are the standard SHA-1 and MD5 test vectors for "abc", compared as lowercase hex.
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
        new String(Hex.encode(Svs2ClientHelper.digest(abc, Svs2ClientHelper.DIGEST_ALGO_SHA1))));
    assertEquals("900150983cd24fb0d6963f7d28e17f72",
        new String(Hex.encode(Svs2ClientHelper.digest(abc, Svs2ClientHelper.DIGEST_ALGO_MD5))));
    // An algorithm of none counts as a bad argument (1001) here, not as an unknown algorithm
    // (1005).
    assertErrorNo(1001, () -> Svs2ClientHelper.digest(abc, Svs2ClientHelper.DIGEST_ALGO_NONE));
    assertErrorNo(1001, () -> Svs2ClientHelper.digest(null, Svs2ClientHelper.DIGEST_ALGO_SHA1));
  }

  @Test
  public void base64DecodeGivesEncodedInputBack() {
    byte[] data = {0, 1, (byte) 0xfe, (byte) 0xff, 'a'};
    byte[] b64 = Svs2ClientHelper.base64Encode(data);
    // Three bytes 0x00 0x01 0xfe fill one group, giving AAH+; the last two bytes 0xff 'a' give /2E
    // with one padding sign.
    assertEquals("AAH+/2E=", new String(b64));
    assertArrayEquals(data, Svs2ClientHelper.base64Decode(b64));
  }

  @Test
  public void parseX509CertReadsEachTag() throws Exception {
    // Tags are matched without regard to case ("cn" works), and the DN is expected in C, O, CN
    // order.
    assertEquals("C=CN,O=Meltevo,CN=svs-test", helper.parseX509Cert(cert, "DN"));
    assertEquals("svs-test", helper.parseX509Cert(cert, "cn"));
    // SN is the serial number in decimal and SN_HEX is the same number in lowercase hex without
    // leading zeros: 0x1f2e3d = 2043453.
    assertEquals("2043453", helper.parseX509Cert(cert, "SN"));
    assertEquals("1f2e3d", helper.parseX509Cert(cert, "SN_HEX"));
    assertEquals("C=CN,O=Meltevo,CN=svs-ca", helper.parseX509Cert(cert, "ISSUER"));
    assertEquals("10 Dec 2026 23:34:30 GMT", helper.parseX509Cert(cert, "START"));
    assertEquals("5 Dec 2046 23:34:30 GMT", helper.parseX509Cert(cert, "END"));
    // An unknown tag and bytes that are not a certificate both give 1008.
    assertErrorNo(1008, () -> helper.parseX509Cert(cert, "EMAIL"));
    String notCert = new String(Svs2ClientHelper.base64Encode("not a certificate".getBytes()));
    assertErrorNo(1008, () -> helper.parseX509Cert(notCert, "DN"));
  }

  /**
   * The expected value is the inner DER of the extension without its OCTET STRING wrapper: tag 3,
   * length 2, 7 unused bits, then 0x80 for bit 0.
   */
  @Test
  public void parseX509CertExtGivesExtensionValue() throws Exception {
    // keyUsage: BIT STRING, digitalSignature
    assertArrayEquals(new byte[] {3, 2, 7, (byte) 0x80}, helper.parseX509CertExt(cert, "2.5.29.15"));
  }

  @Test
  public void serverCallNeedsInit() {
    // With no successful init in place, a server call is expected to throw 1002.
    assertFalse(helper.init("", 9000, 30));
    assertFalse(helper.init("localhost", 0, 30));
    assertErrorNo(1002, () -> helper.signData("abc".getBytes(), Svs2ClientHelper.DIGEST_ALGO_SHA1));
  }
}
