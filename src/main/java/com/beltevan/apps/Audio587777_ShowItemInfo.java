/*
 * A Runnable that closes the track-info progress dialog and opens the info dialog for an item,
 * using only the item's title and description. It blanks the artist, album, year and shoutcast
 * fields and clears the pending item and metadata task.
 */
package com.beltevan.apps;

final class Audio587777_ShowItemInfo implements Runnable {
    final AudioItem item;
    final Audio587780 audio;

    Audio587777_ShowItemInfo(Audio587780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        audio.removeDialog(Audio587780.TRACK_INFO_PROGRESS_DIALOG);
        audio.pendingItem = null;
        audio.metadataTask = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The scroll position is reset so the new dialog starts at the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.showDialog(Audio587780.TRACK_INFO_DIALOG);
    }
}
