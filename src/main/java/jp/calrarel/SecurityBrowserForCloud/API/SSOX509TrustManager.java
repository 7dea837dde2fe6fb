/*
 * Wraps the platform's default X509 trust manager. Client checks and accepted issuers go straight
 * to it. Server checks fall back to a single-certificate test when the default manager rejects the
 * chain.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 自己証明書を信用する場合の TrustManager
 * 通常の検証で信用されないサーバー証明書でも、自己署名(発行者と主体が同じ1枚)で有効期間内なら信用する
 */
public class SSOX509TrustManager implements X509TrustManager {

	private X509TrustManager standardTrustManager = null;

	/**
	 * コンストラクタ
	 * 
	 * @param keystore 信用する証明書のキーストア(null の場合はシステムの既定)
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	public SSOX509TrustManager(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// With a null keystore, the factory uses the system's default trust store.
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();
		// The first X509TrustManager found is used. If none is returned the constructor throws, so
		// every later call has a delegate.
		for (TrustManager trustmanager : trustmanagers) {
			if (trustmanager instanceof X509TrustManager) {
				standardTrustManager = (X509TrustManager) trustmanager;
				break;
			}
		}
		if (standardTrustManager == null) {
			throw new NoSuchAlgorithmException("no X509TrustManager");
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			standardTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// 自己証明書の場合は有効期間のみ確認する
			if (chain != null && chain.length == 1
					&& chain[0].getIssuerX500Principal().equals(chain[0].getSubjectX500Principal())) {
				// Reached only for a one-certificate chain whose issuer and subject names are
				// equal. checkValidity throws for an expired or not-yet-valid certificate;
				// otherwise the chain is accepted.
				chain[0].checkValidity();
			} else {
				// Any other chain, including a null or longer one, fails with the original
				// exception.
				throw e;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}
}
