package com.callerio.blackpinklyricswallpapers;

final class TrackItemCallback implements ShoutcastInfoTask.ItemCallback {
	final Audio437131 owner;
	final AudioItem item;
	
	TrackItemCallback(Audio437131 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onTrackError(String url, int code) {
		// Only a parse or I/O failure keeps the stream's URL on the owner. Other errors are
		// dropped.
		if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_IO) {
			owner.lastErrorUrl = url;
		}
	}
}
