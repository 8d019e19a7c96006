// Stand-in for Forge's mod scan: finds the @Mod class and the @Mod.EventBusSubscriber classes in the mod's class
// folder by reading their annotations, without loading any other class (mixin classes must not load).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModScanner {
    static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** A class of the mod: its name, whether it is the @Mod class, and for a subscriber whether it is on the mod bus. */
    record Found(String className, boolean modClass, boolean subscriber, boolean modBus) {
    }

    private ModScanner() {
    }

    /** The class folder that holds the mod (where its META-INF/mods.toml is). */
    static Path modRoot() throws URISyntaxException {
        URL toml = ModScanner.class.getClassLoader().getResource("META-INF/mods.toml");
        return Path.of(toml.toURI()).getParent().getParent();
    }

    static List<Found> scan(Path root) throws IOException {
        List<Found> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    Found entry = read(in.readAllBytes());
                    if (entry != null) {
                        found.add(entry);
                    }
                }
            }
        }
        return found;
    }

    private static Found read(byte[] bytes) {
        boolean[] flags = new boolean[3];
        String[] name = new String[1];
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String className, String signature, String superName,
                    String[] interfaces) {
                name[0] = className.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD.equals(descriptor)) {
                    flags[0] = true;
                } else if (SUBSCRIBER.equals(descriptor)) {
                    flags[1] = true;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitEnum(String key, String enumDescriptor, String value) {
                            if ("bus".equals(key) && "MOD".equals(value)) {
                                flags[2] = true;
                            }
                        }
                    };
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return flags[0] || flags[1] ? new Found(name[0], flags[0], flags[1], flags[2]) : null;
    }
}
