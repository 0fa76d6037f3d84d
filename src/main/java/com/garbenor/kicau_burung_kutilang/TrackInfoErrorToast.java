/*
 * Runnable that removes dialog 3 from the player and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.garbenor.kicau_burung_kutilang;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

  final Audioplayer_1588691089_42db1a78df player;

  TrackInfoErrorToast(Audioplayer_1588691089_42db1a78df player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(
        player,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
