package com.garbenor.kicau_burung_kutilang;

/**
 * Fallback with no track info. It does the same steps as the track info callback with empty
 * artist, album and genre, but access$5500 runs before the fields are set.
 */
final class Audioplayer_1588691192_2daff21112$18 implements Runnable
{
    final Audioplayer_1588691192_2daff21112 this$0;
    final AudioItem val$item;

    Audioplayer_1588691192_2daff21112$18(Audioplayer_1588691192_2daff21112 audioplayer_1588691192_2daff21112, AudioItem audioitem)
    {
        this$0 = audioplayer_1588691192_2daff21112;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1588691192_2daff21112.access$5300(this$0);
        Audioplayer_1588691192_2daff21112.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.extra = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1588691192_2daff21112.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
