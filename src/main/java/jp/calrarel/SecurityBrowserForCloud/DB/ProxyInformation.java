/*
 * Combines stored proxy credentials with the proxy host and port read from JVM system properties.
 * Every getter returns an empty string instead of null, and the setters turn null into "", so
 * callers can compare against "" without null checks.
 */
package jp.calrarel.SecurityBrowserForCloud.DB;

/**
 * プロキシ情報
 * ユーザー・パスワードは Proxydb に保存した認証情報、ホスト・ポートは端末のプロキシ設定（無い場合は ""）。
 */
public class ProxyInformation {
	private String User = "";
	private String Pass = "";

	public String getUser() {
		return User;
	}

	public void setUser(String user) {
		this.User = (user == null) ? "" : user;
	}

	public String getPass() {
		return Pass;
	}

	public void setPass(String pass) {
		this.Pass = (pass == null) ? "" : pass;
	}

	/**
	 * 端末のプロキシのホスト（無い場合は ""）
	 */
	public String getHost() {
		String host = System.getProperty("http.proxyHost");
		return (host == null) ? "" : host;
	}

	/**
	 * 端末のプロキシのポート（無い場合は ""）
	 */
	public String getPort() {
		String port = System.getProperty("http.proxyPort");
		return (port == null) ? "" : port;
	}

	/**
	 * プロキシが設定されていない場合 true
	 */
	public boolean proxyCheck() {
		// Only the host decides: a port set without a host still counts as no proxy.
		return "".equals(getHost());
	}
}
