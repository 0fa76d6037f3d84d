package com.garbenor.kicau_burung_kutilang;

/**
 * Lookup listener bound to one player and the item it was created for.
 */
final class Audioplayer_1588691192_2daff21112$16 implements PlaylistCallbacks.Listener
{
    final Audioplayer_1588691192_2daff21112 this$0;
    final AudioItem val$item;

    Audioplayer_1588691192_2daff21112$16(Audioplayer_1588691192_2daff21112 audioplayer_1588691192_2daff21112, AudioItem audioitem)
    {
        this$0 = audioplayer_1588691192_2daff21112;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audioplayer_1588691192_2daff21112.access$3300(this$0, val$item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 are kept in lookupMessage; any other code is ignored.
        if(i == -3 || i == -1)
        {
            this$0.lookupMessage = s;
        }
    }
}
