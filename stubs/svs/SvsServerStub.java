/*
 * Stand-in for the SVS signature server, a vendor's appliance that can't be had here.
 * It answers the messages Svs2ClientHelper sends (1007, 1002, 1005, 1006, 1040, 1041) on
 * loopback, signing with Bouncy Castle and with an RSA key and self-signed certificate that it
 * makes at start for each certificate id (CN = the id; the first id is the default).
 * Usage: SvsServerStub <port> [cert_id ...]
 */
package svs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class SvsServerStub implements Runnable, Closeable {
  /** error_no: malformed request, unknown msg_id or cert_id */
  public static final int ERROR_BAD_REQUEST = 1;
  /** error_no: the signature does not verify */
  public static final int ERROR_NOT_VERIFIED = 2;

  private final Map<String, KeyPair> keys = new LinkedHashMap<String, KeyPair>();
  private final Map<String, X509Certificate> certs = new LinkedHashMap<String, X509Certificate>();
  private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
  private final ServerSocket listener;

  public SvsServerStub(int port, String... certIds) throws Exception {
    Security.addProvider(new BouncyCastleProvider());
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    for (String id : certIds) {
      KeyPair pair = generator.generateKeyPair();
      X500Principal dn = new X500Principal("CN=" + id);
      X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
      cert.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
      cert.setIssuerDN(dn);
      cert.setSubjectDN(dn);
      cert.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
      cert.setNotAfter(new Date(System.currentTimeMillis() + 10 * 365 * 86400000L));
      cert.setPublicKey(pair.getPublic());
      cert.setSignatureAlgorithm("SHA1withRSA");
      cert.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
      keys.put(id, pair);
      certs.put(id, cert.generate(pair.getPrivate(), "BC"));
    }
    listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return listener.getLocalPort();
  }

  /** Accepts connections until closed, each served on a thread of its own. */
  public void run() {
    try {
      while (true) {
        final Socket socket = listener.accept();
        connections.add(socket);
        Thread thread = new Thread(() -> serve(socket));
        thread.setDaemon(true);
        thread.start();
      }
    } catch (IOException closed) {
    }
  }

  /** Stops listening and drops every open connection. */
  public void close() throws IOException {
    listener.close();
    synchronized (connections) {
      for (Socket socket : connections) {
        socket.close();
      }
    }
  }

  /** Reads requests one after another, each ending with </msg>, and answers each in one write. */
  private void serve(Socket socket) {
    try {
      InputStream in = new BufferedInputStream(socket.getInputStream());
      ByteArrayOutputStream request = new ByteArrayOutputStream();
      for (int b = in.read(); b != -1; b = in.read()) {
        request.write(b);
        if (b == '>' && request.toString("ISO-8859-1").endsWith("</msg>")) {
          socket.getOutputStream().write(answer(request.toString("ISO-8859-1")).getBytes("ISO-8859-1"));
          request.reset();
        }
      }
    } catch (IOException dropped) {
    } finally {
      connections.remove(socket);
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  String answer(String request) {
    String msgId = field(request, "msg_id");
    String body;
    try {
      byte[] origin = Base64.decode(field(request, "origin_data"));
      if ("1007".equals(msgId) || "1005".equals(msgId) || "1040".equals(msgId)) {
        String certId = field(request, "cert_id");
        if (certId == null) {
          certId = keys.keySet().iterator().next();
        }
        KeyPair pair = keys.get(certId);
        X509Certificate cert = certs.get(certId);
        if (pair == null) {
          throw new IllegalArgumentException("no certificate " + certId);
        }
        byte[] signed;
        if ("1007".equals(msgId)) {
          Signature signature = Signature.getInstance("SHA1withRSA");
          signature.initSign(pair.getPrivate());
          signature.update(origin);
          signed = signature.sign();
        } else {
          CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
          generator.addSigner(pair.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_SHA1);
          generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
              new CollectionCertStoreParameters(Collections.singletonList(cert)), "BC"));
          signed = generator.generate(new CMSProcessableByteArray(origin), "1005".equals(msgId), "BC").getEncoded();
        }
        body = tag("error_no", "0") + tag("signed_data", new String(Base64.encode(signed)))
            + tag("b64_cert", new String(Base64.encode(cert.getEncoded())));
      } else if ("1002".equals(msgId)) {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.decode(field(request, "b64_cert"))));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(cert.getPublicKey());
        signature.update(origin);
        body = verified(signature.verify(Base64.decode(field(request, "signed_data"))));
      } else if ("1006".equals(msgId) || "1041".equals(msgId)) {
        CMSSignedData p7 = new CMSSignedData(Base64.decode(field(request, "signed_data")));
        if ("1041".equals(msgId) || p7.getSignedContent() == null) {
          p7 = new CMSSignedData(new CMSProcessableByteArray(origin), p7.getEncoded());
        }
        CertStore store = p7.getCertificatesAndCRLs("Collection", "BC");
        boolean ok = !p7.getSignerInfos().getSigners().isEmpty();
        for (Object o : p7.getSignerInfos().getSigners()) {
          SignerInformation signer = (SignerInformation) o;
          Collection<?> signerCerts = store.getCertificates(signer.getSID());
          ok &= !signerCerts.isEmpty() && signer.verify((X509Certificate) signerCerts.iterator().next(), "BC");
        }
        body = verified(ok);
      } else {
        throw new IllegalArgumentException("unknown msg_id " + msgId);
      }
    } catch (Exception e) {
      body = tag("error_no", String.valueOf(ERROR_BAD_REQUEST));
    }
    return "<?xml version=\"1.0\" encoding=\"gb2312\"?><msg><msg_head><msg_type>1</msg_type>"
        + tag("msg_id", msgId) + "<msg_sn>0</msg_sn><version>1</version></msg_head>"
        + "<msg_body>" + body + "</msg_body></msg>";
  }

  private static String verified(boolean ok) {
    return tag("error_no", String.valueOf(ok ? 0 : ERROR_NOT_VERIFIED));
  }

  private static String tag(String name, String value) {
    return "<" + name + ">" + value + "</" + name + ">";
  }

  private static String field(String message, String name) {
    int begin = message.indexOf("<" + name + ">");
    int end = message.indexOf("</" + name + ">");
    return begin < 0 || end < begin ? null : message.substring(begin + name.length() + 2, end);
  }

  public static void main(String[] args) throws Exception {
    String[] certIds = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"svs-signer"};
    SvsServerStub server = new SvsServerStub(Integer.parseInt(args[0]), certIds);
    System.out.println("SVS stand-in on localhost:" + server.getPort() + ", certificate ids " + Arrays.toString(certIds));
    server.run();
  }
}
