/*
 * Javassist visits every method call of the class, each call's key is looked up in the manifest,
 * and swazzle reports whether any call was rewritten.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Rewrites the method calls of a class that match a rule of the manifest into calls of the rule's hook,
 * where the hook class is in the class pool.
 */
public class Swazzler {
    private final SwazzleManifest manifest;
    private final ClassPool classPool;

    public Swazzler(Context context, SwazzleManifest manifest, ClassPool classPool) {
        this.manifest = manifest;
        this.classPool = classPool;
    }

    /**
     * @return whether the class changed
     */
    public boolean swazzle(CtClass ctClass) throws CannotCompileException {
        // A one-element array lets the anonymous editor set the flag, since captured locals must
        // be effectively final.
        final boolean[] changed = {false};
        ctClass.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall call) throws CannotCompileException {
                // The key is owner, name and descriptor run together, e.g. "java.net.URL" +
                // "openConnection" + "()Ljava/net/URLConnection;".
                String hook = manifest.getHooks().get(call.getClassName() + "." + call.getMethodName() + call.getSignature());
                if (hook == null)
                    return;
                String hookClass = hook.substring(0, hook.lastIndexOf('.'));
                // Skipping calls inside the hook class keeps the hook's own call of the original
                // method from being rewritten into a call to itself.
                if (!hookClass.equals(ctClass.getName()) && classPool.getOrNull(hookClass) != null) {
                    // An instance call becomes "$_ = a.B.m($0, $$);", which passes the receiver
                    // and then the arguments; a static call has no receiver and becomes "$_ =
                    // a.B.m($$);".
                    call.replace(String.format("$_ = %s(%s$$);", hook, isStatic(call) ? "" : "$0, "));
                    changed[0] = true;
                }
            }
        });
        return changed[0];
    }

    private static boolean isStatic(MethodCall call) throws CannotCompileException {
        try {
            return Modifier.isStatic(call.getMethod().getModifiers());
        } catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
    }
}
