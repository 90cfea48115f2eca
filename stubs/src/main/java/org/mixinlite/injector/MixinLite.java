// Stand-in for the org.mixinlite injector library (not served anywhere): registers @InjectLite and @MethodScope
// with the real Mixin library's injector registry; their injectors write the handler calls into the target
// method's bytecode after Mixin has merged the handlers into the target class.
package org.mixinlite.injector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.code.Injector;
import org.spongepowered.asm.mixin.injection.selectors.ISelectorContext;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.injection.struct.InjectionNodes.InjectionNode;
import org.spongepowered.asm.mixin.injection.struct.Target;
import org.spongepowered.asm.mixin.injection.throwables.InvalidInjectionException;
import org.spongepowered.asm.mixin.transformer.MixinTargetContext;
import org.spongepowered.asm.util.Annotations;

public final class MixinLite {
    private MixinLite() {
    }

    /** Called once by the launcher after Mixin has started and before any mixin config is applied. */
    public static void init() {
        InjectionInfo.register(InjectLiteInfo.class);
        InjectionInfo.register(MethodScopeInfo.class);
    }

    @InjectionInfo.AnnotationType(InjectLite.class)
    @InjectionInfo.HandlerPrefix("lite")
    public static final class InjectLiteInfo extends InjectionInfo {
        public InjectLiteInfo(MixinTargetContext mixin, MethodNode method, AnnotationNode annotation) {
            super(mixin, method, annotation);
        }

        @Override
        protected Injector parseInjector(AnnotationNode annotation) {
            return new ArgsInjector(this, "@InjectLite") {
                @Override
                protected void inject(Target target, InjectionNode node) {
                    requireReturn(Type.VOID_TYPE);
                    InsnList call = loadArgs(target);
                    invokeHandler(call);
                    target.insertBefore(node, call);
                }
            };
        }
    }

    @InjectionInfo.AnnotationType(MethodScope.class)
    @InjectionInfo.HandlerPrefix("scope")
    public static final class MethodScopeInfo extends InjectionInfo {
        public MethodScopeInfo(MixinTargetContext mixin, MethodNode method, AnnotationNode annotation) {
            super(mixin, method, annotation);
        }

        /** The scope opens at the head of the target; the exits are found by the injector. */
        @Override
        protected void readInjectionPoints() {
            AnnotationNode head = new AnnotationNode(Type.getDescriptor(At.class));
            head.visit("value", "HEAD");
            injectionPointAnnotations.add(head);
        }

        @Override
        protected Injector parseInjector(AnnotationNode annotation) {
            String exitName = Annotations.getValue(annotation, "exit");
            return new ArgsInjector(this, "@MethodScope") {
                @Override
                protected void inject(Target target, InjectionNode head) {
                    requireReturn(Type.BOOLEAN_TYPE);
                    MethodNode exit = findExit(exitName);
                    int entered = target.allocateLocal();
                    InsnList enter = loadArgs(target);
                    invokeHandler(enter);
                    enter.add(new VarInsnNode(Opcodes.ISTORE, entered));
                    LabelNode start = new LabelNode();
                    enter.add(start);
                    target.insertBefore(head, enter);

                    // Ranges covered by the exception handler: the body, less the inserted exit calls.
                    List<LabelNode> ranges = new ArrayList<>(List.of(start));
                    for (AbstractInsnNode insn : target.insns.toArray()) {
                        if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) {
                            LabelNode before = new LabelNode();
                            LabelNode after = new LabelNode();
                            InsnList call = callExit(exit, entered);
                            call.insert(before);
                            target.insns.insertBefore(insn, call);
                            target.insns.insert(insn, after);
                            ranges.add(before);
                            ranges.add(after);
                        }
                    }
                    LabelNode end = new LabelNode();
                    LabelNode handler = new LabelNode();
                    target.insns.add(end);
                    ranges.add(end);
                    InsnList rethrow = callExit(exit, entered);
                    rethrow.insert(handler);
                    rethrow.add(new InsnNode(Opcodes.ATHROW));
                    target.insns.add(rethrow);
                    for (int i = 0; i < ranges.size(); i += 2) {
                        if (hasCode(ranges.get(i), ranges.get(i + 1))) {
                            target.method.tryCatchBlocks.add(
                                    new TryCatchBlockNode(ranges.get(i), ranges.get(i + 1), handler, null));
                        }
                    }
                }
            };
        }
    }

    /** Calls a merged handler with this (for an instance target) and a leading part of the target's arguments. */
    private abstract static class ArgsInjector extends Injector {
        ArgsInjector(InjectionInfo info, String annotationType) {
            super(info, annotationType);
        }

        void requireReturn(Type type) {
            if (!returnType.equals(type)) {
                throw new InvalidInjectionException((ISelectorContext) info,
                        annotationType + " handler " + methodNode.name + " must return " + type.getClassName());
            }
        }

        InsnList loadArgs(Target target) {
            checkTargetModifiers(target, true);
            int count = methodArgs.length;
            if (count > target.arguments.length
                    || !Arrays.equals(methodArgs, 0, count, target.arguments, 0, count)) {
                throw new InvalidInjectionException((ISelectorContext) info, annotationType + " handler "
                        + methodNode.name + methodNode.desc + " must take a leading part of the arguments of " + target);
            }
            InsnList insns = new InsnList();
            int local = 0;
            if (!isStatic) {
                insns.add(new VarInsnNode(Opcodes.ALOAD, local++));
            }
            for (Type arg : methodArgs) {
                insns.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), local));
                local += arg.getSize();
            }
            // Room for the pushed arguments above a return value or exception already on the stack.
            target.extendStack().set(local + 2).apply();
            return insns;
        }

        MethodNode findExit(String name) {
            for (MethodNode method : classNode.methods) {
                if (method.name.equals(name) && method.desc.equals("(Z)V")
                        && ((method.access & Opcodes.ACC_STATIC) != 0) == isStatic) {
                    return method;
                }
            }
            throw new InvalidInjectionException((ISelectorContext) info, annotationType + " exit method " + name
                    + "(boolean)" + (isStatic ? ", static," : "") + " not found in " + classNode.name);
        }

        InsnList callExit(MethodNode exit, int entered) {
            InsnList insns = new InsnList();
            if (!isStatic) {
                insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
            }
            insns.add(new VarInsnNode(Opcodes.ILOAD, entered));
            insns.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, classNode.name,
                    exit.name, exit.desc, isInterface));
            return insns;
        }

        static boolean hasCode(LabelNode from, LabelNode to) {
            for (AbstractInsnNode insn = from; insn != null && insn != to; insn = insn.getNext()) {
                if (insn.getOpcode() >= 0) {
                    return true;
                }
            }
            return false;
        }
    }
}
