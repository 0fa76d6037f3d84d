package com.garbenor.kicau_burung_kutilang;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audioplayer_1588691192_2daff21112$19 implements Runnable
{
    final Audioplayer_1588691192_2daff21112 this$0;

    Audioplayer_1588691192_2daff21112$19(Audioplayer_1588691192_2daff21112 audioplayer_1588691192_2daff21112)
    {
        this$0 = audioplayer_1588691192_2daff21112;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
