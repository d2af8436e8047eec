/*
 * Passes a finished metadata load to Audio456023.applyLoadResult; on error it stores the message
 * in owner.errorMessage only for error ids -3 and -1 and ignores other ids.
 */
package com.mivorio.dev710560.app882923;

final class ItemLoadCallback implements MetadataTask.Callback {
	final Audio456023 owner;
	final AudioItem item;
	
    ItemLoadCallback(Audio456023 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void onLoaded(DownloadResult result) {
		Audio456023.applyLoadResult(owner, item, result);
	}

	@Override
	public final void onError(String errorMessage, final int errorId) {
		if (errorId == -3 || errorId == -1) {
			owner.errorMessage = errorMessage;
		}
	}

}
