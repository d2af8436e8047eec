/*
 * Links a MetadataTask to one item: a successful load passes the item and its result to
 * owner.showTrackInfo.
 */
package com.mivorio.dev710560.app882923;

final class Audio456013ItemCallback implements MetadataTask.Callback {
    
	final Audio456013 owner;
	final AudioItem item;
	
	Audio456013ItemCallback(Audio456013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p> Implementation of {@link
	 * MetadataTask.Callback#onLoaded}
	 */
	@Override
	public final void onLoaded(final DownloadResult result) {
		owner.showTrackInfo(item,
				result);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p> Implementation of {@link
	 * MetadataTask.Callback#onError}
	 */
	@Override
	public final void onError(String html, final int errorNum) {
		// Only codes -3 and -1 store the HTML in owner.lastBadHtml; any other code leaves that
		// field as it was.
		if (errorNum == -3 || errorNum == -1) {
			owner.lastBadHtml = html;
		}
	}
    
}
