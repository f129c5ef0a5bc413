package net.fabricmc.tinyremapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;

/**
 * Stand-in for tiny-remapper's renaming: class, field and method names of one Tiny v2 file, members
 * resolved through the class hierarchy of the input and classpath jars (inherited and overriding members).
 */
final class HierarchyRemapper extends Remapper {
    private final Map<String, String> classes = new HashMap<>();
    /** owner.name+desc, owner.name:desc and owner.name (methods by name alone), all in the source names. */
    final Map<String, String> methods = new HashMap<>();
    final Map<String, String> fields = new HashMap<>();
    final Map<String, String> methodNames = new HashMap<>();
    /** Per class: super class and interfaces, then member keys (name+desc for methods, name:desc for fields) and access. */
    private final Map<String, List<String>> supers = new HashMap<>();
    private final Map<String, Map<String, Integer>> members = new HashMap<>();
    private final Map<String, String> resolved = new HashMap<>();

    HierarchyRemapper(Path tiny, String from, String to) throws IOException {
        List<String[]> lines = Files.readAllLines(tiny).stream().map(line -> line.split("\t", -1)).toList();
        String[] header = lines.get(0);
        // Only Tiny v2 is accepted here; tiny-remapper's own reader also takes Tiny v1 files.
        if (header.length < 5 || !header[0].equals("tiny") || !header[1].equals("2")) {
            throw new IOException("not a Tiny v2 file: " + tiny);
        }
        List<String> spaces = List.of(header).subList(3, header.length);
        int fromIndex = spaces.indexOf(from);
        int toIndex = spaces.indexOf(to);
        if (fromIndex < 0 || toIndex < 0) {
            throw new IllegalArgumentException("name space not in " + tiny + ": " + (fromIndex < 0 ? from : to));
        }
        Map<String, String[]> byFirst = new HashMap<>();
        for (String[] line : lines) {
            if (line[0].equals("c")) {
                byFirst.put(line[1], line);
            }
        }
        Remapper toFrom = new Remapper() {
            @Override
            public String map(String name) {
                String[] line = byFirst.get(name);
                return line == null ? name : column(line, 1, fromIndex);
            }
        };
        String[] owner = null;
        for (String[] line : lines.subList(1, lines.size())) {
            if (line[0].equals("c")) {
                owner = line;
                classes.put(column(line, 1, fromIndex), column(line, 1, toIndex));
            } else if (owner != null && line.length > 3 && line[0].isEmpty() && (line[1].equals("m") || line[1].equals("f"))) {
                String prefix = column(owner, 1, fromIndex) + "." + column(line, 3, fromIndex);
                String target = column(line, 3, toIndex);
                if (line[1].equals("m")) {
                    methods.put(prefix + toFrom.mapMethodDesc(line[2]), target);
                    methodNames.put(prefix, target);
                } else {
                    fields.put(prefix + ":" + toFrom.mapDesc(line[2]), target);
                }
            }
        }
    }

    /** A name space's column; an empty one takes the first name space's name. */
    private static String column(String[] line, int first, int index) {
        String name = line[first + index];
        return name.isEmpty() ? line[first] : name;
    }

    /** Records a class's place in the hierarchy (source names). */
    void addClass(String entry, byte[] bytes) {
        if (bytes == null || !entry.endsWith(".class")) {
            return;
        }
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            private Map<String, Integer> own;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                List<String> up = new ArrayList<>();
                if (superName != null) {
                    up.add(superName);
                }
                up.addAll(List.of(interfaces));
                supers.put(name, up);
                members.put(name, own = new HashMap<>());
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                own.put(name + ":" + descriptor, access);
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                own.put(name + descriptor, access);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /**
     * The target name of member {@code key} seen from {@code owner}: the mapping of the first class up the
     * hierarchy (owner, super classes, interfaces) that lists it; null when none does. A private member
     * declared by the owner itself is not looked up in its super types.
     */
    String resolve(String owner, String key, Map<String, String> table) {
        String cacheKey = (table == methods ? "m " : table == fields ? "f " : "n ") + owner + "." + key;
        if (resolved.containsKey(cacheKey)) {
            return resolved.get(cacheKey);
        }
        String name = table.get(owner + "." + key);
        Integer access = members.getOrDefault(owner, Map.of()).get(key);
        if (name == null && (access == null || (access & Opcodes.ACC_PRIVATE) == 0)) {
            name = walk(owner, key, table, new HashSet<>());
        }
        resolved.put(cacheKey, name);
        return name;
    }

    private String walk(String owner, String key, Map<String, String> table, Set<String> seen) {
        for (String up : supers.getOrDefault(owner, List.of())) {
            if (seen.add(up)) {
                String name = table.get(up + "." + key);
                if (name == null) {
                    name = walk(up, key, table, seen);
                }
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /** A mapped class, or an inner class of a mapped class (its outer class renamed), or the name itself. */
    @Override
    public String map(String internalName) {
        String name = classes.get(internalName);
        if (name != null) {
            return name;
        }
        int inner = internalName.lastIndexOf('$');
        return inner > 0 ? map(internalName.substring(0, inner)) + internalName.substring(inner) : internalName;
    }

    @Override
    public String mapMethodName(String owner, String name, String descriptor) {
        if (name.startsWith("<") || owner.startsWith("[")) {
            return name;
        }
        String mapped = resolve(owner, name + descriptor, methods);
        return mapped == null ? name : mapped;
    }

    @Override
    public String mapFieldName(String owner, String name, String descriptor) {
        String mapped = resolve(owner, name + ":" + descriptor, fields);
        return mapped == null ? name : mapped;
    }

    @Override
    public String mapRecordComponentName(String owner, String name, String descriptor) {
        return mapFieldName(owner, name, descriptor);
    }

    /** Renames every class of the input; other entries are kept as they are. */
    Map<String, byte[]> remapAll(Map<String, byte[]> entries) {
        MixinStrings mixins = new MixinStrings(this);
        Map<String, ClassNode> nodes = new LinkedHashMap<>();
        entries.forEach((entry, bytes) -> {
            if (bytes != null && entry.endsWith(".class")) {
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, 0);
                nodes.put(entry, node);
                mixins.registerShadows(node);
            }
        });
        Map<String, byte[]> out = new LinkedHashMap<>();
        entries.forEach((entry, bytes) -> {
            ClassNode node = nodes.get(entry);
            if (node == null) {
                out.put(entry, bytes);
                return;
            }
            mixins.renameSelectors(node);
            ClassWriter writer = new ClassWriter(0);
            node.accept(new ClassRemapper(writer, this) {
                @Override
                protected MethodVisitor createMethodRemapper(MethodVisitor methodVisitor) {
                    return new MethodRemapper(api, methodVisitor, remapper) {
                        @Override
                        public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap, Object... arguments) {
                            super.visitInvokeDynamicInsn(lambdaName(name, descriptor, bootstrap, arguments), descriptor, bootstrap, arguments);
                        }
                    };
                }
            });
            out.put(map(node.name) + ".class", writer.toByteArray());
        });
        return out;
    }

    /** A lambda's method name is that of its functional interface (the call site's return type). */
    private String lambdaName(String name, String descriptor, Handle bootstrap, Object[] arguments) {
        if (!bootstrap.getOwner().equals("java/lang/invoke/LambdaMetafactory") || arguments.length == 0
            || !(arguments[0] instanceof Type method)) {
            return name;
        }
        return mapMethodName(Type.getReturnType(descriptor).getInternalName(), name, method.getDescriptor());
    }
}
