/*
 * Listens for a stream info request about one audio item, passing each response with that item to
 * the outer player's access$2900 and keeping only some messages.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832832_c8a34ac4a0_6b6243924a$16 implements StreamInfoTask.Listener
{

    final Audioplayer_1577832832_c8a34ac4a0_6b6243924a outer;
    final AudioItem val$item;

    Audioplayer_1577832832_c8a34ac4a0_6b6243924a$16(Audioplayer_1577832832_c8a34ac4a0_6b6243924a audioplayer,
            AudioItem item)
    {
        outer = audioplayer;
        val$item = item;
    }

    @Override
    public final void onResponse(Response response)
    {
        Audioplayer_1577832832_c8a34ac4a0_6b6243924a.access$2900(outer, val$item, response);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // only messages with these codes are kept
        if (i == -3 || i == -1)
        {
            // This replaces any message kept earlier; other codes leave streamMessage unchanged.
            outer.streamMessage = s;
        }
    }
}
