// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: the server (console) with a permission level; feedback goes to a consumer. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Consumer<String> feedback;

    /** Internal: a console source. */
    public CommandSourceStack(MinecraftServer server, int permissionLevel, Consumer<String> feedback) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    /** Internal: where the command runs; the console runs at the world origin. */
    public Vec3 position() {
        return Vec3.f_82478_;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        feedback.accept(message.get().getString());
    }
}
