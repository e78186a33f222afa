// Stand-in for Flutter's FlutterFragment (the Flutter engine and its renderer are not rebuilt
// here): it takes its engine from FlutterEngineCache by id, shows a plain view where Flutter would
// render, and, built with destroyEngineWithFragment(true), destroys the engine and takes it out of
// the cache when it goes.
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterFragment extends Fragment {
    private static final String ARG_ENGINE_ID = "cached_engine_id";
    private static final String ARG_DESTROY_ENGINE = "destroy_engine_with_fragment";

    private FlutterEngine flutterEngine;

    public static class CachedEngineFragmentBuilder {
        private final Class<? extends FlutterFragment> fragmentClass;
        private final String engineId;
        private boolean destroyEngineWithFragment;

        public CachedEngineFragmentBuilder(Class<? extends FlutterFragment> fragmentClass, String engineId) {
            this.fragmentClass = fragmentClass;
            this.engineId = engineId;
        }

        /**
         * The flag is ignored in this stub and nothing changes, unlike Flutter, which stores it in
         * the fragment's arguments and then decides whether the engine is attached to the host
         * activity.
         */
        public CachedEngineFragmentBuilder shouldAttachEngineToActivity(boolean shouldAttachEngineToActivity) {
            return this;
        }

        /**
         * The render mode is ignored in this stub, unlike Flutter, which stores it in the
         * arguments and uses it to pick a surface or texture view.
         */
        public CachedEngineFragmentBuilder renderMode(RenderMode renderMode) {
            return this;
        }

        public CachedEngineFragmentBuilder destroyEngineWithFragment(boolean destroyEngineWithFragment) {
            this.destroyEngineWithFragment = destroyEngineWithFragment;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            try {
                T fragment = (T) fragmentClass.getDeclaredConstructor().newInstance();
                Bundle args = new Bundle();
                args.putString(ARG_ENGINE_ID, engineId);
                args.putBoolean(ARG_DESTROY_ENGINE, destroyEngineWithFragment);
                fragment.setArguments(args);
                return fragment;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not create " + fragmentClass.getName(), e);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String engineId = requireArguments().getString(ARG_ENGINE_ID);
        flutterEngine = FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + engineId + "'");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (requireArguments().getBoolean(ARG_DESTROY_ENGINE)) {
            flutterEngine.destroy();
            FlutterEngineCache.getInstance().remove(requireArguments().getString(ARG_ENGINE_ID));
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
