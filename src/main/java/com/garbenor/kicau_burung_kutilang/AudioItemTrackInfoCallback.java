/*
 * Receives the result of a track-info lookup for one AudioItem and copies it into the player.
 * Title and duration come from the item; artist, album and genre come from the TrackInfo when one
 * arrives, and comment is always blanked. The player's view is then refreshed and dialog 2 is
 * shown after dialog 3 is removed.
 */
package com.garbenor.kicau_burung_kutilang;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1588691089_42db1a78df player;
  final AudioItem item;

  AudioItemTrackInfoCallback(
      Audioplayer_1588691089_42db1a78df player,
      AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    player.removeDialog(3);
    Audioplayer_1588691089_42db1a78df.resetTrackView(player);
    player.title = item.title;
    if (trackInfo != null) {
      player.artist = trackInfo.artist;
      player.album = trackInfo.album;
      player.genre = trackInfo.genre;
    }
    else {
      player.artist = "";
      player.album = "";
      player.genre = "";
    }
    player.comment = "";
    player.duration = item.duration;
    Audioplayer_1588691089_42db1a78df.updateTrackView(player);
    player.showDetails = true;
    Audioplayer_1588691089_42db1a78df.prepareTrackDialog(player);
    player.showDialog(2);
  }
}
