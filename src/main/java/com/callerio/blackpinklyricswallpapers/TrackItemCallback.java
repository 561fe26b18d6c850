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
	public final void onTrackError(String errorHtml, int responseCode) {
		// Only response codes -3 and -1 keep the error HTML on the owner. Other errors are
		// dropped.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastErrorHtml = errorHtml;
		}
	}
}
