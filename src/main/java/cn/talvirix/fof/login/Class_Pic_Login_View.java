/*
 * Custom view for a picture password: the user taps points on an image whose bounds come from
 * set_layout. While a finger is down, onDraw draws a crosshair and a magnified inset of the bitmap
 * around the touch. On lift, the point is appended to cd and the handler receives the point's
 * index. At most five points are taken. storePoint snapshots cd into tmp, and checkStoredPoint
 * compares a second entry against that snapshot. savePoint writes tmp to SharedPreferences as a
 * string, and checkPoint compares cd with the saved string; points match in order within 2r of
 * each other.
 */
package cn.talvirix.fof.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_Relative;

import java.util.ArrayList;

public class Class_Pic_Login_View extends View {
	/**
	 * SETTING names the preferences file; the other three are keys inside it.
	 */
	private String			SETTING						= Class_Relative.XmlTag.SETTING.getDesc();
	private String			CHECK_MODE					= Class_Relative.XmlTag.CHECK_MODE.getDesc();
	private String			IS_USED						= Class_Relative.XmlTag.IS_USED.getDesc();
	private String			PIC_PWD						= Class_Relative.XmlTag.PIC_PWD.getDesc();
	/**
	 * r is a twentieth of the screen width. It is the marker radius, the inset of the touch area
	 * and half the match tolerance. For a 720px-wide screen, r=36, markers are 72px wide and
	 * points match within 72px.
	 */
	private int				r							= 0;
	/**
	 * Edges of the touchable area. set_layout insets them by r from the image so a full marker
	 * always fits inside it.
	 */
	private float			top_line					= 0;
	private float			bottom_line					= 0;
	private float			right_line					= 0;
	private float			left_line					= 0;
	/**
	 * Snapshot of cd taken by storePoint; it stays null until then.
	 */
	public ArrayList<Class_Pic_Point_Data>	tmp;
	/**
	 * Points of the current attempt, in touch order and in view coordinates.
	 */
	public ArrayList<Class_Pic_Point_Data>	cd							= new ArrayList<Class_Pic_Point_Data>(0);
	/**
	 * Number of handler messages sent so far (0 to 5); refresh resets it.
	 */
	private int				current						= 0;
	private Bitmap			point_bt;
	/**
	 * True while a finger is down inside the area; it switches onDraw between crosshair mode and
	 * marker mode.
	 */
	private boolean			draw_line					= false;
	private int				line_width					= 0;
	private float			point_x						= 0;
	private float			point_y						= 0;
	private Paint			paintx						= new Paint();
	private Paint			painty						= new Paint();
	/**
	 * Image rectangle as passed to set_layout, without the r inset.
	 */
	private int				imgLeft						= 0;
	private int				imgTop						= 0;
	private int				imgRight					= 0;
	private int				imgBottom					= 0;
	/**
	 * Touch position relative to the image's top-left corner; the magnifier samples around this
	 * point.
	 */
	private int				zoomOriX					= 0;
	private int				zoomOriY					= 0;
	private int				zoomShowX					= 0;
	private int				zoomShowY					= 0;
	private int				zoomShowWidth				= 0;							// 放大图的总宽度
	private int				zoomShowHalfWidth			= 100;							// 放大图宽度一半
	private int				zoomShowLineWidth			= 5;							// 放大图边框的宽度
	private Bitmap			bit							= null;
	private Paint			paintRoundRect				= new Paint();
	private Paint			zoomShowPaintX				= new Paint();
	private Paint			zoomShowPaintY				= new Paint();
	private int				zoomShowCrossLineWidth		= 0;
	private Paint			zoomShowTextBackPaint		= new Paint();
	private Paint			zoomShowTextPaint			= new Paint();
	private int				zoomShowTextX				= 0;							// 放大图文字提示的X
	private int				zoomShowTextY				= 0;							// 放大图文字所在的Y
	private int				zoomShowTextSize			= 0;							// 放大图文字大小
	/**
	 * Tracks which top corner of the image the magnifier occupies; it persists between frames so
	 * the side changes only when the finger comes near it.
	 */
	private boolean			zoomShowLeft				= true;
	
	private Context			context;
	private Paint			mBitmapPaint;
	private Handler			mHandler;

	/**
	 * All sizes derive from the screen width. For 720px: r=36, line_width=18, zoomShowWidth=240,
	 * zoomShowHalfWidth=120 (the initial 100 is overwritten), text size 45, frame and cross widths
	 * 7.
	 */
	public Class_Pic_Login_View(Activity context, Handler mHandler) {
		super(context);
		this.mHandler = mHandler;
		this.context = context;
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		DisplayMetrics dms = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dms);
		r = dms.widthPixels / 20;
		Drawable d = context.getResources().getDrawable(R.drawable.point);
		point_bt = drawableToBitmap(d, r * 2, r * 2);
		line_width = (int) (r * 0.5);
		paintx.setAntiAlias(true);
		paintx.setStrokeWidth(line_width);
		paintx.setAlpha(128);
		paintx.setStyle(Paint.Style.FILL);
		int[] mGradientColors = { Color.RED, Color.GREEN, Color.BLUE, Color.GREEN, Color.RED };
		// Vertical gradient repeating every 500px, used for the vertical crosshair line; painty
		// gets the horizontal twin for the horizontal line.
		Shader mShader = new LinearGradient(0, 0, 0, 500, mGradientColors, null, Shader.TileMode.REPEAT);
		paintx.setShader(mShader);
		painty.setAntiAlias(true);
		painty.setStrokeWidth(line_width);
		painty.setAlpha(128);
		painty.setStyle(Paint.Style.FILL);
		mShader = new LinearGradient(0, 0, 500, 0, mGradientColors, null, Shader.TileMode.REPEAT);
		painty.setShader(mShader);
		zoomShowCrossLineWidth = r / 5;
		zoomShowPaintX.setAntiAlias(true);
		zoomShowPaintX.setStrokeWidth(zoomShowCrossLineWidth);
		zoomShowPaintX.setAlpha(128);
		zoomShowPaintX.setStyle(Paint.Style.FILL);
		zoomShowPaintX.setARGB(255, 76, 198, 255);
		zoomShowPaintX.setShadowLayer(5.0f, 0, 0, Color.WHITE);
		zoomShowPaintY.setAntiAlias(true);
		zoomShowPaintY.setStrokeWidth(zoomShowCrossLineWidth);
		zoomShowPaintY.setAlpha(128);
		zoomShowPaintY.setStyle(Paint.Style.FILL);
		zoomShowPaintY.setARGB(255, 76, 198, 255);
		zoomShowPaintY.setShadowLayer(5.0f, 0, 0, Color.WHITE);
		zoomShowLineWidth = r / 5;
		paintRoundRect.setColor(Color.LTGRAY);
		paintRoundRect.setShadowLayer(5.0f, 0, 0, Color.GRAY);
		paintRoundRect.setStrokeWidth(zoomShowLineWidth);
		paintRoundRect.setStyle(Paint.Style.FILL);
		zoomShowTextBackPaint.setARGB(180, 204, 204, 204);
		zoomShowTextBackPaint.setStrokeWidth(zoomShowLineWidth);
		zoomShowTextBackPaint.setStyle(Paint.Style.FILL);
		zoomShowWidth = dms.widthPixels / 3;
		zoomShowHalfWidth = zoomShowWidth / 2;
		zoomShowTextSize = dms.widthPixels / 16;
		zoomShowTextPaint.setARGB(255, 0, 0, 0);
		zoomShowTextPaint.setShadowLayer(5.0f, 0, 0, Color.WHITE);
		Typeface font = Typeface.create("宋体", Typeface.NORMAL);
		zoomShowTextPaint.setTypeface(font);
		zoomShowTextPaint.setTextSize(zoomShowTextSize);
		zoomShowTextPaint.setAntiAlias(true);
	}

	protected void onDraw(Canvas mCanvas) {
		int count = 0;
		// Crosshair lines span the inset area widened by r on each side, which is the full image
		// rectangle.
		if (draw_line == true) {
			mCanvas.drawLine(left_line - r, point_y, right_line + r, point_y, painty);
			mCanvas.drawLine(point_x, top_line - r, point_x, bottom_line + r, paintx);
			// The magnifier appears only after set_layout has supplied a bitmap.
			if (bit != null) {
				zoomOriX = (int) point_x - imgLeft;
				zoomOriY = (int) point_y - imgTop;
				setShowPos();
				mCanvas.drawRoundRect(new RectF(zoomShowX - zoomShowHalfWidth - zoomShowLineWidth, zoomShowY - zoomShowHalfWidth - zoomShowLineWidth,
					zoomShowX + zoomShowHalfWidth + zoomShowLineWidth, zoomShowY + zoomShowHalfWidth + zoomShowLineWidth), 3, 3, paintRoundRect);
				// Text band under the magnified square, zoomShowLineWidth + 1.5r tall, holding the
				// coordinate label.
				mCanvas.drawRoundRect(
					new RectF(zoomShowX - zoomShowHalfWidth - zoomShowLineWidth, zoomShowY + zoomShowHalfWidth, zoomShowX + zoomShowHalfWidth + zoomShowLineWidth, zoomShowY
						+ zoomShowHalfWidth + zoomShowLineWidth + r + r / 2), 3, 3, zoomShowTextBackPaint);
				// Scales a 2r square around the touch up to the magnifier. With r=36 and a width
				// of 240, 72px becomes 240px, about 3.3x.
				mCanvas.drawBitmap(bit, new Rect(zoomOriX - r, zoomOriY - r, zoomOriX + r, zoomOriY + r), new Rect(zoomShowX - zoomShowHalfWidth, zoomShowY - zoomShowHalfWidth,
					zoomShowX + zoomShowHalfWidth, zoomShowY + zoomShowHalfWidth), mBitmapPaint);
				mCanvas.drawLine(zoomShowX, zoomShowY - zoomShowHalfWidth, zoomShowX, zoomShowY + zoomShowHalfWidth, zoomShowPaintX);
				mCanvas.drawLine(zoomShowX - zoomShowHalfWidth, zoomShowY, zoomShowX + zoomShowHalfWidth, zoomShowY, zoomShowPaintY);
				// Y is counted up from the image bottom. Example: imgTop=100, imgBottom=700, touch
				// at y=250 gives zoomOriY=150 and a shown Y of 450.
				mCanvas.drawText("X:" + zoomOriX + " Y:" + (imgBottom - imgTop - zoomOriY), zoomShowTextX, zoomShowTextY, zoomShowTextPaint);
			}
		}
		else {
			// Not touching, so a marker is drawn for each recorded point instead.
			count = cd.size();
			for (int i = 0; i < count; i++) {
				mCanvas.drawBitmap(point_bt, get_left_loc(cd.get(i).get_x()), get_top_loc(cd.get(i).get_y()), mBitmapPaint);
			}
		}
	}

	/**
	 * Places the magnifier in the top-left or top-right corner of the image, moving it to the
	 * opposite corner when the touch enters its box. Example in left mode with imgLeft=0, width
	 * 240, frame 7 and r=36: it moves right when x<290 and y<imgTop+276. The right-side test
	 * subtracts 2r, so the two boxes differ.
	 */
	private void setShowPos() {
		if (zoomShowLeft) {
			if (point_x < imgLeft + zoomShowWidth + zoomShowLineWidth * 2 + r && point_y < imgTop + zoomShowWidth + r) {
				zoomShowX = imgRight - zoomShowLineWidth - zoomShowHalfWidth;
				zoomShowY = imgTop + zoomShowLineWidth + zoomShowHalfWidth;
				zoomShowTextX = imgRight - zoomShowWidth;
				zoomShowLeft = false;
			}
			else {
				zoomShowX = imgLeft + zoomShowLineWidth + zoomShowHalfWidth;
				zoomShowY = imgTop + zoomShowLineWidth + zoomShowHalfWidth;
				zoomShowTextX = imgLeft + zoomShowLineWidth;
			}
		}
		else {
			if (point_x > imgRight - zoomShowWidth - zoomShowLineWidth * 2 - r * 2 && point_y < imgTop + zoomShowWidth + r) {
				zoomShowX = imgLeft + zoomShowLineWidth + zoomShowHalfWidth;
				zoomShowY = imgTop + zoomShowLineWidth + zoomShowHalfWidth;
				zoomShowTextX = imgLeft + zoomShowLineWidth;
				zoomShowLeft = true;
			}
			else {
				zoomShowX = imgRight - zoomShowLineWidth - zoomShowHalfWidth;
				zoomShowY = imgTop + zoomShowLineWidth + zoomShowHalfWidth;
				zoomShowTextX = imgRight - zoomShowWidth;
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// A touch outside the area hides the crosshair and records nothing. Returning false on
		// ACTION_DOWN also means this view receives no further events of that gesture.
		if (y > bottom_line || y < top_line || x > right_line || x < left_line) {
			draw_line = false;
			invalidate();
			return false;
		}
		// Once five points are recorded, touches are ignored until refresh().
		if (cd.size() > 4) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			draw_line = true;
			point_x = x;
			point_y = y;
			invalidate();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			draw_line = true;
			point_x = x;
			point_y = y;
			invalidate();
			break;
		}
		// A point is recorded where the finger lifts, not where it first pressed.
		case MotionEvent.ACTION_UP: {
			draw_line = false;
			Class_Pic_Point_Data c = new Class_Pic_Point_Data(x, y);
			cd.add(c);
			invalidate();
			if (current < 5) {
				// The message's what field is the new point's index, 0 to 4.
				mHandler.sendEmptyMessage(current);
				current++;
			}
			break;
		}
		default: {
			draw_line = false;
			invalidate();
		}
		}
		return true;
	}

	private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		// ARGB_8888 keeps the drawable's transparency; RGB_565 is used only for opaque drawables.
		Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Clears the current attempt and the message counter but leaves tmp, so a stored first entry
	 * survives.
	 */
	public void refresh() {
		current = 0;
		cd.clear();
		invalidate();
	}

	public void listdata() {
		int count = cd.size();
		for (int i = 0; i < count; i++) {
			Log.i("tag", i + " x" + cd.get(i).get_x() + " y" + cd.get(i).get_y());
		}
	}

	/**
	 * Converts a point's centre into the top-left corner of its 2r-wide marker.
	 */
	private float get_left_loc(float f) {
		return f - r;
	}

	private float get_top_loc(float f) {
		return f - r;
	}

	/**
	 * Arguments arrive as top, bottom, right, left. Until this is called every bound is 0, so
	 * almost every touch falls outside the area and is rejected.
	 */
	public void set_layout(float top, float bottom, float right, float left, Bitmap b) {
		this.top_line = r + top;
		this.bottom_line = bottom - r;
		this.right_line = right - r;
		this.left_line = r + left;
		imgLeft = (int) left;
		imgRight = (int) right;
		imgTop = (int) top;
		imgBottom = (int) bottom;
		bit = b;
		// The label baseline sits just below the magnified square, inside the text band.
		zoomShowTextY = imgTop + zoomShowWidth + zoomShowLineWidth * 2 + r;
	}

	/**
	 * Encodes the points as "x_y" pairs joined by "-", for example "120.5_300.0-80.0_90.25". The
	 * trailing "-" is dropped. savePoint calls this only with five points, so the builder is never
	 * empty.
	 */
	private String dataToString() {
		StringBuilder sb = new StringBuilder();
		int count = tmp.size();
		for (int i = 0; i < count; i++) {
			sb.append(tmp.get(i).get_x()).append("_").append(tmp.get(i).get_y()).append("-");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Inverse of dataToString. A null or malformed string throws inside the try, and the method
	 * then returns null. Coordinates inside the area are positive, so "-" only appears as a
	 * separator.
	 */
	private ArrayList<Class_Pic_Point_Data> stringToData(String buf) {
		ArrayList<Class_Pic_Point_Data> tmp;
		String[] items, part;
		Class_Pic_Point_Data cData;
		int count;
		try {
			tmp = new ArrayList<Class_Pic_Point_Data>();
			items = buf.split("-");
			count = items.length;
			for (int i = 0; i < count; i++) {
				part = items[i].split("_");
				cData = new Class_Pic_Point_Data(Float.parseFloat(part[0]), Float.parseFloat(part[1]));
				tmp.add(cData);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			tmp = null;
		}
		return tmp;
	}

	/**
	 * Lists match only if both are non-null, have the same size, and each pair at the same index
	 * lies within 2r. Example with r=36: (100,100) and (150,140) are hypot(50,40)=64 apart, which
	 * is within 72, so they match.
	 */
	private boolean check(ArrayList<Class_Pic_Point_Data> tmp1, ArrayList<Class_Pic_Point_Data> tmp2) {
		boolean flag = false;
		if (tmp1 == null || tmp2 == null) {
			return flag;
		}
		if (tmp1.size() != tmp2.size()) {
			return flag;
		}
		int count = tmp1.size();
		for (int i = 0; i < count; i++) {
			if (Math.hypot(tmp1.get(i).get_x() - tmp2.get(i).get_x(), tmp1.get(i).get_y() - tmp2.get(i).get_y()) > r * 2) {
				flag = false;
				return false;
			}
		}
		flag = true;
		return true;
	}

	/**
	 * Returns 0 with a toast unless exactly five points were stored. Otherwise it saves them and
	 * the IS_USED marker. If CHECK_MODE is already 0 or 1 it returns 2. If CHECK_MODE is absent
	 * (read as 2) or holds any other value, it is set to 1 and the method returns 1. commit()
	 * writes synchronously.
	 */
	public int savePoint() {
		if (tmp.size() != 5) {
			Toast.makeText(context, R.string.pic_login_view_click_enough, Toast.LENGTH_LONG).show();
			return 0;
		}
		else {
			SharedPreferences sp = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
			sp.edit().putString(PIC_PWD, dataToString()).putString(IS_USED, "FOF").commit();
			if (sp.getInt(CHECK_MODE, 2) == 1) {
				return 2;
			}
			else if (sp.getInt(CHECK_MODE, 2) == 0) {
				return 2;
			}
			else {
				sp.edit().putInt(CHECK_MODE, 1).commit();
				return 1;
			}
		}
	}

	public boolean checkPoint() {
		SharedPreferences sp = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
		// With no saved password, stringToData returns null and check returns false.
		boolean flag = check(cd, stringToData(sp.getString(PIC_PWD, null)));
		return flag;
	}

	public void storePoint() {
		// ArrayList.clone copies the list but shares the point objects. refresh clears cd without
		// changing those objects, so tmp keeps its entries.
		tmp = (ArrayList<Class_Pic_Point_Data>) cd.clone();
	}

	public boolean checkStoredPoint() {
		return check(cd, tmp);
	}

	public int getPointCount() {
		return cd.size();
	}

	/**
	 * Formats the saved points in image coordinates, with Y measured up from the bottom as in the
	 * magnifier label, for example "x:120y:450  ". It needs a saved password and a prior
	 * set_layout call.
	 */
	public String getPassWordInfo() {
		ArrayList<Class_Pic_Point_Data> tmp = stringToData(context.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getString(PIC_PWD, null));
		StringBuilder buf = new StringBuilder();
		for (Class_Pic_Point_Data cpp : tmp) {
			buf.append("x:");
			buf.append((int) cpp.get_x() - imgLeft);
			buf.append("y:");
			buf.append(imgBottom - (int) cpp.get_y());
			buf.append("  ");
		}
		return buf.toString();
	}
}
