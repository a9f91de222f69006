/*
 * Declares the callback interfaces that report the outcome of cached file reads, conflicts, user
 * requests and actions. It also holds a static map from string keys to action callbacks, a plain
 * HashMap shared by every user of the class.
 */
package renbedor.LiCore.communication;

import android.graphics.Bitmap;

import renbedor.LiCore.LiErrorHandler;

import com.renbedor.RenbedorManager.LiManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * The class abstract Callbacks.
 * 
 */
public class LiCallback {

	public static Map<String, LiCallbackAction> ActionCallbacks = new HashMap<String, LiCallbackAction>();

	public interface LiCallbackGetCachedFile {
		/**
		 * Success arrives either as a stream here or as a Bitmap through onSuccessfullBitmap.
		 */
		void onSuccessfull(InputStream data);
		void onFailure(LiErrorHandler error);
		void onSuccessfullBitmap(Bitmap bitmap);
	}

	public interface LiCallbackConflict {
		void onReceivedConflict(List<LiRequestConst.ActionResponse> actionsAndRespones);
	}

	public interface LiCallbackUser {
		public void onSuccessfull(LiRequestConst.RequestAction action);

		public void onFailure(LiRequestConst.RequestAction action,LiErrorHandler error);
	}

	public interface LiCallbackAction {
		public void onComplete(LiErrorHandler.RenbedorResponse result, String path, LiRequestConst.RequestAction action,
                               String methodType, LiManager.LiObject obj);

		public void onFailure(LiErrorHandler error);
	}

}
