// Stand-in for the APM agent that loads this plug-in: its weaver. Classes of the plug-in jar marked @Weaving
// are templates, woven into the library class of the same name when it loads; every other class is made
// loadable from the system class loader.
package valvadex.agent.weaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvadex.agent.Logger;

public class Weaver implements ClassFileTransformer {
    static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    static final String SKIP_LOAD = "Lvalvadex/agent/api/weaving/SkipLoad;";
    static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
    /** Added to the names of a template's own inner classes and synthetic methods, and to kept originals. */
    static final String MARK = "$vx";

    final Map<String, ClassNode> templates = new HashMap<String, ClassNode>();
    final Map<String, byte[]> loadable = new HashMap<String, byte[]>();

    public Weaver(String pluginJar) throws IOException {
        Map<String, ClassNode> classes = new HashMap<String, ClassNode>();
        try (JarFile jar = new JarFile(pluginJar)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.getName().endsWith(".class")) {
                    ClassNode node = new ClassNode();
                    try (InputStream in = jar.getInputStream(entry)) {
                        new ClassReader(in).accept(node, 0);
                    }
                    classes.put(node.name, node);
                }
            }
        }
        final Map<String, String> renames = new HashMap<String, String>();
        for (ClassNode node : classes.values()) {
            if (has(node, WEAVING)) {
                templates.put(node.name, node);
                for (MethodNode m : node.methods) {
                    if ((m.access & Opcodes.ACC_SYNTHETIC) != 0 && (m.access & Opcodes.ACC_BRIDGE) == 0) {
                        renames.put(node.name + "." + m.name + m.desc, m.name + MARK);
                    }
                }
            }
        }
        for (ClassNode node : classes.values()) {
            String outer = template(node.name);
            if (outer != null && !has(node, SKIP_LOAD)) {
                renames.put(node.name, outer + MARK + node.name.substring(outer.length()));
            }
        }
        Remapper remapper = new Remapper() {
            public String map(String internalName) {
                String name = renames.get(internalName);
                return name == null ? internalName : name;
            }

            public String mapMethodName(String owner, String name, String descriptor) {
                String mapped = renames.get(owner + "." + name + descriptor);
                return mapped == null ? name : mapped;
            }
        };
        for (ClassNode node : classes.values()) {
            if (has(node, SKIP_LOAD) && template(node.name) != null) {
                continue;
            }
            ClassNode mapped = new ClassNode();
            node.accept(new ClassRemapper(mapped, remapper));
            if (templates.containsKey(node.name)) {
                templates.put(node.name, mapped);
            } else {
                ClassWriter writer = new ClassWriter(0);
                mapped.accept(writer);
                loadable.put(mapped.name, writer.toByteArray());
            }
        }
    }

    /** The template that encloses the named class, or null. */
    String template(String name) {
        for (String t : templates.keySet()) {
            if (name.startsWith(t + "$")) {
                return t;
            }
        }
        return null;
    }

    static boolean has(ClassNode node, String annotation) {
        List<AnnotationNode> all = new ArrayList<AnnotationNode>();
        if (node.invisibleAnnotations != null) {
            all.addAll(node.invisibleAnnotations);
        }
        if (node.visibleAnnotations != null) {
            all.addAll(node.visibleAnnotations);
        }
        for (AnnotationNode a : all) {
            if (a.desc.equals(annotation)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the plug-in's classes that are not templates into a jar for the system class loader. */
    public JarFile writeLoadable() throws IOException {
        File file = File.createTempFile("valvadex-plugin", ".jar");
        file.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : loadable.entrySet()) {
                out.putNextEntry(new JarEntry(e.getKey() + ".class"));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        return new JarFile(file);
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                            byte[] bytes) {
        ClassNode template = className == null || redefined != null ? null : templates.get(className);
        if (template == null) {
            return null;
        }
        try {
            byte[] woven = weave(bytes, template);
            Logger.println("weaver", "woven " + className);
            return woven;
        } catch (Throwable t) {
            Logger.println("weaver", "weaving failed, " + className + " loads unchanged", t);
            return null;
        }
    }

    static byte[] weave(byte[] bytes, ClassNode template) {
        ClassNode lib = new ClassNode();
        new ClassReader(bytes).accept(lib, 0);
        for (FieldNode f : template.fields) {
            if (find(lib.fields, f.name) == null) {
                lib.fields.add(f);
            }
        }
        for (MethodNode m : template.methods) {
            if ((m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || m.name.equals("<init>")) {
                continue;
            }
            MethodNode copy = copy(m);
            if (m.name.equals("<clinit>")) {
                copy.name = MARK + "$clinit";
                copy.access = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC;
                runAfterClinit(lib, copy.name);
                lib.methods.add(copy);
                continue;
            }
            MethodNode original = find(lib.methods, m.name, m.desc);
            if (original != null) {
                copy.access = original.access & ~Opcodes.ACC_SYNTHETIC;
                original.name = original.name + MARK + "$orig";
                original.access = (original.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
                callOriginal(copy, lib.name, original);
            }
            lib.methods.add(copy);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        lib.accept(writer);
        return writer.toByteArray();
    }

    static MethodNode copy(MethodNode m) {
        MethodNode copy = new MethodNode(m.access, m.name, m.desc, m.signature,
                m.exceptions.toArray(new String[0]));
        m.accept(copy);
        return copy;
    }

    /** Each OriginMethod.call*() becomes a call of the kept original with this and the parameters' current values. */
    static void callOriginal(MethodNode m, String owner, MethodNode original) {
        boolean isStatic = (original.access & Opcodes.ACC_STATIC) != 0;
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode) || !((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                continue;
            }
            InsnList call = new InsnList();
            int slot = 0;
            if (!isStatic) {
                call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                slot = 1;
            }
            for (Type t : Type.getArgumentTypes(original.desc)) {
                call.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
                slot += t.getSize();
            }
            call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner,
                    original.name, original.desc, false));
            Type ret = Type.getReturnType(original.desc);
            if (ret.getSort() == Type.VOID) {
                call.add(new InsnNode(Opcodes.ACONST_NULL));
            } else if (ret.getSort() != Type.OBJECT && ret.getSort() != Type.ARRAY) {
                Type boxed = box(ret);
                call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, boxed.getInternalName(), "valueOf",
                        Type.getMethodDescriptor(boxed, ret), false));
            }
            m.instructions.insert(insn, call);
            m.instructions.remove(insn);
        }
    }

    static Type box(Type primitive) {
        switch (primitive.getSort()) {
            case Type.BOOLEAN: return Type.getType(Boolean.class);
            case Type.CHAR: return Type.getType(Character.class);
            case Type.BYTE: return Type.getType(Byte.class);
            case Type.SHORT: return Type.getType(Short.class);
            case Type.INT: return Type.getType(Integer.class);
            case Type.FLOAT: return Type.getType(Float.class);
            case Type.LONG: return Type.getType(Long.class);
            default: return Type.getType(Double.class);
        }
    }

    /** The template's static initializer runs after the class's own. */
    static void runAfterClinit(ClassNode lib, String method) {
        MethodNode clinit = find(lib.methods, "<clinit>", "()V");
        if (clinit == null) {
            clinit = new MethodNode(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
            clinit.instructions.add(new InsnNode(Opcodes.RETURN));
            lib.methods.add(clinit);
        }
        for (AbstractInsnNode insn : clinit.instructions.toArray()) {
            if (insn.getOpcode() == Opcodes.RETURN) {
                clinit.instructions.insertBefore(insn,
                        new MethodInsnNode(Opcodes.INVOKESTATIC, lib.name, method, "()V", false));
            }
        }
    }

    static FieldNode find(List<FieldNode> fields, String name) {
        for (FieldNode f : fields) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    static MethodNode find(List<MethodNode> methods, String name, String desc) {
        for (MethodNode m : methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }
}
