/*
 * Holds one personal bookmark row as a plain mutable bean; the URL and title start as empty
 * strings, not null.
 */
package jp.calrarel.SecurityBrowserForCloud.DB;

/**
 * 個人ブックマーク 1 件（MyDBHelper の行）
 */
public class Favorite {
	private int Id;
	private String Url = "";
	private String Title = "";

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		this.Url = url;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}
}
