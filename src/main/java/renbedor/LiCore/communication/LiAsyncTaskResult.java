/*
 * Carries an asynchronous task's outcome: a request result or an error, depending on which
 * constructor ran, with the other getter returning null.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiJson.LiJSONException;

public final class LiAsyncTaskResult<T> {

	private LiObjRequestInner result;
	public LiErrorHandler error;

	public LiObjRequestInner getResult() {
		return result;
	}

	public LiErrorHandler getError() {
		return error;
	}

	public LiAsyncTaskResult(LiObjRequestInner result) {
		this.result = result;
		this.error = null;
	}

	public LiAsyncTaskResult(LiErrorHandler error) {
		this.error = error;
	}

	public LiAsyncTaskResult(LiJSONException error) {
		// Wraps the JSON exception's message under error code 0.
		this.error = new LiErrorHandler(0, error.getMessage());
	}
}
