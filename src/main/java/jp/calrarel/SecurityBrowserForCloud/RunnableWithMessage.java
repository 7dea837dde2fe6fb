/*
 * A Runnable whose run does nothing; it stores a message string that subclasses can read.
 */
package jp.calrarel.SecurityBrowserForCloud;

//メッセージを保持する汎用Runnable
public class RunnableWithMessage implements Runnable {

	protected String message;

	public RunnableWithMessage(String message) {
		this.message = message;
	}

	@Override
	public void run() {}

}
