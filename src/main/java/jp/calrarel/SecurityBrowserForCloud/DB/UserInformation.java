/*
 * Holds one account's login and approval data: user ID, tenant, stored password, access key,
 * device ID, integer flags, and two sets of apply-key and approval fields, one of them for the
 * client certificate. Values go in through setters and come out through getters. The password is
 * kept in the form setPassword receives and is only turned back by getEncryptionPassword, which
 * needs the Context given at construction. The object travels as a Parcelable, but the parcel
 * carries only part of the fields, so a rebuilt copy falls back to defaults for Id, CheackChange,
 * CheackDefault, ApplyKey, ApprovalComment and sDeviceId, and has no Context.
 */
package jp.calrarel.SecurityBrowserForCloud.DB;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class UserInformation implements Parcelable {
	private int Id;
	private int Passcheack = 0;
	// クライアント証明書チェックフラグ
	private int clientCheack = 0;
	private int Cheack = 0;
	private int Number = 0;
	private int AutoLogin = 0;
	private boolean CheackChange;
	private int CheackDefault;
	private int ApprovalStatus = 0;
	/**
	 * Neither constructor sets this, so it stays null until setApprovalComment is called. Every
	 * other String field starts as an empty string.
	 */
	private String ApprovalComment;
	private String ApplyKey;
	private String clientCertApplyKey;
	private String clientCertUniqueID;
	private String clientCertApprovalStatus;
	private String clientCertApprovalComment;
	private String UserID = "";
	private String Tenant = "";
	private String Password = "";
	private String AccessKey = "";
	private String sDeviceId = "";
	/**
	 * Used only to build PassEncryption in getEncryptionPassword. It is null in any instance made
	 * from a Parcel.
	 */
	private Context context;

	public UserInformation(Context context) {

		this.context = context;
		CheackChange = false;
		CheackDefault = 0;
		ApplyKey = "";
		clientCertApplyKey = "";
		clientCertUniqueID = "";
		clientCertApprovalStatus = "";
		clientCertApprovalComment = "";
	}

	// get
	public String getAddress() {
		// Returns UserID, the same field setAddress writes.
		return UserID;
	}
	public String getAccessKey() {
		return AccessKey;
	}
	public String getTenant() {
		return Tenant;
	}
	public String getPassword() {
		return Password;
	}
	public String getsDeviceId() {
		return sDeviceId;
	}
	public int getPasscheack() {
		return Passcheack;
	}
	public int getClientCheack() {
		return clientCheack;
	}
	public int getCheack() {
		return Cheack;
	}
	public boolean getCheckChange() {
		return CheackChange;
	}
	public int getCheackDefault() {
		return CheackDefault;
	}
	public int getNumber() {
		return Number;
	}
	public int getAutoLogin() {
		return AutoLogin;
	}
	public int getId() {
		return Id;
	}
	public int getApprovalStatus() {
		return ApprovalStatus;
	}
	public String getApplyKey() {
		return ApplyKey;
	}
	public String getApprovalComment() {
		return ApprovalComment;
	}
	public String getClientCertApplyKey() {
		return clientCertApplyKey;
	}
	public String getClientCertUniqueID() {
		return clientCertUniqueID;
	}
	public String getClientCertApprovalStatus() {
		return clientCertApprovalStatus;
	}
	public String getClientCertApprovalComment() {
		return clientCertApprovalComment;
	}

	public String getEncryptionPassword() {

		// An empty stored password is returned as is, without creating PassEncryption. Any other
		// value goes to PassDecrypt with the Context given at construction, and the decrypted text
		// is returned.
		String mPassword = Password;
		if (!"".equals(mPassword)) {
			PassEncryption mEncryption = new PassEncryption(context);
			mPassword = mEncryption.PassDecrypt(mPassword);
			mPassword.trim();
		}
		return mPassword;

	}

	// set
	public void setAddress(String mAddress) {
		this.UserID = mAddress;
	}
	public void setAccessKey(String mAccessKey) {
		this.AccessKey = mAccessKey;
	}
	public void setTenant(String mTenant) {
		this.Tenant = mTenant;
	}

	public void setPassword(String mPassword) {
		this.Password = mPassword;
	}

	public void setsDeviceId(String sDeviceId) {
		this.sDeviceId = sDeviceId;
	}

	public void setPasscheack(int mPasscheack) {
		this.Passcheack = mPasscheack;
	}

	public void setClientCheack(int mClientCheack) {
		this.clientCheack = mClientCheack;
	}

	public void setCheack(int mCheack) {
		this.Cheack = mCheack;
	}
	public void setCheackChange(boolean mCheackChange) {
		this.CheackChange = mCheackChange;
	}
	public void setCheackDefault(int mCheackDefault) {
		this.CheackDefault = mCheackDefault;
	}
	public void setNumber(int Number) {
		this.Number = Number;
	}

	public void setAutoLogin(int AutoLogin) {
		this.AutoLogin = AutoLogin;
	}

	public void setId(int mId) {
		this.Id = mId;
	}

	public void setApprovalStatus(int mApprovalStatus) {
		this.ApprovalStatus = mApprovalStatus;
	}

	public void setApplyKey(String mKey) {
		this.ApplyKey = mKey;
	}
	public void setApprovalComment(String mApprovalComment) {
		this.ApprovalComment = mApprovalComment;
	}
	public void setClientCertApplyKey(String mKey) {
		this.clientCertApplyKey = mKey;
	}
	public void setClientCertUniqueID(String mClientCertUniqueID) {
		this.clientCertUniqueID = mClientCertUniqueID;
	}
	public void setClientCertApprovalStatus(String mClientCertApprovalStatus) {
		this.clientCertApprovalStatus = mClientCertApprovalStatus;
	}
	public void setClientCertApprovalComment(String mClientCertApprovalComment) {
		this.clientCertApprovalComment = mClientCertApprovalComment;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes eight strings, then six ints. The Parcel constructor must read them back in
		// exactly this order and with the same types, or every later field is read from the wrong
		// slot.
		dest.writeString(UserID);
		dest.writeString(Tenant);
		dest.writeString(Password);
		dest.writeString(AccessKey);
		dest.writeString(clientCertApplyKey);
		dest.writeString(clientCertUniqueID);
		dest.writeString(clientCertApprovalStatus);
		dest.writeString(clientCertApprovalComment);
		dest.writeInt(Passcheack);
		dest.writeInt(Cheack);
		dest.writeInt(Number);
		dest.writeInt(AutoLogin);
		dest.writeInt(ApprovalStatus);
		dest.writeInt(clientCheack);
	}

	public static final Parcelable.Creator<UserInformation> CREATOR =
			new Parcelable.Creator<UserInformation>(){

			@Override
			public UserInformation createFromParcel(Parcel source) {
				// Delegates to the private Parcel constructor below.
				return new UserInformation(source);
			}

			@Override
			public UserInformation[] newArray(int size) {
				return new UserInformation[size];
			}
	};

	/**
	 * Reads what writeToParcel writes, in the same order. Fields not in the parcel keep the values
	 * the Context constructor gives, and there is no Context.
	 */
	private UserInformation(Parcel source){
		// The cast selects the Context constructor rather than this Parcel one. That sets the
		// defaults for ApplyKey and the client-certificate strings before the parcel values
		// overwrite the ones it carries.
		this((Context) null);
		UserID = source.readString();
		Tenant = source.readString();
		Password = source.readString();
		AccessKey = source.readString();
		clientCertApplyKey = source.readString();
		clientCertUniqueID = source.readString();
		clientCertApprovalStatus = source.readString();
		clientCertApprovalComment = source.readString();
		Passcheack = source.readInt();
		Cheack = source.readInt();
		Number = source.readInt();
		AutoLogin = source.readInt();
		ApprovalStatus = source.readInt();
		clientCheack = source.readInt();
	}
}
