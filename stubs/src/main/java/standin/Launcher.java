// Stand-in for the Forge launcher: boots Mixin, then loads the mod into a game and runs the console.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import standin.mixin.MixinBoot;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        MixinBoot.boot();
        // The game classes load only now, after the Mixin transformer is in place.
        Class.forName("standin.Console").getMethod("run", BufferedReader.class, PrintStream.class)
                .invoke(null, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }
}
