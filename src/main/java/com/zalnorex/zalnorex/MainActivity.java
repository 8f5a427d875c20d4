/*
 * Creates a method channel on the engine when the host activity sets up its channels, and attaches
 * a handler bound to this activity so the engine can call into it by that channel name.
 */
package com.zalnorex.zalnorex;

import unnamed.PrefsHelper;
import unnamed.EngineHost;
import unnamed.Channel;
import unnamed.ChannelHandler;
import unnamed.EngineFragment;
import unnamed.HostActivity;

public final class MainActivity extends HostActivity {
    public static final int STABLE = 0;

    public final String channelName = "zalnorex/autofill";

    @Override
    public final void setUpChannels(EngineHost engine) {
        EngineFragment fragment = engineFragment;
        if (fragment == null) {
            fragment = (EngineFragment) fragmentController.host.fragmentManager.findByTag("flutter_fragment");
        }
        // Plugins are registered only when no engine fragment is found, or when its delegate
        // reports that the host did not supply the engine.
        if (fragment == null || !fragment.delegate.engineFromHost) {
            PrefsHelper.registerPlugins(engine);
        }
        Channel channel = new Channel(engine.executor.messenger, this.channelName);
        ChannelHandler handler = new ChannelHandler(this);
        channel.setHandler(handler);
    }
}
