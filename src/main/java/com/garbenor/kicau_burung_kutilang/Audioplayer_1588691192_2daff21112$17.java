package com.garbenor.kicau_burung_kutilang;

/**
 * Track info callback. Null info sets artist, album and genre to empty strings so the previous
 * track's values don't remain.
 */
final class Audioplayer_1588691192_2daff21112$17 implements TrackInfoCallback
{
    final Audioplayer_1588691192_2daff21112 this$0;
    final AudioItem val$item;

    Audioplayer_1588691192_2daff21112$17(Audioplayer_1588691192_2daff21112 audioplayer_1588691192_2daff21112, AudioItem audioitem)
    {
        this$0 = audioplayer_1588691192_2daff21112;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1588691192_2daff21112.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.extra = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1588691192_2daff21112.access$5100(this$0);
        // Set only after every field is filled, just before access$5500 and showDialog(2).
        this$0.infoReady = true;
        Audioplayer_1588691192_2daff21112.access$5500(this$0);
        this$0.showDialog(2);
    }
}
