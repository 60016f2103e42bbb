/*
 * Static helpers for the music-streaming screens: formatting and parsing time strings, building a
 * shuffle order, loading images from URLs, matching DLNA protocolInfo strings, and running the
 * sequence that starts playback through a ControlPoint. Resource selection runs in a chain:
 * checkContentProtocol orders the resources of an entry in Defines.dmsContentList, getRenewableUrl
 * tests them in that order with checkProtocolInfo, and the chosen index is stored through
 * Defines.setResNum before checkProtoAndPlay or setContentDMS uses it. Static state holds the
 * shared adapters, one error dialog with its callback, and one progress dialog with its timeout
 * Timer. The dialogs are shown through the class-wide Handler and are suppressed while
 * setIsFinishing(true) is in effect.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;
import com.zennolor.avc.diga.musicstreaming.controlpoint.ControlPoint;
import com.zennolor.avc.diga.musicstreaming.controlpoint.Device;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DeviceList;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DmcProtocolInfoRes;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DmsContentDetail;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;
import com.zennolor.smart.gemini.NfcWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Funcs {

	// Debug
	private static final String TAG = Funcs.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Static holders so that other screens can reach the current adapters; they keep whatever was
	 * last set until they are replaced.
	 */
	private static BrowseSongAdapter mBrowseSongAdapter;
	private static ArrayAdapter<BrowseData> mNetSongAdapter;

	/**
	 * While true, showErrorDialog and showProgressDialog return without doing anything.
	 */
	private static boolean mIsFinishing = false;
	/**
	 * A no-argument Handler binds to the Looper of the thread that first initialises this class,
	 * and every dialog show and timeout is posted to that thread.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Only one error dialog is tracked; showing a new one first fires the old callback and
	 * dismisses the old dialog.
	 */
	private static CustomDialog mDialog = null;
	private static CustomDialog.DialogButtonListener mErrDialogCallback;
	static CustomProgressDialog mCustomProgressDialog = null;
	/**
	 * A non-null value means a progress dialog timeout is pending, and showProgressDialog refuses
	 * to start a second one.
	 */
	static Timer mTimer = null;
	private static ProgressTimerTask mTimerTask = null;
	/**
	 * Kept so that the timeout task can raise an error dialog after the caller has returned.
	 */
	static Context mProgressErrorContext = null;
	static String mProgressErrorMessage = null;

	/**
	 * The first constant is matched as a substring; a resource whose protocolInfo contains neither
	 * constant is treated the same as one with CI=0.
	 */
	private static final String DLNA_ORG_STR0 = "DLNA.ORG_CI=0";
	private static final String DLNA_ORG_STR = "DLNA.ORG_CI";

	public static void setText(TextView textview, String text,
			Layout.Alignment align) {
		// One AlignmentSpan covers the whole text, so every paragraph of it takes the same
		// alignment.
		SpannableStringBuilder spannable = new SpannableStringBuilder();
		spannable.append(text);
		spannable.setSpan(new AlignmentSpan.Standard(align), 0,
				spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textview.setText(spannable);
	}

	/**
	 * Minutes are padded with a space and may exceed 59: 125000 ms gives 125 s and the result "
	 * 2:05", and 3725000 ms gives "62:05".
	 */
	public static String makeTimeString(Context context, long msecs) {
		Formatter fmt = new Formatter();
		long sec = msecs / 1000;
		return fmt
				.format("%1$2d:%2$02d", sec / 60, sec % 60).toString();
	}

	/**
	 * Hours are space-padded to two characters, and minutes and seconds are zero-padded: 3725000
	 * ms gives 3725 s, which formats as " 1:02:05".
	 */
	public static String makeTimeString2(Context context, long msecs) {
		Formatter fmt = new Formatter();
		long sec = msecs / 1000;
		return fmt
				.format("%1$2d:%2$02d:%3$02d", sec / 3600, sec % 3600 / 60,
						sec % 3600 % 60).toString();
	}

	/**
	 * Every field is zero-padded, as in "01:02:05" for 3725000 ms; checkProtoAndPlay passes this
	 * form as the seek target.
	 */
	public static String makeTimeString3(Context context, long msecs) {
		Formatter fmt = new Formatter();
		long sec = msecs / 1000;
		return fmt
				.format("%1$02d:%2$02d:%3$02d", sec / 3600, sec % 3600 / 60,
						sec % 3600 % 60).toString();
	}

	public static String makeTimeStringCheck(Context context, long msecs) {

		Formatter fmt = new Formatter();
		long sec = msecs / 1000;
		String text;
		// 3599 s is the last value below one hour, so from 3600 s on the hour field appears:
		// 3600000 ms gives " 1:00:00" and 3599000 ms gives "59:59".
		if (sec > 3599) {// １時間以上
			// hh:mm:ss
			text = fmt.format(
					"%1$2d:%2$02d:%3$02d", sec / 3600, sec % 3600 / 60,
							sec % 3600 % 60).toString();
		} else {
			// mm:ss
			text = fmt.format("%1$2d:%2$02d", sec / 60, sec % 60)
					.toString();
		}
		return text;
	}

	// cursorから duration を返す
	public static long getDURATION(Cursor cursor) {
		// Any failure, such as a missing column, a null value or text that is not a number, is
		// logged and 0 is returned.
		long duration = 0;
		try {
			String temp = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.DURATION));
			duration = Long.parseLong(temp);
		} catch (Exception e){
			e.printStackTrace();
		}
		return duration;
	}

	// cursorから duration を返す
	public static long getDurationWithCursor(Cursor cursor) {
		// Same result as getDURATION: 0 whenever the column cannot be read or parsed.
		long duration = 0;
		try {
			String temp = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.DURATION));
			duration = Long.parseLong(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return duration;
	}

	// br_timeStringから再生時間に変換
	public static String makeDurationWithBrowse(Context context, String dura) {
		String text = "0:00";
		String[] st1 = null;
		long sec;
		// The fractional seconds are cut off first, so "0:03:25.000" becomes "0:03:25", which
		// makeTimeLong turns into 205 and the result is " 3:25".
		st1 = dura.split("\\.");
		sec = Funcs.makeTimeLong(context, st1[0]);
		if (sec > 3599) {// １時間以上
			text = Funcs.makeTimeString2(context, sec * 1000);
		} else {
			text = Funcs.makeTimeString(context, sec * 1000);
		}
		return text;
	}

	// time string to unlong time (duration)
	public static long makeTimeLong(Context context, String timeStr) {
		long ret = 0;

		if (timeStr != null) {
			// Only the h:mm:ss form with exactly three fields is parsed; any other shape gives 0,
			// and a field that is not a number throws NumberFormatException.
			String[] time = timeStr.split(":");
			if (time.length == 3) {
				String[] timec = time[2].split("\\.");
				int timeh = Integer.parseInt(time[0]) * 3600;
				int timem = Integer.parseInt(time[1]) * 60;
				int timee = Integer.parseInt(timec[0]);
				// Fractions of a second are dropped: "1:02:05.500" gives 3600 + 120 + 5 = 3725
				// seconds.
				ret = timeh + timem + timee;
			}
		}
		return ret;
	}

	// ランダム番号作り
	public static int[] reqMakeRandamPos(int systemMode, int totCount, int first) {
		// Stays null, and null is returned, when the count is not positive, the system mode is not
		// one of the three listed, or first is negative.
		int[] playOder = null;
		if (totCount > 0) {
			if (systemMode == Defines.SYSTEM_TYPE_NONE
					|| systemMode == Defines.SYSTEM_TYPE_DMP
					|| systemMode == Defines.SYSTEM_TYPE_DMC) {

				if (first >= 0) {
					// ランダム番号作り
					playOder = new int[totCount];
					playOder[0] = first;
					// The indices other than first are filled in ascending order: totCount 4 and
					// first 2 give [2, 0, 1, 3].
					for (int ii = 1; ii < totCount; ii++) {
						if (ii <= first) {
							playOder[ii] = ii - 1;
						} else {
							playOder[ii] = ii;
						}
					}
					// Swap partners are drawn from 1..totCount-1, so index 0 always keeps the
					// chosen first track; with totCount 1 this loop does not run.
					for (int ii = 1; ii < totCount; ii++) {
						Random rnd = new Random();
						int ran = rnd.nextInt(totCount - 1) + 1;
						int tmp = playOder[ii];
						playOder[ii] = playOder[ran];
						playOder[ran] = tmp;
					}
					for (int ii = 0; ii < totCount; ii++) {
						MyLog.d(DEBUG, TAG,
								"ランダム確認 Randam: " + ii + "pos: " + playOder[ii]);
					}
				} else {
					MyLog.e(DEBUG, TAG, "<<reqMakeRandamPos>> first:" + first);
				}
			} else {
				MyLog.e(DEBUG, TAG, "reqMakeRandamPos/ mSystemMode: " + systemMode);
			}
		} else {
			MyLog.e(DEBUG, TAG, "reqMakeRandamPos num err:" + totCount);
		}
		return playOder;
	}

	// 拡張子取り出し (拡張子が無い場合はファイル名をそのまま返す)
	public static String getSuffix(String fileName) {
		// "song.mp3" gives "mp3", "README" has no dot and is returned unchanged, "a." gives an
		// empty string, and null gives null.
		String suffix = fileName;
		if (fileName == null) {
			return suffix;
		}
		int point = fileName.lastIndexOf(".");
		if (point != -1)
			suffix = fileName.substring(point + 1);

		return suffix;
	}

	public static Drawable makeDrawableWithUrl(DeviceData dev) {
		Drawable ret = null;
		String uri = dev.getUrl();
		if (uri == null) {
			return ret;
		}
		try {
			// Blocking network read; on any exception the error is printed and null is returned.
			URL url = new URL(uri);
			InputStream is = url.openStream();
			ret = Drawable.createFromStream(is, "webimg");
			is.close();
		} catch (Exception e) {
			System.out.println("<<makeDrawableWithUrl>>:" + e);
		}
		return ret;
	}

	public static Bitmap getBitmapFromURL(Resources res, String src) {
		Bitmap myBitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// A MalformedURLException is an IOException too, so a bad URL also yields the bundled
			// device icon; a stream that cannot be decoded returns null without an exception.
			myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();

		} catch (IOException e) {
			e.printStackTrace();
			myBitmap = BitmapFactory.decodeResource(res, R.drawable.r_device_etc);
		}
		return myBitmap;
	}

	/**
	 * コンテンツのプロトコル情報が sink のプロトコル情報のいずれかと一致するかチェックする。
	 *
	 * @param serverProto コンテンツのプロトコル情報
	 * @param sinkProto sink のプロトコル情報 (カンマ区切り)
	 * @return 一致: true、不一致: false
	 */
	public static boolean checkProtocolInfo(String serverProto,
			String sinkProto) {

		// An empty or null list on either side means no match.
		if (sinkProto == null || TextUtils.isEmpty(sinkProto)) {
			return false;
		}

		if (serverProto == null || TextUtils.isEmpty(serverProto)) {
			return false;
		}

		MyLog.d(DEBUG, TAG, "content protocolInfo:" + serverProto);

		// (content) server protolInto
		// <protocol>:<network>:<contentFormat>:<Addinfo>
		String[] serverProtoSplit1 = serverProto.split(":");
		// The sink string lists several four-field entries separated by commas, and each is tried
		// in turn until one matches all four fields; serverProto must have at least four
		// colon-separated fields because indexes 0 to 3 are read.
		String[] sinkProtocolSplit = sinkProto.split(",");

		for (String sinkProtocolStrProt : sinkProtocolSplit) {

			// (sink) client protocolinfo
			// <protocol>:<network>:<contentFormat>:<Addinfo>
			String[] sinkProtocolSplit2 = sinkProtocolStrProt.split(":");

			if (sinkProtocolSplit2.length != 4) {
				MyLog.d(DEBUG, TAG, "Step - 1");
				continue;
			}
			// <protocol>
			if (sinkProtocolSplit2[0].equals(serverProtoSplit1[0])) {
				// 一致
			} else {
				MyLog.d(DEBUG, TAG, "Step - 2");
				continue;
			}

			// <network>
			if (sinkProtocolSplit2[1].equals(serverProtoSplit1[1])) {
				// 一致
			} else {
				MyLog.d(DEBUG, TAG, "Step - 3");
				continue;
			}

			// <contentFormat> (the sink's "*" takes any format)
			if (sinkProtocolSplit2[2].equals(serverProtoSplit1[2])
					|| sinkProtocolSplit2[2].equals("*")) {
				MyLog.d(DEBUG, TAG, "dev : " + sinkProtocolSplit2[2] + " == "
						+ serverProtoSplit1[2] + " 一致した");
			} else {

				// The sink side is also split on ';' so that parameters become extra tokens:
				// "audio/L16;rate=44100" gives [audio, L16, rate=44100], while the content splits
				// only on '/' into [audio, L16;rate=44100;channels=2].
				String[] devContentFormat = sinkProtocolSplit2[2].split("[/;]");
				String[] conContentFormat = serverProtoSplit1[2].split("/");

				if (devContentFormat[0].equals(conContentFormat[0])
						|| devContentFormat[0].equals("*")) {
					// 主タイプ部分が一致 (または * )
				} else {
					// 主タイプ部分が一致しない
					continue;
				}
				// 主タイプ部分が一致している。
				if (devContentFormat[1].equals("*")) {
					// 副タイプ部分が不明 問題無し
				} else {
					// 副タイプが一致するか否か。
					boolean isBreak = false;
					int devContentFormatLength = devContentFormat.length;
					// The first token must begin the content subtype, and each later token only
					// has to occur somewhere in it, so the example above matches; the sink format
					// needs a '/' for index 1 to exist.
					for (int ii = 1; ii < devContentFormatLength; ii++) {
						if (ii == 1) {
							if (conContentFormat[1].indexOf(devContentFormat[ii]) == 0) {
								// 一致。
							} else {
								isBreak = true;
								break;
							}
						} else {
							if (conContentFormat[1].indexOf(devContentFormat[ii]) >= 0) {
								// 一致。
							} else {
								isBreak = true;
								break;
							}
						}
					}
					if (isBreak) {
						continue;
					}
				}
			}

			if (sinkProtocolSplit2[3].equals(serverProtoSplit1[3])) {
				// 一致
			} else {
				// 他が一致しても Add info が *は問題なし。
				if (sinkProtocolSplit2[3].equals("*")) {
					// 何もしない
				} else {

					// When the sink entry carries specific options, only its first DLNA.ORG_PN=
					// option counts, and the content must carry the same PN entry; a sink entry
					// without any PN option never matches at this step.
					String[] opt = sinkProtocolSplit2[3].split(";");
					String[] content_opt = serverProtoSplit1[3].split(";");

					// オプションチェックが一致しなかった場合、不一致、次のプロトコルへ
					boolean notOpt = true;
					for (String tmpOpt : opt) {
						if (tmpOpt.startsWith("DLNA.ORG_PN=")) {
							for (String tmpCOpt : content_opt) {
								if (tmpCOpt.startsWith("DLNA.ORG_PN=")) {
									if (tmpOpt.equals(tmpCOpt)) {
										notOpt = false;
										break;
									}
								}
							}
							break;
						}
					}
					if (notOpt) {
						MyLog.d(DEBUG, TAG, "オプション:一致しなかった");
						continue;
					}
				}
			}
			MyLog.d(DEBUG, TAG, "splitPro[3]:" + sinkProtocolSplit2[3] + " pro[3]:"
					+ serverProtoSplit1[3]);

			// The first sink entry that passes all four checks ends the search; the order of the
			// sink list does not change the result, only how soon it is found.
			return true;
		}

		return false;
	}

	/**
	 * コンテンツの再生リストの中から、コンテンツ情報のプロトコルと Renderer のプロトコルが一致するリソースの順番
	 * @param ctrlPoint
	 * @param pos 再生ポジション
	 * @param rendererUuid レンダラーUUID
	 * @return 再生可能: リソース配列の位置、再生不可能: エラーコード
	 */
	public static int getRenewableUrl(ControlPoint ctrlPoint, int pos,
			String rendererUuid) {

		// エラー:0以下
		int ret = -1;
		// Returns -1 when pos is out of range or the list is missing, and also when the renderer's
		// protocolInfo is unavailable or no resource matches it.
		if (pos < 0 || (Defines.dmsContentList == null)
				|| (pos >= Defines.dmsContentList.size())) {
			return ret;
		}

		String rendererProtocolInfo = null;

		BrowseResData[] datas = Defines.dmsContentList
				.get(pos).getResData().toArray(new BrowseResData[0]);

		int resSize = datas.length;

		// Resources are tried in this preference order rather than in list order, so the returned
		// value is an index into the original resource list.
		int[] priority = checkContentProtocol(datas);

		if (rendererUuid == null) {
			// With no renderer UUID, the sink protocolInfo is requested through the control
			// point's GetProtocolInfo action rather than looked up by device.
			DmcProtocolInfoRes proto = ctrlPoint.actionGetProtocolInfo();
			if (proto != null) {
				rendererProtocolInfo = proto.getSink();
			}
		} 
		// コントロール先のプロトコル情報リストを取得
		else {
			rendererProtocolInfo = ctrlPoint
					.getMediaRendererProtocolInfo(rendererUuid);
		}

		if (rendererProtocolInfo == null
				|| TextUtils.isEmpty(rendererProtocolInfo)) {
			MyLog.d(DEBUG, TAG, "<<getRenewableUrl>> get renderer proto err");
			return ret;
		}

		int resCount = 0;
		for (; resCount < resSize; resCount++) {
			// 一致するプロトコル発見
			// <protocol>:<network>:<contentFormat>:<Addinfo>
			if (checkProtocolInfo(
					datas[priority[resCount]].getProtocolInfo(),
					rendererProtocolInfo)) {
				break;
			}
		}
		if (resSize <= 0 || resCount >= resSize) {
			MyLog.d(DEBUG, TAG, "<<getRenewableUrl>> DMC mode, checkProto no match");
			return ret;
		}

		ret = priority[resCount];

		// Besides returning it, the index is stored as the shared current resource number.
		Defines.setResNum(ret);

		return ret;
	}

	/**
	 * 自身の再生リストの中から、コンテンツ情報のプロトコルと CodecPriority のプロトコルが一致するリソースの順番
	 * @param pos 再生ポジション
	 * @return 再生可能: リソース配列の位置、再生不可能: エラーコード
	 */
	// 自分で再生する場合プロトを決める
	public static int getRenewableUrlForSelf(int pos) {

		// エラー:0以下
		int ret = -1;

		// Only the lower bound is checked; pos must also be below the list size and the list must
		// exist.
		if (pos < 0) {
			return ret;
		}

		BrowseResData[] datas = Defines.dmsContentList
				.get(pos).getResData().toArray(new BrowseResData[0]);

		// コントロールプロトコルの優先順位を決める。
		String[] codecArray;
		// The codec priority list is chosen by platform level: one list above API 11, another at
		// or below it.
		if (Build.VERSION.SDK_INT > 11) {
			codecArray = Defines.SelfCodecPriority12;
		} else {
			codecArray = Defines.SelfCodecPriority11;
		}

		int resNum = datas.length;
		int codeNum = codecArray.length;

		// First pass: in list order, the first resource with CI=0 or no CI field that contains any
		// listed codec wins, whatever that codec's rank.
		for (int ii = 0; ii < datas.length; ii++) {

			if (datas[ii].getProtocolInfo().indexOf(DLNA_ORG_STR0) != -1
					|| datas[ii].getProtocolInfo().indexOf(DLNA_ORG_STR) == -1) {

				MyLog.d(DEBUG, TAG, "$ <<getRenewableUrlForSelf>> DLNA_ORG/num:"
						+ ii + " /proto:" + datas[ii].getProtocolInfo());
				for (int jj = 0; jj < codeNum; jj++) {
					if (datas[ii].getProtocolInfo().indexOf(codecArray[jj]) != -1) {
						MyLog.e(DEBUG, 
								TAG,
								"$ <<getRenewableUrlForSelf>> codec ok ! resNum:"
										+ ii);
						return ii;
					}
				}
			}
		}

		// 優先順位が同じ場合 ii番目 は、低いところから。
		for (int jj = 0; jj < codeNum; jj++) {
			for (int ii = 0; ii < resNum; ii++) {
				if (datas[ii].getProtocolInfo().indexOf(codecArray[jj]) != -1) {
					MyLog.e(DEBUG, TAG, "! <<getRenewableUrlForSelf>> resNum:" + ii);
					return ii;
				}
			}
		}

		MyLog.e(DEBUG, TAG, "<<getRenewableUrlForSelf>> NoMatch: -1");

		return ret;
	}

	/**
	 * 再生リストから指定の再生ポジションのコンテンツを再生可能かどうかチェックして、再生する。
	 * @param contenxt
	 * @param ctrlPoint
	 * @param rendererUuid
	 * @param duration 再生開始位置 (ミリ秒)。0以下ならシークしない
	 * @return 再生成功: 1、再生失敗: 数値 0以下
	 */
	public static int checkProtoAndPlay(Context contenxt, ControlPoint ctrlPoint,
			String rendererUuid, int duration) {
		MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>>");

		int ret = -1;

		// 再生するコンテンツの中からレンダラーと一致するコンテントの detail を取得する
		int contentPos = Defines.getNewPlayingPos();
		if ((Defines.dmsContentList == null)) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> check info. return NO_INFO");
			return Defines.PLAY_NO_INFO;
		}

		// 再生ポジションチェック
		if ((contentPos < 0) || (Defines.dmsContentList.isEmpty())
				|| (contentPos >= Defines.dmsContentList.size())) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> check info. return NO_INFO");
			return Defines.PLAY_NO_INFO;
		}
		// アイテムでない
		if (!Defines.dmsContentList.get(contentPos)
				.getItemFlag()) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> return NOT_ITEM");
			return Defines.PLAY_NOT_ITEM;
		}

		String urlContent = null;

		// When the control point serves content itself, the entry is registered with it first, and
		// its resource list is replaced by the one filled by addContentDMS when registration
		// returns an index of zero or more.
		if (ctrlPoint.isInitDMS()) {
			// 情報を詰める
			Defines.setNewPlayingId(Defines.dmsContentList
					.get(contentPos).getId());
			String title = Defines.dmsContentList
					.get(contentPos).getName();
			String artist = Defines.dmsContentList
					.get(contentPos).getArtist();
			String album = Defines.dmsContentList
					.get(contentPos).getAlbum();

			String path = Defines.dmsContentList
					.get(contentPos).getPath();

			long drt = 0;
			if (Defines.dmsContentList.get(contentPos)
					.getResData() != null) {
				String dura = Defines.dmsContentList
						.get(contentPos).getResData().get(0)
						.getDuration();
				// 再生時間を秒に変換
				drt = Funcs.makeTimeLong(contenxt, dura);
				// 失敗の場合。
				if (drt == 0) {
					try {
						// miri sec
						drt = Long.parseLong(dura);
						// sec
						drt /= 1000;
					} catch (Exception e) {
						drt = 0;
					}
				}
			}

			// コンテンツのリソースリスト作成(STD用)
			ArrayList<BrowseResData> res = new ArrayList<BrowseResData>();
			// コンテンツ情報を格納 (STD用)
			DmsContentDetail dmsCD = new DmsContentDetail();
			dmsCD.setTitle(title);
			dmsCD.setArtist(artist);
			dmsCD.setAlbum(album);
			dmsCD.setDuratin(drt);

			// 一つ一つ情報を登録してIDを取得。
			int contentIx = ctrlPoint.addContentDMS(path, null, null, dmsCD, res);
			if (contentIx >= 0) {// (STD用)
				// コンテントのid付き
				Defines.dmsContentList
						.get(contentPos).setResData(res);
			}
		}

		// renderer と contnet のプロトコル情報が一致するか否か
		int resNum = getRenewableUrl(ctrlPoint, contentPos, rendererUuid);
		if (resNum < 0) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> getRenewbleUrl return PLAY_CODEC_ERR");
			return Defines.PLAY_CODEC_ERR;
		}

		// リストからコンテンツの URI を取得
		urlContent = Defines.dmsContentList
				.get(contentPos).getResData().get(resNum).getUrl();
		if (urlContent == null) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> uri is null.return NOT_ITEM");
			return Defines.PLAY_NOT_ITEM;// アイテムじゃなかったら、コンテント抜き出し、無いので終わり
		}

		// 再生番号のセット
		Defines.setResNum(resNum);

		// stop play rendering
		ctrlPoint.actionStop();

		// 500ミリ停止
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		// リストを再度チェック
		if ((Defines.dmsContentList == null)
				|| (Defines.dmsContentList.isEmpty())) {
			return Defines.PLAY_NO_INFO;
		}

		// DMS ContentID and resource set(SetAVTransportURI)
		if (ctrlPoint.isInitDMS()) {
			// A self-served item is handed to the control point by URL; otherwise
			// SetAVTransportURI is sent with the item id and URL.
			ret = ctrlPoint.setContentURI(urlContent);
			if (ret < 0) {
				MyLog.e(DEBUG, TAG, "<<setAVT>> ret:" + ret);
				return Defines.PLAY_AVT_ERR;
			}
		} else {
			// setAVtransport Uri
			ret = ctrlPoint.actionSetAVTransportURI(Defines.dmsContentList.get(Defines.getNewPlayingPos()).getId(),
					urlContent);
			if (ret < 0) {
				MyLog.e(DEBUG, TAG, "<<setAVT>> res:" + ret);
				return Defines.PLAY_AVT_ERR;
			}
		}

		// 再生 URI をセット
		Defines.setCurrentTrackURI(urlContent);
		// 500ミリ停止
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		// リストを再度チェック
		if ((Defines.dmsContentList == null)
				|| (Defines.dmsContentList.isEmpty())) {
			return Defines.PLAY_NO_INFO;
		}

		// 再生
		ret = ctrlPoint.actionPlay();
		if (ret < 0) {
			MyLog.e(DEBUG, TAG, "<<actionPlay>> res:" + ret);
			return Defines.PLAY_ERR;
		}

		// A positive start offset in milliseconds is sent as an hh:mm:ss seek right after Play, as
		// in 65000 giving "00:01:05".
		if (duration > 0) {
			String pass = Funcs.makeTimeString3(contenxt,duration);
			ctrlPoint.actionSeek(pass);
		}

		// イベント購読
		if (!Defines.getSubscribeState()) {
			ctrlPoint.subscribeRenderingControl();
			ctrlPoint.subscribeAVTransport();

			Defines.setSubscribeState(true);
		}

		MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> return PLAY_SUCC");
		return Defines.PLAY_SUCC;
	}

	/**
	 * 再生対象コンテンツにマッチするプロトコルのリソースを決める
	 * @param contenxt
	 * @param ctrlPoint
	 * @param rendererUuid
	 * @return 成功: 1、失敗: 数値 0以下
	 */
	public static int setContentDMS(Context contenxt, ControlPoint ctrlPoint,
			String rendererUuid) {
		MyLog.d(DEBUG, TAG, "<<setContentDMS>>");

		// 再生するコンテンツの中からレンダラーと一致するコンテントの detail を取得する
		int contentPos = Defines.getNewPlayingPos();
		if ((Defines.dmsContentList == null)) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> check info. return NO_INFO");
			return Defines.PLAY_NO_INFO;
		}

		// 再生ポジションチェック
		if ((contentPos < 0) || (Defines.dmsContentList.isEmpty())
				|| (contentPos >= Defines.dmsContentList.size())) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> check info. return NO_INFO");
			return Defines.PLAY_NO_INFO;
		}
		// アイテムでない
		if (!Defines.dmsContentList.get(contentPos)
				.getItemFlag()) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> return NOT_ITEM");
			return Defines.PLAY_NOT_ITEM;
		}

		String urlContent = null;

		if (ctrlPoint.isInitDMS()) {
			// 情報を詰める
			Defines.setNewPlayingId(Defines.dmsContentList
					.get(contentPos).getId());
			String title = Defines.dmsContentList
					.get(contentPos).getName();
			String artist = Defines.dmsContentList
					.get(contentPos).getArtist();
			String album = Defines.dmsContentList
					.get(contentPos).getAlbum();

			String path = Defines.dmsContentList
					.get(contentPos).getPath();

			long duration = 0;
			if (Defines.dmsContentList.get(contentPos)
					.getResData() != null) {
				String dura = Defines.dmsContentList
						.get(contentPos).getResData().get(0)
						.getDuration();
				// 再生時間を秒に変換
				duration = Funcs.makeTimeLong(contenxt,dura);
				// 失敗の場合。
				if (duration == 0) {
					try {
						// miri sec
						duration = Long.parseLong(dura);
						// sec
						duration /= 1000;
					} catch (Exception e) {
						duration = 0;
					}
				}
			}

			// コンテンツのリソースリスト作成(STD用)
			ArrayList<BrowseResData> res = new ArrayList<BrowseResData>();
			// コンテンツ情報を格納 (STD用)
			DmsContentDetail dmsCD = new DmsContentDetail();
			dmsCD.setTitle(title);
			dmsCD.setArtist(artist);
			dmsCD.setAlbum(album);
			dmsCD.setDuratin(duration);

			// 一つ一つ情報を登録してIDを取得。
			int contentIx = ctrlPoint.addContentDMS(path, null, null, dmsCD, res);
			if (contentIx >= 0) {// (STD用)
				// コンテントのid付き
				Defines.dmsContentList
						.get(contentPos).setResData(res);
			}
		}

		// renderer と contnet のプロトコル情報が一致するか否か
		int resNum = getRenewableUrl(ctrlPoint, contentPos, rendererUuid);
		if (resNum < 0) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> getRenewbleUrl return PLAY_CODEC_ERR");
			return Defines.PLAY_CODEC_ERR;
		}

		// リストからコンテンツの URI を取得
		urlContent = Defines.dmsContentList
				.get(contentPos).getResData().get(resNum).getUrl();
		if (urlContent == null) {
			MyLog.d(DEBUG, TAG, "<<checkProtoAndPlay>> uri is null.return NOT_ITEM");
			return Defines.PLAY_NOT_ITEM;// アイテムじゃなかったら、コンテント抜き出し、無いので終わり
		}

		// 再生番号のセット
		Defines.setResNum(resNum);

		return Defines.PLAY_SUCC;
	}

	/**
	 * デバイスリストから指定のデバイスUUIDが存在するかチェックする。
	 * @param ctrlPoint
	 * @param deviceType
	 * @param searchUuid デバイスUUID
	 * @return 存在する: true、存在しない: false
	 */
	public static boolean confirmDeviceExist(ControlPoint ctrlPoint,
			int deviceType, String searchUuid) {
		boolean bRet = false;
		if (searchUuid != null) {

			DeviceList searchDevice = ctrlPoint
					.getDeviceList(deviceType);
			// Linear search by UDN; when the loop breaks early, ii stays below devNum, and that is
			// what marks a hit.
			int devNum = searchDevice.size();

			int ii = 0;
			for (ii = 0; ii < devNum; ii++) {
				Device dev = searchDevice.getDevice(ii);
				// 前回のデバイスか否かを判定
				if (dev.getUDN().equals(searchUuid)) {
					break;
				}
			}
			if ((devNum > 0) && (ii < devNum)) {
				// 該当デバイスズの発見
				bRet = true;
			} else {
				// 発見できず。
				MyLog.d(DEBUG, TAG, "<<confirmDeviceExist>> no Server");
			}
		} else {
			MyLog.d(DEBUG, TAG, "<<confirmDeviceExist>> deviceUuid is null");
		}

		return bRet;
	}

	public static void setIsFinishing(boolean onFinishing){
		mIsFinishing = onFinishing;
	}


	/**
	 * Show Error Dialog
	 *
	 * @param context
	 * @param message
	 */
	public static void showErrorDialog(Context context, String message, final TabHost tab, final String tabName) {
		// Activity で onDestroy が呼び出された後に、showDialog したらエラーとなるため、フラグを確認してエラーダイアログを出すかどうを決める
		if (mIsFinishing) {
			return;
		}

		// A dialog still on screen is replaced: its callback runs first, so the tab switch it was
		// bound to still happens, and then it is dismissed.
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mErrDialogCallback.onSelected1();
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
		}

		// The first button switches to the named tab when a TabHost was given; the timeout path
		// passes null and only closes the dialog.
		mErrDialogCallback = new CustomDialog.DialogButtonListener() {
			@Override
			public void onSelected1() {
				if( tab != null ){
					tab.setCurrentTabByTag(tabName);
				}
			}

			@Override
			public void onSelected2() {
			}
		};
		mDialog = new CustomDialog(context, message, 1, context.getString(R.string.ms_7_3_confirm), null, mErrDialogCallback);
		// Showing is posted to the Handler thread, so this method may be called from any thread;
		// the null check covers a dismiss that runs before the post.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if( mDialog != null ){
					mDialog.show();
				}
			}
		});
	}

	public static void dismissErrorDialog() {
		if( mDialog != null ){
			// The callback runs even on a programmatic dismiss, so any requested tab switch still
			// takes place.
			mErrDialogCallback.onSelected1();
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	}

	public static void showProgressDialog(Context context, final long timeoutMsec, String errorMessage) {
		MyLog.i(DEBUG,TAG, "showProgressDialog Start");

		// Activity で onDestroy が呼び出された後に、showDialog したらエラーとなるため、フラグを確認してエラーダイアログを出すかどうを決める
		if (mIsFinishing) {
			return;
		}

		// Only one progress dialog may be pending at a time; a later call is ignored until
		// dismissProgressDialog or the timeout clears the timer.
		if (mTimer != null) {
			MyLog.i(DEBUG,TAG, "showProgressDialog End [mTimer != null]");
			return;
		}

		mProgressErrorContext = context;
		mProgressErrorMessage = errorMessage;

		mCustomProgressDialog = new CustomProgressDialog(context);
		mCustomProgressDialog.setCancelable(false);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCustomProgressDialog != null) {
					MyLog.i(DEBUG,TAG, "showProgressDialog show");
					mCustomProgressDialog.show();
					// The timer starts only once the dialog is on screen, so the timeout counts
					// from the moment it is shown; Timer(true) uses a daemon thread.
					if( mTimer == null) {
						MyLog.i(DEBUG,TAG, "showProgressDialog Timer Start");
						mTimerTask = new ProgressTimerTask();
						mTimer = new Timer(true);
						mTimer.schedule(mTimerTask, timeoutMsec);
					}
				}
			}
		});
		MyLog.i(DEBUG,TAG, "showProgressDialog End");
	}

	public static boolean isShowDialog() {
		// True from the moment showProgressDialog creates the dialog, even before the posted show
		// has run, until dismissal or timeout.
		return (mCustomProgressDialog != null);
	}

	public static void dismissProgressDialog() {
		MyLog.i(DEBUG,TAG, "dismissProgressDialog Start");

		if (mCustomProgressDialog != null) {
			mCustomProgressDialog.dismiss();
			mCustomProgressDialog = null;
			MyLog.i(DEBUG,TAG, "dismissProgressDialog mCustomProgressDialog clear");
		}
		if (mTimer != null) {
			// Cancelling the timer prevents the timeout task from later raising the stored error
			// dialog.
			mTimer.cancel();
			mTimer = null;
			MyLog.i(DEBUG,TAG, "dismissProgressDialog mTimer clear");
		}

		MyLog.i(DEBUG,TAG, "dismissProgressDialog End");
	}

	/**
	 * Fires once after the timeout, on the Timer thread, and moves its work to the Handler thread
	 * before touching the dialogs.
	 */
	static class ProgressTimerTask extends TimerTask {
		private ProgressTimerTask() {
		}

		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// If the dialog was dismissed in the meantime, the timeout does nothing, and
					// no error is shown.
					if (mCustomProgressDialog != null) {
						mCustomProgressDialog.dismiss();
						mCustomProgressDialog = null;

						if (mProgressErrorMessage != null) {
							// The stored message is shown once with no tab to switch to, then
							// cleared.
							showErrorDialog(mProgressErrorContext, mProgressErrorMessage, null, null);
							mProgressErrorMessage = null;
						}
						mTimer = null;
					}
				}
			});
		}
	}

	/**
	 * 端末のディスプレイの幅を取得し、見やすいフォントサイズを返す。
	 * @param context
	 * @param pixel
	 * @return　フォントサイズ
	 */
	public static float getDispFontSize(Context context, float pixel) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		disp.getMetrics(displayMetrics);
		// The width in dp divided by 4, scaled by pixel/density/360: a 1080-pixel-wide screen at
		// density 3 with pixel 36 gives (360/4) × (36/3/360) = 90 × 0.0333 = 3.0.
		float dispFontSize = (((float)displayMetrics.widthPixels/displayMetrics.density) / 4) * (pixel / displayMetrics.density / 360f);
		return dispFontSize;
	}

	/**
	 * Android デバイスがタブレットかどうか判定する。
	 * @param context
	 * @return タブレット:true 、 携帯:false
	 */
	public static boolean isTablet(Context context) {
		// True for the large and xlarge screen size classes.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/*
	 * FeliCa機能を持っているデバイスかチェック
	 * SIMの国コードが jp の場合のみ NFC の状態を調べる
	 * */
	public static void checkFelicaOnly(Context context,
			TelephonyManager tManager) {

		NfcWrapper mNfcWrapper = new NfcWrapper(context);
		// The FeliCa button flag is reset first, so any early return leaves it off.
		Defines.setUseFelicaButton(false);

		if (tManager != null) {
			// With a TelephonyManager, only a SIM whose ISO country is "jp" (case-insensitive)
			// goes on to the NFC check; without one, the country check is skipped.
			String getCountryCode = tManager.getSimCountryIso();// SIMの設定

			if (getCountryCode.equalsIgnoreCase("jp") == false) {
				MyLog.d(DEBUG, TAG, "checkFelica: model check = WorldModel:" + getCountryCode);
				return;// end
			}
			MyLog.d(DEBUG, TAG,"checkFelica: model check = JapanModel:" + getCountryCode);
		}

		// NFC状態を調べる。
		int retStatus = mNfcWrapper.checkNfcAvailability(false);

		switch (retStatus) {
		// The FeliCa query and its listener are set up only when checkNfcAvailability returns this
		// value; the answer arrives later through CheckFelicaListener.
		case NfcWrapper.NFC_NOT_SUPPORTED:
			// nfc 対応
			NfcWrapper.setStatusListener(new CheckFelicaListener());

			mNfcWrapper.checkFelicaAvailability();

			break;

		default:
			break;
		}

	}


	public static class CheckFelicaListener implements
			NfcWrapper.StatusListener {

		public CheckFelicaListener() {

		}

		@Override
		public void onStatusReceived(int param) {
			// Available, in-use, locked and not-activated states all enable the button; any other
			// status disables it.
			switch (param) {
			case NfcWrapper.FELICA_AVAILABLE:
			case NfcWrapper.FELICA_ERROR_IN_USE:
			case NfcWrapper.FELICA_ERROR_LOCKED:
			case NfcWrapper.FELICA_ERROR_NOT_ACTIVATED:
				Defines.setUseFelicaButton(true);
				break;
			default:
				Defines.setUseFelicaButton(false);
				break;
			}
		}
	}

	public static int[] checkContentProtocol(BrowseResData[] contentRes) {
		int[] priority = new int[contentRes.length];

		// A single resource is returned as [0] without consulting the codec list.
		if(contentRes.length == 1 ){
			priority[0] = 0;
			MyLog.d(DEBUG,TAG,"[" + contentRes[0].getProtocolInfo()+ "]");
			MyLog.d(DEBUG,TAG,"[" + contentRes[0].getUrl()+ "]");

			return priority;
		}

		for(int ii = 0 ; ii< contentRes.length; ii++){
			priority[ii] = -1;
		}

		boolean[] isApply;
		isApply = new boolean[contentRes.length];

		for(int ii = 0; ii < contentRes.length;ii++){
			isApply[ii] = false;
		}

		int priorityCount = 0;
		int codecSize = Defines.CodecPriority.length;
		int icSize = contentRes.length;
		MyLog.d(DEBUG,TAG, "?? codeNum: "+ codecSize +" contNum:"+ icSize);

		// DLNA.ORG_CI=0 または DLNA.ORG_CI 指定無しのリソースを最優先にする
		for(int  ii = 0; ii < contentRes.length ; ii++){
			if( contentRes[ii].getProtocolInfo().indexOf(DLNA_ORG_STR0) != -1
					|| contentRes[ii].getProtocolInfo().indexOf(DLNA_ORG_STR) == -1){
				MyLog.d(DEBUG,TAG,"$$$$$ <<checkContentProtocol>> DLNA_ORG/num:"+ ii + " /url:"+ contentRes[ii].getProtocolInfo());
				priority[priorityCount] = ii;
				isApply[ii] = true;
				priorityCount++;
				break;
			}
		}

		// Next come the resources in codec priority order, lowest index first within one codec;
		// the scan of priority skips any already placed, so every index appears once.
		for(int jj = 0; jj < codecSize;jj++){
			for( int ii = 0; ii < contentRes.length; ii++){
				if(contentRes[ii].getProtocolInfo().indexOf(Defines.CodecPriority[jj]) != -1){
					boolean isRedirect = false;
					for(int kk = 0; kk< contentRes.length; kk++){
						if(ii == priority[kk]){
							// すでに登録済の場合、追加しない。
							isRedirect = true;
							break;
						}
					}
					if( isRedirect == false ){
						priority[priorityCount]= ii;
						isApply[ii] = true;
						priorityCount++;
					}
				}
			}
		}

		MyLog.d(DEBUG,TAG, "prioNum:"+ priorityCount+" conLeng:"+ contentRes.length);

		//優先順位が設定拾ってない物について
		for(int ii = 0; ii<contentRes.length;ii++){

			if(isApply[ii] == false){
				priority[priorityCount] = ii;
				priorityCount++;
			}
		}

		for (int ii : priority) {
			MyLog.d(DEBUG,TAG,"[" + contentRes[ii].getProtocolInfo()+ "]");
		}
		for (int ii : priority) {
			MyLog.d(DEBUG,TAG,"[" + contentRes[ii].getUrl()+ "]");
		}
		
		return priority;
	}

	/*
	 * 他のコンテントからもBrowseSongAdapterを取得できるようにする
	 */
	public static void setBrowseSongAdapter(BrowseSongAdapter mAdapter) {
		mBrowseSongAdapter = mAdapter;
	}

	public static BrowseSongAdapter getBrowseSongAdapter() {
		return mBrowseSongAdapter;
	}


	/*
	 * 他のコンテントからもNetSongAdapterを取得できるようにする
	 */
	public static void setNetSongAdapter(ArrayAdapter<BrowseData> mAdapter) {
		mNetSongAdapter = mAdapter;
	}

	public static ArrayAdapter<BrowseData> getNetSongAdapter() {
		return mNetSongAdapter;
	}

}
