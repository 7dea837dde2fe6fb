/*
 * An Apache SSLSocketFactory subclass whose sockets come from its own TLS SSLContext, initialised
 * with a single SSOX509TrustManager built with null. Both createSocket overloads delegate to that
 * context, so the KeyStore given to the constructor is used only to satisfy the superclass
 * constructor.
 */
package jp.calrarel.SecurityBrowserForCloud.API;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * カスタマイズされたSSL通信を行う
 */
public class LowSecuritySSLSocketFactory extends SSLSocketFactory {

	/** SSLContext */
	private SSLContext mSslContext;

	/**
	 * コンストラクタ
	 *
	 * @param trustStore
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public LowSecuritySSLSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(trustStore);
		mSslContext = SSLContext.getInstance("TLS");
		// A null key manager array offers no client certificate, and a null SecureRandom selects
		// the default source.
		mSslContext.init(null, new TrustManager[] { new SSOX509TrustManager(null) }, null);
	}

	/**
	 * SSLContext を介してソケットを作成する
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		// Layered variant that wraps an already connected socket to host and port. autoClose
		// decides whether closing the SSL socket also closes the wrapped one.
		return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	/**
	 * ソケットを作成する
	 */
	@Override
	public Socket createSocket() throws IOException {
		return mSslContext.getSocketFactory().createSocket();
	}
}
