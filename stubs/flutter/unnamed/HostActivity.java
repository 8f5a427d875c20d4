// Stand-in for Flutter's embedding (its fragment-hosting activity). The real one needs Flutter's
// native engine and is not rebuilt here; this keeps only what MainActivity and ChannelHandler touch.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public abstract class HostActivity extends Activity {
    public static final class FragmentController {
        public final FragmentHost host = new FragmentHost();
    }

    public EngineFragment engineFragment;
    public final FragmentController fragmentController = new FragmentController();
    public EngineHost engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engineFragment = new EngineFragment();
        fragmentController.host.fragmentManager.add("flutter_fragment", engineFragment);
        engine = new EngineHost();
        setUpChannels(engine);
    }

    public abstract void setUpChannels(EngineHost engine);
}
