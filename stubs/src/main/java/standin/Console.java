// Stand-in for the game's players and operator: a console that reads lines and does what they say.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelDamageState;
import com.cyrobex.entitydamage.common.entity.PoseDamageTargetEntity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class Console {
    private static final String HELP = "join NAME [x y z] | leave NAME | tp NAME x y z [yaw pitch] | hurt NAME AMOUNT TYPE"
            + " | shoot SHOOTER TARGET arrow|tacz|pointblank | kill NAME | respawn NAME | explode x y z POWER"
            + " | tick N | render | status [NAME] | /command | quit";

    private Console() {
    }

    public static void run(BufferedReader in, PrintStream out) throws IOException {
        Game game = Game.get();
        out.println("Entity Damage stand-in game ready. " + HELP);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            out.println("> " + line);
            try {
                out.println(execute(game, line));
            } catch (RuntimeException | Error e) {
                out.println("error: " + e);
            }
        }
    }

    /** Runs one console line and returns what it prints. */
    public static String execute(Game game, String line) {
        if (line.startsWith("/")) {
            List<String> feedback = new ArrayList<>();
            try {
                int result = game.server.getCommandDispatcher().execute(line.substring(1),
                        game.server.createCommandSourceStack(feedback::add));
                return feedback.isEmpty() ? "command returned " + result : String.join("\n", feedback);
            } catch (CommandSyntaxException e) {
                return "command error: " + e.getMessage();
            }
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "join" -> {
                Vec3 pos = a.length >= 5 ? vec(a, 2) : new Vec3(0.5D, 0.0D, 0.5D);
                ServerPlayer player = game.join(a[1], pos);
                return a[1] + " joined as entity " + player.m_19879_() + " at " + at(player.m_20182_());
            }
            case "leave" -> {
                game.leave(a[1]);
                return a[1] + " left";
            }
            case "tp" -> {
                float yaw = a.length >= 7 ? Float.parseFloat(a[5]) : game.player(a[1]).getYRot();
                float pitch = a.length >= 7 ? Float.parseFloat(a[6]) : 0.0F;
                game.teleport(a[1], vec(a, 2), yaw, pitch);
                return a[1] + " at " + at(game.player(a[1]).m_20182_()) + " yaw " + yaw + " pitch " + pitch;
            }
            case "hurt" -> {
                boolean hurt = game.hurt(a[1], Float.parseFloat(a[2]), a[3]);
                return a[1] + (hurt ? " hurt, health " + game.player(a[1]).m_21223_() : " not hurt");
            }
            case "shoot" -> {
                return game.shoot(a[1], a[2], a[3]);
            }
            case "kill" -> {
                game.kill(a[1]);
                return a[1] + " killed";
            }
            case "respawn" -> {
                ServerPlayer player = game.respawn(a[1]);
                return a[1] + " respawned as entity " + player.m_19879_() + " at " + at(player.m_20182_());
            }
            case "explode" -> {
                game.explode(vec(a, 1), Float.parseFloat(a[4]));
                return "exploded at " + at(vec(a, 1));
            }
            case "tick" -> {
                int n = Integer.parseInt(a[1]);
                game.tick(n);
                return "ticked " + n + ", game time " + game.level().m_46467_();
            }
            case "render" -> {
                return render(game.render());
            }
            case "status" -> {
                return a.length > 1 ? playerStatus(game, game.player(a[1])) : levelStatus(game);
            }
            default -> throw new IllegalArgumentException("Unknown line. " + HELP);
        }
    }

    private static Vec3 vec(String[] a, int from) {
        return new Vec3(Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    static String at(Vec3 pos) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    static String name(Entity entity) {
        String type = String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.getType()));
        return entity instanceof Player player ? player.m_36316_().getName() + " (" + type + " " + entity.m_19879_() + ")"
                : type + " " + entity.m_19879_();
    }

    private static String levelStatus(Game game) {
        StringBuilder out = new StringBuilder("entities on the server:");
        for (Entity entity : game.level().m_8583_()) {
            out.append("\n  ").append(name(entity)).append(" at ").append(at(entity.m_20182_()));
            if (entity instanceof LivingEntity living) {
                out.append(" health ").append(living.m_21223_());
            }
            if (entity instanceof PoseDamageTargetEntity target) {
                out.append("\n    voxels removed (shell/flesh): ").append(damage(VoxelDamageManager.serverState(target.damageStateId())));
            }
        }
        Minecraft client = game.client;
        out.append("\nentities on the client:");
        if (client.f_91073_ != null) {
            for (Entity entity : client.f_91073_.allEntities()) {
                out.append("\n  ").append(name(entity)).append(" at ").append(at(entity.m_20182_()));
            }
        }
        out.append("\nparticles on the client: ").append(client.particleEngine().countByType());
        return out.toString();
    }

    private static String playerStatus(Game game, ServerPlayer player) {
        StringBuilder out = new StringBuilder(player.m_36316_().getName());
        out.append(": health ").append(player.m_21223_()).append('/').append(player.m_21233_())
                .append(player.m_6084_() ? ", alive" : ", dead").append(Game.bleeding(player) ? ", bleeding" : ", not bleeding")
                .append(" at ").append(at(player.m_20182_()));
        out.append("\n  voxels removed (shell/flesh) on the server: ").append(damage(VoxelDamageManager.serverState(player.m_20148_())));
        out.append("\n  voxels removed (shell/flesh) on the client: ").append(damage(VoxelDamageManager.clientState(player.m_20148_())));
        return out.toString();
    }

    static String damage(VoxelDamageState state) {
        StringBuilder out = new StringBuilder();
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            int shell = part.createFreshShellMask().cardinality() - state.shell(part).cardinality();
            int flesh = part.createFreshFleshMask().cardinality() - state.flesh(part).cardinality();
            out.append(part.name()).append(' ').append(shell).append('/').append(flesh).append("  ");
        }
        return out.append(state.hasDamage() ? "(damaged)" : "(intact)").toString();
    }

    private static String render(Minecraft.RenderReport report) {
        StringBuilder out = new StringBuilder("frame:");
        Map<String, Integer> byRenderer = new TreeMap<>(report.verticesByRenderer());
        for (Minecraft.EntityDraw draw : report.entities()) {
            out.append("\n  entity ").append(draw.entityId()).append(" (").append(draw.entityClass()).append(") drawn by ")
                    .append(draw.renderer()).append(": ").append(draw.vertices()).append(" vertices")
                    .append(draw.vanillaCancelled() ? ", vanilla draw cancelled" : "");
        }
        out.append("\n  vertices by renderer: ").append(byRenderer);
        for (Map.Entry<RenderType, Integer> entry : report.verticesByRenderType().entrySet()) {
            out.append("\n  ").append(entry.getKey()).append(": ").append(entry.getValue()).append(" vertices");
        }
        out.append("\n  particles drawn: ").append(report.particlesByType());
        out.append("\n  crosshair: ").append(Game.describe(report.hitResult()));
        return out.toString();
    }
}
