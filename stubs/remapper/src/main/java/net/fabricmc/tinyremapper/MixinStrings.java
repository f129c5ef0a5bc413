package net.fabricmc.tinyremapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Stand-in for tiny-remapper's Mixin support: a mixin's {@code @Shadow}/{@code @Overwrite} members take
 * their target class's names, and the {@code method} strings of its injectors and its string targets are renamed.
 */
final class MixinStrings {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final Set<String> SHADOWS = Set.of("Lorg/spongepowered/asm/mixin/Shadow;", "Lorg/spongepowered/asm/mixin/Overwrite;");
    private static final Set<String> INJECTORS = Set.of("Inject", "Redirect", "ModifyArg", "ModifyArgs", "ModifyVariable", "ModifyConstant")
        .stream().map(name -> "Lorg/spongepowered/asm/mixin/injection/" + name + ";").collect(Collectors.toSet());

    private final HierarchyRemapper remapper;

    MixinStrings(HierarchyRemapper remapper) {
        this.remapper = remapper;
    }

    /** Maps a mixin's shadowed and overwritten members like the target class's (before any class is renamed). */
    void registerShadows(ClassNode node) {
        List<String> targets = targets(node);
        if (targets.isEmpty()) {
            return;
        }
        for (FieldNode field : node.fields) {
            if (has(field.visibleAnnotations, field.invisibleAnnotations, SHADOWS) != null) {
                String key = field.name + ":" + field.desc;
                targets.stream().map(target -> remapper.resolve(target, key, remapper.fields))
                    .filter(name -> name != null).findFirst().ifPresent(name -> remapper.fields.put(node.name + "." + key, name));
            }
        }
        for (MethodNode method : node.methods) {
            if (has(method.visibleAnnotations, method.invisibleAnnotations, SHADOWS) != null) {
                String key = method.name + method.desc;
                targets.stream().map(target -> remapper.resolve(target, key, remapper.methods))
                    .filter(name -> name != null).findFirst().ifPresent(name -> remapper.methods.put(node.name + "." + key, name));
            }
        }
    }

    /** Renames the injectors' method strings ({@code name} or {@code name(desc)}) and {@code @Mixin(targets)}. */
    void renameSelectors(ClassNode node) {
        List<String> targets = targets(node);
        if (targets.isEmpty()) {
            return;
        }
        AnnotationNode mixin = has(node.visibleAnnotations, node.invisibleAnnotations, Set.of(MIXIN));
        rename(mixin, "targets", name -> remapper.map(name.replace('.', '/')).replace('/', name.indexOf('.') >= 0 ? '.' : '/'));
        for (MethodNode method : node.methods) {
            rename(has(method.visibleAnnotations, method.invisibleAnnotations, INJECTORS), "method", selector -> {
                // Only name and name(desc) forms are parsed; in an owner-prefixed selector such as
                // Lpkg/Cls;name(desc) the name part is not found and stays unchanged, unlike in
                // tiny-remapper's Mixin support.
                int paren = selector.indexOf('(');
                String name = paren < 0 ? selector : selector.substring(0, paren);
                String desc = paren < 0 ? null : selector.substring(paren);
                for (String target : targets) {
                    String mapped = desc == null ? remapper.resolve(target, name, remapper.methodNames)
                        : remapper.resolve(target, name + desc, remapper.methods);
                    if (mapped != null) {
                        name = mapped;
                        break;
                    }
                }
                return desc == null ? name : name + remapper.mapMethodDesc(desc);
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static void rename(AnnotationNode annotation, String key, UnaryOperator<String> renamer) {
        if (annotation == null || annotation.values == null) {
            return;
        }
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key) && annotation.values.get(i + 1) instanceof List<?> list) {
                ((List<Object>) list).replaceAll(value -> value instanceof String text ? renamer.apply(text) : value);
            }
        }
    }

    /** The internal names (source names) of the classes a mixin targets; empty for other classes. */
    private static List<String> targets(ClassNode node) {
        List<String> targets = new ArrayList<>();
        AnnotationNode mixin = has(node.visibleAnnotations, node.invisibleAnnotations, Set.of(MIXIN));
        if (mixin != null && mixin.values != null) {
            for (int i = 0; i < mixin.values.size(); i += 2) {
                if (mixin.values.get(i + 1) instanceof List<?> list) {
                    for (Object value : list) {
                        if (value instanceof Type type) {
                            targets.add(type.getInternalName());
                        } else if (value instanceof String name) {
                            targets.add(name.replace('.', '/'));
                        }
                    }
                }
            }
        }
        return targets;
    }

    private static AnnotationNode has(List<AnnotationNode> visible, List<AnnotationNode> invisible, Set<String> descs) {
        for (List<AnnotationNode> list : Arrays.asList(visible, invisible)) {
            if (list != null) {
                for (AnnotationNode annotation : list) {
                    if (descs.contains(annotation.desc)) {
                        return annotation;
                    }
                }
            }
        }
        return null;
    }
}
