/*
 * Receives fetched track metadata and shows it: it closes the progress dialog, copies the item's
 * title and description plus the info's artist, album and year into the activity's fields, clears
 * the pending item and metadata task, and opens the track-info dialog.
 */
package com.beltevan.apps;

final class Audio587777_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio587780 audio;

    Audio587777_TrackInfoCallback(Audio587780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(Audio587780.TRACK_INFO_PROGRESS_DIALOG);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;

        // A null result blanks the fields, so the dialog never shows values left over from an
        // earlier track.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.metadataTask = null;
        audio.showDialog(Audio587780.TRACK_INFO_DIALOG);
    }
}
