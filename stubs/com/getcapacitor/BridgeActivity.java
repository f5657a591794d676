// Stand-in for Capacitor's BridgeActivity and its bridge (see README.md): onCreate creates the registered
// plugins with this activity as their context; callPluginMethod is a call from the web layer.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (Class<? extends Plugin> pluginClass : initialPlugins) {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    public void callPluginMethod(String pluginName, String methodName, PluginCall call) throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                // This stub invokes the plugin method synchronously on the calling thread, whereas
                // Capacitor's bridge posts plugin calls to its own background handler thread.
                method.invoke(plugin, call);
                return;
            }
        }
        throw new NoSuchMethodException(pluginName + "." + methodName);
    }
}
