/*
 * Hands Fabric's client initialization to a runtime class looked up by name through
 * NoteBotRuntime.
 */
package JP.BrileTec.notebot.bootstrap;

import net.fabricmc.api.ClientModInitializer;

public final class NoteBotClientEntrypoint implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        NoteBotRuntime.invokeNoArg("JP.BrileTec.NoteBot.NoteBotClient", "onInitializeClient");
    }
}
