// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/** Fired on the mod bus once per registry; DeferredRegisters add their entries to the registry it names. */
public class RegisterEvent extends Event {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public IForgeRegistry<?> getForgeRegistry() {
        return registry;
    }

    /** Internal: fires the event for every registry on the given (mod) bus. */
    public static void fireAll(IEventBus modBus) {
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
            modBus.post(new RegisterEvent(registry));
        }
    }
}
