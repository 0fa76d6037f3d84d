package com.garbenor.kicau_burung_kutilang;

final class AudioItemLookupListener implements PlaylistCallbacks.Listener {
  final Audioplayer_1588691089_42db1a78df player;
  final AudioItem item;

  AudioItemLookupListener(
    Audioplayer_1588691089_42db1a78df player,
    AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  /**
   * Forwards the lookup result to the player for this item.
   */
  @Override
  public final void onResult(LoadResult result) {
    Audioplayer_1588691089_42db1a78df.applyLoadResult(player, item, result);
  }

  @Override
  public final void onStatus(String path, int status) {
    // Only NO_FILE and UNREADABLE record the path on the player. Every other status is ignored.
    if (status == LoadResult.NO_FILE || status == LoadResult.UNREADABLE) {
      player.lookupPath = path;
    }
  }
}
