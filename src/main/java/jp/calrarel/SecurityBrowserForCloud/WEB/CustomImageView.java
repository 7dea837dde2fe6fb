/*
 * An ImageView built from layout XML through the two-argument constructor; setImage only forwards
 * the given Bitmap to setImageBitmap.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 添付ファイル(画像)を表示するImageView (layout imageview)
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 画像を表示 */
	public void setImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}
}
