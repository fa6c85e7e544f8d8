/*
 * Signs the text given on the command line through the SVS server with SHA-1, prints the signer's
 * CN and verifies the signature. It then makes a PKCS#7 signature and verifies it, printing the
 * error numbers and the content that verification returns.
 */
import com.meltevo.svs.client.Svs2ClientHelper;

/**
 * 示例: 对一段文本签名并验签, 做pkcs7签名并验签
 * 用法: SvsExample <host> <port> <text>
 */
public class SvsExample {
  public static void main(String[] args) throws Exception {
    Svs2ClientHelper helper = Svs2ClientHelper.getInstance();
    // init reports bad arguments by returning false rather than throwing, so the example stops
    // before any server call.
    if (!helper.init(args[0], Integer.parseInt(args[1]), 30)) {
      System.out.println("init failed");
      return;
    }
    // Signing and verifying both see these UTF-8 bytes, so the content printed later is decoded
    // with the same charset.
    byte[] data = args[2].getBytes("UTF-8");

    Svs2ClientHelper.SvsResultData signed = helper.signData(data, Svs2ClientHelper.DIGEST_ALGO_SHA1);
    System.out.println("signData: error_no " + signed.m_errno + ", signed_data " + signed.m_b64SignedData);
    // m_errno 0 means success, and only then are the returned signature and certificate used.
    if (signed.m_errno == 0) {
      System.out.println("signer CN: " + helper.parseX509Cert(signed.m_b64SignedCert, "CN"));
      System.out.println("verifySign: " + helper.verifySign(data, Svs2ClientHelper.DIGEST_ALGO_SHA1,
          signed.m_b64SignedData, signed.m_b64SignedCert));
    }

    Svs2ClientHelper.SvsResultData p7 = helper.pkcs7Sign(data);
    System.out.println("pkcs7Sign: error_no " + p7.m_errno);
    if (p7.m_errno == 0) {
      Svs2ClientHelper.SvsResultData verified = helper.pkcs7Verify(p7.m_b64SignedData, data);
      System.out.println("pkcs7Verify: error_no " + verified.m_errno + ", content \""
          + (verified.m_originData == null ? "" : new String(verified.m_originData, "UTF-8")) + "\"");
    }
    helper.clean();
  }
}
