/*
 * Prepares the NoteBot runtime at Fabric pre-launch, before any client entrypoint runs.
 */
package JP.BrileTec.notebot.bootstrap;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class NoteBotPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        NoteBotRuntime.ensureConfigured();
    }
}
