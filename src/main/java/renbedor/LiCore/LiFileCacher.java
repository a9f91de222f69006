package renbedor.LiCore;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiCallback.LiCallbackGetCachedFile;
import renbedor.LiCore.communication.LiUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class handles file caching such as images and downloaded files.
 */
public final class LiFileCacher {

	/**
	 * Tag used for this class's log entries.
	 */
	private final static String TAG = LiFileCacher.class.getSimpleName();
	private static LiFileCacher mLiFileCacher;
	/**
	 * Holds the unescaped names, which are the raw URLs, of files under files/<appId> or
	 * assets/<appId>. It is static, so every caller shares the same view of what is cached.
	 */
	static HashSet<String> fileHash = new HashSet<String>();
	Cursor imageURLS;
	private static File fileWithinMyDir;
	/**
	 * Maps each async request's UUID to its callback. onPostExecute removes the entry as it
	 * delivers, so a callback fires at most once.
	 */
	private static HashMap<String, LiCallbackGetCachedFile> callBackMap = new HashMap<String, LiCallback.LiCallbackGetCachedFile>();

	/**
	 * Lazy singleton. The first call runs initList, so LiCore.mContext must already be set.
	 */
	protected static LiFileCacher getInstance() {
		if (mLiFileCacher == null) {
			mLiFileCacher = new LiFileCacher();
		}
		return mLiFileCacher;
	}

	private LiFileCacher() {
		initList();
	}

	/**
	 * Starts a background download for every IAP image URL the datasource returns.
	 */
	protected static void cahceIAP(final boolean SaveToLruCache) {
		DownloadFromCursor(LiCoreManager.getDatasource().getIAPImageUrls(),
				SaveToLruCache);
	}

	protected static void cahcePromotion(final boolean SaveToLruCache) {
		// The downloads are only scheduled here, so deleteOldPromotions runs before they finish.
		DownloadFromCursor(LiCoreManager.getDatasource().getPromotionUrls(),
				SaveToLruCache);
		// Delete old promotions.
		LiCoreManager.getDatasourceWriter().deleteOldPromotions();
	}

	protected static void DownloadFromCursor(final Cursor cursor,
			final boolean SaveToLruCache) {
		getInstance().downloadFromCursor(cursor, SaveToLruCache);
	}

	/**
	 * Reads column 0 of each row as a URL and starts one task per row. The callbacks are empty, so
	 * the only effect is filling the disk cache.
	 */
	private void downloadFromCursor(final Cursor cursor,
			final boolean SaveToLruCache) {

		// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// The URL is copied out on this thread because the cursor is closed right after the
			// loop, before the tasks may run.
			String url = cursor.getString(0);
			new AsyncTask<String, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(String... params) {
					String url = params[0];
					LiFileCacher.getBitmapFromCache(url, SaveToLruCache, new LiCallbackGetCachedFile() {

						@Override
						public void onSuccessfullBitmap(Bitmap bm) {

						}

						@Override
						public void onSuccessfull(InputStream is) {

						}

						@Override
						public void onFailure(LiErrorHandler error) {

						}
					});
					return true;
				}

				/*
				 * (non-Javadoc)
				 * 
				 * @see
				 * android.os.AsyncTask#onProgressUpdate(Progress[])
				 */
				@Override
				protected void onProgressUpdate(Void... progress) {
				}
			}.execute(url);
			cursor.moveToNext();
		}
		// The tasks already hold their own URL strings, so closing here does not affect them.
		cursor.close();
	}

	/**
	 * This method will return a bitmap according to the URL requested, if the
	 * file was previously downloaded it will be returned, if not the file will
	 * be downloaded and passed to the caller async.
	 * 
	 * @param liURL
	 *            the URL to download
	 * @param liCallbackGetCachedFile
	 *            a callback failure and required since this method is async
	 */
	public static void getBitmapFromCache(LiURL liURL,
			LiCallbackGetCachedFile liCallbackGetCachedFile) {
		getInstance().getBitmap(liURL.url, false, liCallbackGetCachedFile);
	}

	/**
	 * This method will return a bitmap according to the URL requested, if the
	 * file was previously downloaded it will be returned, if not the file will
	 * be downloaded and passed to the caller async.
	 * 
	 * @param url
	 *            the URL to download
	 * @param liCallbackGetCachedFile
	 *            a callback failure and required since this method is async
	 */
	public static void getBitmapFromCache(String url,
			LiCallbackGetCachedFile liCallbackGetCachedFile) {
		getInstance().getBitmap(url, false, liCallbackGetCachedFile);
	}

	/**
	 * This method will return a bitmap according to the URL requested, if the
	 * file was previously downloaded it will be returned, if not the file will
	 * be downloaded and passed to the caller async.
	 * 
	 * @param liURL
	 *            the URL to download
	 * @param inSampleSize
	 *            according to documentation of BitmapFactory.Options()
	 *            {@link android.graphics.BitmapFactory.Options}
	 * @param liCallbackGetCachedFile
	 *            a callback failure and required since this method is async
	 */
	public static void getBitmapFromCache(LiURL liURL, int inSampleSize,
			LiCallbackGetCachedFile liCallbackGetCachedFile) {
		getInstance().getBitmap(liURL.url, false, inSampleSize,
				liCallbackGetCachedFile);
	}

	/**
	 * This method will return a bitmap according to the URL requested, if the
	 * file was previously downloaded it will be returned, if not the file will
	 * be downloaded and passed to the caller async.
	 * 
	 * @param url
	 *            the URL to download
	 * @param inSampleSize
	 *            according to documentation of BitmapFactory.Options()
	 *            {@link android.graphics.BitmapFactory.Options}
	 * @param liCallbackGetCachedFile
	 *            a callback failure and required since this method is async
	 */
	public static void getBitmapFromCache(String url, int inSampleSize,
			LiCallbackGetCachedFile liCallbackGetCachedFile) {
		getInstance().getBitmap(url, false, inSampleSize, liCallbackGetCachedFile);
	}

	/**
	 * This method will return a bitmap according to the URL requested if the
	 * file was previously downloaded, otherwise null.
	 * 
	 * @param liURL
	 *            the URL of the cached file
	 * @param inSampleSize
	 *            according to documentation of BitmapFactory.Options()
	 *            {@link android.graphics.BitmapFactory.Options}
	 * @throws FileNotFoundException
	 */
	public static Bitmap getBitmapFromCache(LiURL liURL, int inSampleSize)
			throws FileNotFoundException {
		return getBitmapFromCache(liURL.url, inSampleSize);
	}

	/**
	 * This method will return a bitmap according to the URL requested if the
	 * file was previously downloaded, otherwise null.
	 * 
	 * @param url
	 *            the URL of the cached file
	 * @param inSampleSize
	 *            according to documentation of BitmapFactory.Options()
	 *            {@link android.graphics.BitmapFactory.Options}
	 * @throws FileNotFoundException
	 */
	public static Bitmap getBitmapFromCache(String url, int inSampleSize)
			throws FileNotFoundException {

		FileInputStream fin = null;
		BitmapFactory.Options options;
		Bitmap bitmap = null;
		// Only files already listed in fileHash are read. Any other URL returns null without a
		// download.
		if (fileHash.contains(url)) {
			fin = getInstance().openFile(url);
			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			bitmap = BitmapFactory.decodeStream(fin, null, options);
			try {
				fin.close();
			} catch (IOException e) {
				LiLogger.logError("LiFileCacher getBitmap",
						"Failed closing inputSteam " + e.getMessage());
			}

		}
		return bitmap;
	}

	/**
	 * This method will return a bitmap according to the URL requested, if the
	 * file was previously downloaded it will be returned, if not the file will
	 * be downloaded and saved.
	 * 
	 * @param url
	 *            the URL to download
	 * @param saveToLruCache
	 *            currently not used
	 * @param liCallbackGetCachedFile
	 *            a callback failure and required since this method is async
	 */
	public static void getBitmapFromCache(final String url,
			final boolean saveToLruCache,
			final LiCallbackGetCachedFile liCallbackGetCachedFile) {
		getInstance().getBitmap(url, saveToLruCache, liCallbackGetCachedFile);
	}

	/**
	 * This method will return a bitmap according to the URL requested, if the
	 * file was previously downloaded it will be returned, if not the file will
	 * be downloaded and saved.
	 * 
	 * @param url
	 *            the URL to download
	 * @param saveToLruCache
	 *            currently not used
	 * @param liCallbackGetCachedFile
	 *            a callback failure and required since this method is async
	 */
	private void getBitmap(final String url, final boolean saveToLruCache,
			final LiCallbackGetCachedFile liCallbackGetCachedFile) {
		getBitmap(url, saveToLruCache, 1, liCallbackGetCachedFile);
	}

	/**
	 * This method will return a bitmap according to the URL requested, if the
	 * file was previously downloaded it will be returned, if not the file will
	 * be downloaded and saved.
	 * 
	 * @param url
	 *            the URL to download
	 * @param saveToLruCache
	 *            currently not used
	 * @param inSampleSize
	 *            according to documentation of BitmapFactory.Options()
	 * @param liCallbackGetCachedFile
	 *            a callback failure and required since this method is async
	 */
	private void getBitmap(final String url, final boolean saveToLruCache,
			final int inSampleSize,
			final LiCallbackGetCachedFile liCallbackGetCachedFile) {

		// The UUID keys the callback in callBackMap. It is used only on the async branch.
		final String uuid = UUID.randomUUID().toString();

		BitmapFactory.Options options;
		// A cached hit is decoded on the caller's thread, and the callback runs before this method
		// returns.
		if (fileHash.contains(url)) {
			Bitmap b = null;
			try {
				FileInputStream fin = openFile(url);
				options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;
				options.inJustDecodeBounds = false;

				b = BitmapFactory.decodeStream(fin, null, options);
				// If the sampled decode yields null, the stream is rewound and decoded with
				// default options. An IOException from reset or close is reported through
				// onFailure.
				if (b == null) {
					fin.reset();
					b = BitmapFactory.decodeStream(fin);
				}
				fin.close();
			} catch (FileNotFoundException e) {
				liCallbackGetCachedFile.onFailure(new LiErrorHandler(
						RenbedorResponse.RESPONSE_ERROR, e.getMessage()));

				return;
			} catch (IOException e) {
				liCallbackGetCachedFile
						.onFailure(new LiErrorHandler(
								RenbedorResponse.RESPONSE_ERROR,
								"LiFileCacher getBitmap, Failed closing inputSteam "
										+ e.getMessage()));
				return;
			}
			liCallbackGetCachedFile.onSuccessfullBitmap(b);
			return;
		} else {
			// Registered before the task starts so onPostExecute can find it by UUID.
			callBackMap.put(uuid, liCallbackGetCachedFile);
			new AsyncTask<String, Void, DownloadedObject>() {

				@Override
				protected DownloadedObject doInBackground(String... params) {
					String url = params[0];
					DownloadedObject result = new DownloadedObject();
					result.udid = uuid;
					// A null or empty URL fails with "Url is empty" and never reaches the network.
					if (url == null || url.equals("") || url.length() == 0) {
						result.error = new LiErrorHandler(
								RenbedorResponse.RESPONSE_ERROR,
								"Url is empty");
						return result;
					}
					// The result is unused; openFile escapes the name itself.
					LiUtility.LiStringEscapeUtils.escapeBackslash(url);
					Bitmap b = null;
					FileInputStream fin = null;
					BitmapFactory.Options options;

					// Checked again on the worker thread because another task may have finished
					// downloading this URL since the check above.
					if (fileHash.contains(url)) {
						try {
							fin = openFile(url);
							options = new BitmapFactory.Options();
							options.inSampleSize = inSampleSize;
							b = BitmapFactory.decodeStream(fin, null, options);
							fin.close();
						} catch (FileNotFoundException e) {
							result.error = new LiErrorHandler(
									RenbedorResponse.RESPONSE_ERROR,
									e.getMessage());
							return result;
						} catch (IOException e) {
							result.error = new LiErrorHandler(
									RenbedorResponse.RESPONSE_ERROR,
									"LiFileCacher getBitmap, Failed closing inputSteam "
											+ e.getMessage());
							return result;
						}
						result.bitmap = b;
						return result;
					}
					try {
						// Used only to validate the URL. A MalformedURLException sends the string
						// to the local file URI branch below.
						new URL(url);
						// downloadFromUrl adds the URL to fileHash only after writing it, so the
						// next check shows whether the download succeeded.
						downloadFromUrl(url);
						if (fileHash.contains(url)) {
							try {
								fin = openFile(url);
							} catch (FileNotFoundException e) {
								result.error = new LiErrorHandler(
										RenbedorResponse.RESPONSE_ERROR,
										e.getMessage());
								return result;
							}

							// A freshly downloaded file is decoded with default options.
							// inSampleSize applies only to files that were already cached.
							b = BitmapFactory.decodeStream(fin);
							try {
								fin.close();
							} catch (IOException e) {
								LiLogger.logError("LiFileCacher getBitmap",
										"Failed closing inputSteam "
												+ e.getMessage());
							}
							result.bitmap = b;
							return result;
						}
						result.error = new LiErrorHandler(
								RenbedorResponse.RESPONSE_ERROR,
								"Failed Downloading " + url);
					} catch (MalformedURLException e) {
						// Not a remote URL, try it as a local file URI
						try {
							// new File(URI) throws IllegalArgumentException for a relative or
							// non-file URI, and that exception is caught below.
							File file = new File(new URI(url));
							fin = new FileInputStream(file);

							b = BitmapFactory.decodeStream(fin);
							try {
								fin.close();
							} catch (IOException e2) {
								LiLogger.logError("LiFileCacher getBitmap",
										"Failed closing inputSteam "
												+ e2.getMessage());
							}
							result.bitmap = b;
							return result;
						} catch (URISyntaxException e1) {
							result.error = new LiErrorHandler(
									RenbedorResponse.RESPONSE_ERROR,
									e1.getMessage());
							LiLogger.logError(TAG,
									"Failed loading file with URL " + url
											+ " Error: " + e1.getMessage());
						} catch (FileNotFoundException e2) {
							result.error = new LiErrorHandler(
									RenbedorResponse.RESPONSE_ERROR,
									e2.getMessage());
							LiLogger.logError(TAG,
									"Failed loading file with URL " + url
											+ " Error: " + e2.getMessage());
						} catch (IllegalArgumentException e2) {
							result.error = new LiErrorHandler(
									RenbedorResponse.RESPONSE_ERROR,
									e2.getMessage());
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(DownloadedObject result) {
					super.onPostExecute(result);
					// Only one callback method is called, chosen in the order bitmap, then stream,
					// then error.
					if (result.bitmap != null) {
						// remove returns the callback and drops its entry in one step, so a
						// repeated result cannot call it twice.
						if (callBackMap.containsKey(result.udid)) {
							callBackMap.remove(result.udid)
									.onSuccessfullBitmap(result.bitmap);

						}
					} else if (result.inputStream != null) {
						if (callBackMap.containsKey(result.udid)) {
							callBackMap.remove(result.udid).onSuccessfull(
									result.inputStream);

						}
					} else if (result.error != null) {
						if (callBackMap.containsKey(result.udid)) {
							callBackMap.remove(result.udid).onFailure(
									result.error);

						}
					}
				}

			}.execute(url);
		}

	}

	/**
	 * This method will return an input stream of the file according to the
	 * URL requested, if the file was previously downloaded it will be
	 * returned, if not the file will be downloaded and saved.
	 * 
	 * @param url
	 *            the URL to download
	 * @param liCallbackGetCachedFile
	 *            a callback failure and required since this method is async
	 */
	public static void getFileFromCache(String url,
			LiCallbackGetCachedFile liCallbackGetCachedFile) {

		getInstance().getFile(url, liCallbackGetCachedFile);
	}

	/**
	 * This method will return an input stream of the file according to the
	 * URL requested, if the file was previously downloaded it will be
	 * returned, if not the file will be downloaded and saved.
	 * 
	 * @param url
	 *            the URL to download
	 * @param liCallbackGetCachedFile
	 *            a callback failure and required since this method is async
	 */

	private void getFile(final String url,
			final LiCallbackGetCachedFile liCallbackGetCachedFile) {

		// Unlike getBitmap, this always goes through an AsyncTask, even for a cached file.
		final String uuid = UUID.randomUUID().toString();
		callBackMap.put(uuid, liCallbackGetCachedFile);
		new AsyncTask<String, Void, DownloadedObject>() {

			@Override
			protected DownloadedObject doInBackground(String... params) {
				String url = params[0];
				DownloadedObject result = new DownloadedObject();
				result.udid = uuid;
				// An empty URL fails with "Url is empty".
				if (url.isEmpty() || url.equals("")) {
					result.error = new LiErrorHandler(
							RenbedorResponse.RESPONSE_ERROR, "Url is empty");
					return result;
				}
				// The result is unused; openFile escapes the name itself.
				LiUtility.LiStringEscapeUtils.escapeBackslash(url);
				FileInputStream fin;
				if (fileHash.contains(url)) {
					try {
						fin = openFile(url);
						// The callback receives an open stream, and closing it is left to the
						// receiver.
						result.inputStream = fin;
					} catch (FileNotFoundException e) {
						result.error = new LiErrorHandler(
								RenbedorResponse.RESPONSE_ERROR,
								e.getMessage());
						return result;
					} catch (IOException e) {
						result.error = new LiErrorHandler(
								RenbedorResponse.RESPONSE_ERROR,
								"LiFileCacher getBitmap, Failed closing inputSteam "
										+ e.getMessage());
						return result;
					}

				} else {
					try {
						new URL(url);

						downloadFromUrl(url);
						if (fileHash.contains(url)) {
							try {
								fin = openFile(url);
							} catch (FileNotFoundException e) {
								result.error = new LiErrorHandler(
										RenbedorResponse.RESPONSE_ERROR,
										e.getMessage());
								return result;
							}
							result.inputStream = fin;
						} else {
							result.error = new LiErrorHandler(
									RenbedorResponse.RESPONSE_ERROR,
									"Failed Downloading " + url);
						}
					} catch (MalformedURLException e) {
						// Not a remote URL, try it as a local file URI
						try {
							// new File(URI) throws IllegalArgumentException for a relative or
							// non-file URI, and that exception is caught below.
							File file = new File(new URI(url));
							fin = new FileInputStream(file);
							result.inputStream = fin;
						} catch (URISyntaxException e1) {
							result.error = new LiErrorHandler(
									RenbedorResponse.RESPONSE_ERROR,
									e1.getMessage());
							LiLogger.logError(TAG,
									"Failed loading file with URL " + url
											+ " Error: " + e1.getMessage());
						} catch (FileNotFoundException e1) {
							result.error = new LiErrorHandler(
									RenbedorResponse.RESPONSE_ERROR,
									e1.getMessage());
							LiLogger.logError(TAG,
									"Failed loading file with URL " + url
											+ " Error: " + e1.getMessage());
						} catch (IllegalArgumentException e1) {
							result.error = new LiErrorHandler(
									RenbedorResponse.RESPONSE_ERROR,
									e1.getMessage());
							LiLogger.logError(TAG,
									"Failed loading file with URL " + url
											+ " Error: " + e1.getMessage());
						}

					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(DownloadedObject result) {
				super.onPostExecute(result);
				if (result.bitmap != null) {
					if (callBackMap.containsKey(result.udid)) {
						callBackMap.remove(result.udid).onSuccessfullBitmap(
								result.bitmap);

					}
				} else if (result.inputStream != null) {
					if (callBackMap.containsKey(result.udid)) {
						callBackMap.remove(result.udid).onSuccessfull(
								result.inputStream);

					}
				} else if (result.error != null) {
					if (callBackMap.containsKey(result.udid)) {
						callBackMap.remove(result.udid).onFailure(result.error);

					}
				}
			}

		}.execute(url);
	}

	/**
	 * opening a file to stream from its name without the need of escaping.
	 * 
	 * @param fileName
	 * @return FileInputStream of the file
	 * @throws FileNotFoundException
	 */
	private FileInputStream openFile(String fileName)
			throws FileNotFoundException {
		// Files are stored under the escaped URL, while fileHash holds the unescaped form. For
		// example, a lookup by raw URL is escaped here before touching disk or assets.
		fileName = LiUtility.LiStringEscapeUtils.escapeBackslash(fileName);
		FileInputStream stream = null;
		// Also refreshes the static directory that downloadFromUrl writes into.
		fileWithinMyDir = LiCore.mContext.getApplicationContext()
				.getFilesDir();
		File folder = new File(fileWithinMyDir.getAbsolutePath() + "/"
				+ LiConfigInner.getApplicationId());
		File f = new File(folder, fileName);
		// Looks first in files/<appId>, then in assets/<appId>. If neither opens, it throws
		// FileNotFoundException.
		if (f.exists()) {
			stream = new FileInputStream(f);
		} else {
			// Fall back to the bundled assets
			Resources res = LiCore.mContext.getResources();
			AssetManager am = res.getAssets();

			try {
				// openFd opens only assets stored uncompressed.
				stream = am.openFd(
						LiConfigInner.getApplicationId() + "/" + fileName)
						.createInputStream();
			} catch (IOException e) {
				throw new FileNotFoundException(fileName + ": " + e.getMessage());
			}
		}

		return stream;
	}

	/**
	 * Reading all the files in the directory to the cached list
	 */
	protected void initList() {
		// Sets the static directory that downloadFromUrl relies on, so the constructor must run
		// before any download.
		fileWithinMyDir = LiCore.mContext.getApplicationContext()
				.getFilesDir();
		File folder = new File(fileWithinMyDir.getAbsolutePath() + "/"
				+ LiConfigInner.getApplicationId());
		File[] listOfFiles = folder.listFiles();

		String[] fileList = LiCore.mContext.getApplicationContext()
				.fileList();

		// fileHash is filled only once. Later calls do not rescan disk or assets.
		if (fileHash.isEmpty()) {
			if (listOfFiles != null) {
				for (int i = 0; i < listOfFiles.length; i++) {
					fileHash.add(LiUtility.LiStringEscapeUtils
							.unEscapeBackslash(listOfFiles[i].getName()));
				}
			}

			// Add the files bundled in the assets
			Resources res = LiCore.mContext.getResources();
			AssetManager am = res.getAssets();

			try {
				// Overwrites the app-level file list obtained above with the asset names under
				// assets/<appId>.
				fileList = am.list(LiConfigInner.getApplicationId());
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					// Names are unescaped so they match the raw URLs used as keys.
					fileHash.add(LiUtility.LiStringEscapeUtils
							.unEscapeBackslash(fileList[i]));
				}
			}

		}

	}

	/**
	 * Downloading files from URL.
	 * 
	 * @param urlStr
	 */
	private void downloadFromUrl(String urlStr) {

		try {
			new URL(urlStr);
		} catch (MalformedURLException e) {
			LiLogger.logInfo(LiFileCacher.class.getSimpleName(),
					"MalformedURLException " + urlStr);
			return;
		}
		// download the file
		try {

			// Uses the directory set by initList or openFile. mkdirs creates it on the first
			// download.
			File dir = new File(fileWithinMyDir.getAbsolutePath() + "/"
					+ LiConfigInner.getApplicationId());
			dir.mkdirs();

			// The escaped URL becomes the file name, which keeps the URL from forming
			// subdirectories.
			String EscapedfileName = LiUtility.LiStringEscapeUtils
					.escapeBackslash(urlStr);

			File file = new File(dir, EscapedfileName);

			URL url = new URL(urlStr);
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// The whole body is held in memory, starting from a 512-byte buffer, and then written
			// in one call.
			ByteArrayBuffer baf = new ByteArrayBuffer(512);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			// Added only after the bytes are written, so membership in fileHash marks a completed
			// download.
			fileHash.add(urlStr);
			fos.close();
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(),
					"Failed Downloading: " + e.getMessage());
		}
	}

	/**
	 * Deleting all files from device Disk
	 */
	@Deprecated
	public static void DeleteAllFiles() {
		deleteAllFiles();
	}

	/**
	 * Deleting all files from device Disk
	 */
	public static void deleteAllFiles() {
		fileWithinMyDir = LiCore.mContext.getApplicationContext()
				.getFilesDir();
		File folder = new File(fileWithinMyDir.getAbsolutePath() + "/"
				+ LiConfigInner.getApplicationId());
		File[] listOfFiles = folder.listFiles();

		// Declared outside the loop so the log can report it. It ends at listOfFiles.length, which
		// counts failed deletes too.
		int i = 0;
		if (listOfFiles != null) {
			// Only files under files/<appId> are removed. Asset names stay in fileHash.
			for (; listOfFiles.length > i; i++) {
				boolean deleted = listOfFiles[i].delete();
				if (deleted) {
					fileHash.remove(LiUtility.LiStringEscapeUtils
							.unEscapeBackslash(listOfFiles[i].getName()));
				}
			}
		}
		LiLogger.logDebug(TAG, "DeleteAllFiles- Deleted " + String.valueOf(i)
				+ " files");
	}

	/**
	 * removing a file from local cache list given a file name
	 * 
	 * @param fileName
	 * @return true if the file was deleted successfully
	 */
	@Deprecated
	public static boolean DeleteFile(String fileName) {
		return deleteFile(fileName);
	}

	/**
	 * removing a file from local cache list given a file name
	 * 
	 * @param fileName
	 * @return true if the file was deleted successfully
	 */

	public static boolean deleteFile(String fileName) {
		// fileName is in unescaped URL form, the same as the fileHash keys. It returns false if
		// the file is absent or the delete fails.
		String file = LiUtility.LiStringEscapeUtils.escapeBackslash(fileName);
		fileWithinMyDir = LiCore.mContext.getApplicationContext()
				.getFilesDir();
		File folder = new File(fileWithinMyDir.getAbsolutePath() + "/"
				+ LiConfigInner.getApplicationId());
		File toDelete = new File(folder, file);
		if (toDelete.exists()) {
			boolean deleted = toDelete.delete();
			if (deleted) {
				LiLogger.logDebug(TAG, "DeleteFile " + fileName
						+ " successfully");
				fileHash.remove(fileName);
				return true;
			}
		}
		return false;
	}

	/**
	 * removing garbage from cycle
	 */
	@Deprecated
	public static void ClearMemory() {
		clearMemory();
	}
	
	/**
	 * removing garbage from cycle
	 */
	public static void clearMemory() {
		// This only requests a collection, and the VM may ignore it.
		System.gc();
	}
	/**
	 * Carries a task's outcome from doInBackground to onPostExecute. udid holds the request UUID
	 * that selects the callback.
	 */
	static class DownloadedObject {

		Bitmap bitmap;
		FileInputStream inputStream;
		LiErrorHandler error;
		String udid;

	}
}
