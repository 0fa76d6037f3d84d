/*
 * Runnable that refills the player's track fields from one AudioItem: only title and duration come
 * from the item, while artist, album, genre and comment are blanked. It then sets showDetails and
 * shows dialog 2 after removing dialog 3.
 */
package com.garbenor.kicau_burung_kutilang;

final class AudioItemRefreshTask implements Runnable {

  final Audioplayer_1588691089_42db1a78df player;
  final AudioItem item;

  AudioItemRefreshTask(
      Audioplayer_1588691089_42db1a78df player,
      AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed first so it is gone before dialog 2 is shown at the end.
    player.removeDialog(3);
    Audioplayer_1588691089_42db1a78df.resetTrackView(player);
    Audioplayer_1588691089_42db1a78df.prepareTrackDialog(player);
    player.title = item.title;
    player.artist = "";
    player.album = "";
    player.genre = "";
    player.comment = "";
    player.duration = item.duration;
    Audioplayer_1588691089_42db1a78df.updateTrackView(player);
    player.showDetails = true;
    player.showDialog(2);
  }
}
