/*
 * Takes one track's tag lookup result and fills the Audio587780 screen's track info fields from
 * it, replacing the progress dialog with the track info dialog.
 */
package com.beltevan.apps;

final class Audio587780_TrackInfoCallback implements TrackInfoCallback {
    final Audio587780 audio;
    final AudioItem item;
    
    Audio587780_TrackInfoCallback(Audio587780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Clearing the progress dialog, pendingItem and metadataTask marks the lookup finished.
        audio.removeDialog(Audio587780.TRACK_INFO_PROGRESS_DIALOG);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each lookup opens the dialog at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.metadataTask = null;
        audio.showDialog(Audio587780.TRACK_INFO_DIALOG);
    }
}
