package chat.ita.app.update;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity, so the web layer finds it as AppUpdate; it has no methods. */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {}
