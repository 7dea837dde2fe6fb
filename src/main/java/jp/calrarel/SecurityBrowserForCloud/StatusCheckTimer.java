/*
 * Polls the approval status for one account on a background Timer thread: at once, then every
 * PERIOD milliseconds. Each tick re-reads the account row from UserDB and calls
 * StatusCheckApplyManager when an apply key exists. It merges any changed status or comment into
 * the row and saves it. It then posts to the main thread to update the on-screen account object,
 * the status text and the detail button. The volatile canceled flag, shared by both threads, makes
 * in-flight ticks and posted updates stop after CancelTimer.
 */
package jp.calrarel.SecurityBrowserForCloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.calrarel.SecurityBrowserForCloud.API.StatusCheckApplyManager;
import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;

/**
 * 承認状況の定期確認
 * アカウントの申請キー（端末登録・クライアント証明書申請）があれば StatusCheckApplyManager で
 * 承認状況を確認し、変わった場合はアカウントの行に保存して、状況表示と詳細ボタンを更新する。
 * 作成時にすぐ 1 回、その後 PERIOD ミリ秒ごとに確認する。CancelTimer で止める。
 */
public class StatusCheckTimer {

	/** 確認間隔（ミリ秒） */
	public static final long PERIOD = 30 * 1000;

	Context context;
	int userNumber;
	String sUserAgent;
	Button btnDetail;
	TextView textStatus;
	UserDB helpers;
	UserInformation user;

	private Timer timer;
	private Handler handler;
	/**
	 * volatile because it is written on the caller's thread and read on the Timer and main
	 * threads.
	 */
	private volatile boolean canceled = false;

	public StatusCheckTimer(Context context, int userNumber, String sUserAgent, Button btnDetail,
			TextView textStatus, UserDB helpers, UserInformation user) {
		this.context = context;
		this.userNumber = userNumber;
		this.sUserAgent = sUserAgent;
		this.btnDetail = btnDetail;
		this.textStatus = textStatus;
		this.helpers = helpers;
		this.user = user;
		// The handler is bound to the main looper so view updates leave the Timer thread.
		this.handler = new Handler(Looper.getMainLooper());

		// A daemon timer does not keep the process alive on its own; the delay of 0 runs the first
		// check immediately.
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				StatusCheck();
			}
		}, 0, PERIOD);
	}

	/**
	 * タイマー停止
	 */
	public void CancelTimer() {
		// The flag is set before cancelling, so a tick already running, or an update already
		// posted, returns without touching the views.
		canceled = true;
		if (timer != null) {
			timer.cancel();
			// Nulling the timer makes a second call a no-op.
			timer = null;
		}
	}

	/**
	 * 承認状況の確認（タイマーのスレッドで実行）
	 */
	private void StatusCheck() {
		try {
			if (canceled || helpers == null) {
				return;
			}

			// 保存されている最新のアカウント情報
			UserInformation row = null;
			// The row is looked up afresh on each tick by account number, so comparisons use the
			// latest saved values.
			List<UserInformation> list = helpers.selectAll(context);
			if (list != null) {
				for (UserInformation u : list) {
					if (u.getNumber() == userNumber) {
						row = u;
						break;
					}
				}
			}
			if (row == null) {
				return;
			}

			String applyKey = nz(row.getApplyKey());
			String clientCertApplyKey = nz(row.getClientCertApplyKey());
			if ("".equals(applyKey) && "".equals(clientCertApplyKey)) {
				return;
			}

			StatusCheckApplyManager manager = new StatusCheckApplyManager(context);
			manager.setUid(row.getAddress(), row.getTenant(), applyKey, clientCertApplyKey, sUserAgent);
			String[] result = manager.ApiRequest();
			// Any result code other than "0" is logged and the tick ends without changing
			// anything.
			if (!"0".equals(result[0])) {
				CommonFunction.GenerateLog("StatusCheck:" + result[0]);
				return;
			}
			// Checked again after the network call, which may run after cancellation.
			if (canceled) {
				return;
			}

			int approvalStatus = row.getApprovalStatus();
			String approvalComment = nz(row.getApprovalComment());
			String clientCertStatus = nz(row.getClientCertApprovalStatus());
			String clientCertComment = nz(row.getClientCertApprovalComment());

			boolean changed = false;
			if (!"".equals(applyKey)) {
				int status = manager.getApprovalStatus();
				// A status of 0 from the server never overwrites the stored one. For example,
				// stored 2 and server 0 keep 2, while server 3 replaces it and marks a change.
				if (status != 0 && status != approvalStatus) {
					approvalStatus = status;
					changed = true;
				}
				String comment = nz(manager.getApprovalComment());
				// Unlike the status, a different comment, including an empty one, replaces the
				// stored comment.
				if (!comment.equals(approvalComment)) {
					approvalComment = comment;
					changed = true;
				}
			}
			if (!"".equals(clientCertApplyKey)) {
				String status = nz(manager.getClientCertApprovalStatus());
				// An empty client certificate status is ignored, in the same way as status 0
				// above.
				if (!"".equals(status) && !status.equals(clientCertStatus)) {
					clientCertStatus = status;
					changed = true;
				}
				String comment = nz(manager.getClientCertApprovalComment());
				if (!comment.equals(clientCertComment)) {
					clientCertComment = comment;
					changed = true;
				}
			}
			// When nothing differs, there is no database write and no UI post.
			if (!changed) {
				return;
			}

			// アカウントの行に保存
			row.setApprovalStatus(approvalStatus);
			row.setApprovalComment(approvalComment);
			row.setClientCertApprovalStatus(clientCertStatus);
			row.setClientCertApprovalComment(clientCertComment);
			row.setId(userNumber);
			helpers.update(row);

			final int showStatus = approvalStatus;
			final String showClientCertStatus = clientCertStatus;
			final String showApprovalComment = approvalComment;
			final String showClientCertComment = clientCertComment;
			// The status text is refreshed only when the row has both a device id and an access
			// key.
			final boolean showText = !"".equals(nz(row.getsDeviceId())) && !"".equals(nz(row.getAccessKey()));

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (canceled) {
						return;
					}
					// 画面が今持つアカウント情報にも反映（詳細ボタンのコメント表示と、その後の書き戻し用）
					UserInformation user = (context instanceof MainActivity) ? ((MainActivity) context).user
							: StatusCheckTimer.this.user;
					// Skips the object when it belongs to a different account.
					if (user != null && user.getNumber() == userNumber) {
						user.setApprovalStatus(showStatus);
						user.setApprovalComment(showApprovalComment);
						user.setClientCertApprovalStatus(showClientCertStatus);
						user.setClientCertApprovalComment(showClientCertComment);
					}
					if (showText && textStatus != null) {
						textStatus.setText(CommonFunction.getApprovalStatusMessage(
								showStatus, showClientCertStatus, context));
					}
					if (btnDetail != null) {
						// The detail button is shown when either comment is non-empty and hidden
						// when both are empty.
						if (!"".equals(showApprovalComment) || !"".equals(showClientCertComment)) {
							btnDetail.setVisibility(View.VISIBLE);
						} else {
							btnDetail.setVisibility(View.GONE);
						}
					}
				}
			});
		} catch (Exception e) {
			// Catching here keeps the Timer alive, because an exception escaping a TimerTask would
			// end the timer thread and stop polling.
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * Maps null to "" so comparisons and equals calls above never see null.
	 */
	private static String nz(String value) {
		return (value == null) ? "" : value;
	}
}
