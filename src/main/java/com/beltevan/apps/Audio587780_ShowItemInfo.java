/*
 * Shows the track info dialog for an item with only its title and description. It removes the
 * progress dialog, clears the pending item and the metadata task, blanks artist, album, year and
 * Shoutcast text, and resets the scroll before showDialog.
 */
package com.beltevan.apps;

final class Audio587780_ShowItemInfo implements Runnable {
    final Audio587780 audio;
    final AudioItem item;
    
    Audio587780_ShowItemInfo(Audio587780 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio587780.TRACK_INFO_PROGRESS_DIALOG);
        audio.pendingItem = null;
        // Runs before the track fields are filled in, unlike the callback in Audio587780_TrackInfoCallback.
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // Blanked so a track shown earlier can't leave its artist, album or year in this dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio587780.TRACK_INFO_DIALOG);
    }
}
