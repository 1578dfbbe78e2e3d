/*
 * Collects candidate class names into a sorted set from three sources: the classpath resources of
 * the prefix's package, the code location of base (or of this class), and the dex entries of the
 * installed apk. Each name is then kept only if it starts with the prefix, has no '$', loads, fits
 * base, and is neither an interface nor abstract. An exception in the classpath scans is printed
 * and the dex scan still runs. A class that fails to load is skipped.
 */
package com.lorrazo.ba.app;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 找出app中名字以指定前缀开头的类：在设备上读取apk的dex，在普通JVM(测试)中读取
 * 类路径上该包所在的目录和jar。
 */
public class PluginScanner {

    /**
     * 返回名字以 prefix 开头、可赋给 base（base为null时不限）的具体类，按类名排序
     */
    public static List<Class> findClasses(Context ctx, String prefix, Class base) {
        ClassLoader cl = PluginScanner.class.getClassLoader();
        Set<String> names = new TreeSet<String>();
        // Example: prefix "com.a.plugin.Ct" gives "com/a/plugin"; a prefix with no dot gives "".
        String pkgPath = prefix.substring(0, Math.max(prefix.lastIndexOf('.'), 0)).replace('.', '/');
        try {
            Enumeration<URL> urls = cl.getResources(pkgPath);
            while (urls.hasMoreElements())
                scanLocation(urls.nextElement(), pkgPath, names);
            // The code source root is scanned with an empty package, so directory scanning builds
            // full class names from the root down.
            CodeSource cs = (base != null ? base : PluginScanner.class).getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null)
                scanLocation(cs.getLocation(), "", names);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a device sourceDir is the apk path; in a plain JVM the earlier classpath scans supply
        // the names.
        if (ctx != null && ctx.getApplicationInfo() != null && ctx.getApplicationInfo().sourceDir != null)
            scanDex(ctx.getApplicationInfo().sourceDir, names);

        List<Class> result = new ArrayList<Class>();
        for (String name : names) {
            // '$' rules out nested and anonymous classes.
            if (!name.startsWith(prefix) || name.contains("$")) continue;
            try {
                // Passing false means static initializers do not run for classes that are then
                // rejected.
                Class c = Class.forName(name, false, cl);
                // Because && binds tighter than ||, base itself and classes not assignable to it
                // are rejected only when base is non-null, while interfaces and abstract classes
                // are always rejected.
                if (base != null && (c == base || !base.isAssignableFrom(c))
                        || c.isInterface() || Modifier.isAbstract(c.getModifiers()))
                    continue;
                result.add(c);
            } catch (Throwable e) {
                // 不能加载的类跳过
            }
        }
        return result;
    }

    private static void scanLocation(URL url, String pkgPath, Set<String> names) throws Exception {
        // URL paths encode characters such as spaces (%20), and File needs the decoded path.
        String path = URLDecoder.decode(url.getPath(), "UTF-8");
        if ("file".equals(url.getProtocol())) {
            File f = new File(path);
            if (f.isDirectory()) {
                // Example: pkgPath "com/a/plugin" gives the prefix "com.a.plugin.", so Foo.class
                // becomes com.a.plugin.Foo.
                scanDir(f, pkgPath.length() > 0 ? pkgPath.replace('/', '.') + "." : "", names);
            } else if (f.isFile() && path.endsWith(".jar")) {
                scanJar(f, names);
            }
        } else if ("jar".equals(url.getProtocol())) {
            int sep = path.indexOf("!/");
            // Example: a jar URL path "file:/x/lib.jar!/com/a" gives "/x/lib.jar".
            String jarPath = path.substring(path.startsWith("file:") ? 5 : 0, sep < 0 ? path.length() : sep);
            scanJar(new File(jarPath), names);
        }
    }

    private static void scanDir(File dir, String pkg, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory())
                scanDir(f, pkg + f.getName() + ".", names);
            else if (f.getName().endsWith(".class"))
                names.add(pkg + f.getName().substring(0, f.getName().length() - 6));
        }
    }

    private static void scanJar(File file, Set<String> names) throws Exception {
        if (!file.isFile()) return;
        JarFile jar = new JarFile(file);
        try {
            Enumeration<JarEntry> en = jar.entries();
            while (en.hasMoreElements()) {
                String n = en.nextElement().getName();
                if (n.endsWith(".class"))
                    names.add(n.substring(0, n.length() - 6).replace('/', '.'));
            }
        } finally {
            jar.close();
        }
    }

    @SuppressWarnings("deprecation")
    private static void scanDex(String apkPath, Set<String> names) {
        // Only an existing .apk file is read for dex entries.
        if (!apkPath.endsWith(".apk") || !new File(apkPath).isFile()) return;
        try {
            dalvik.system.DexFile dex = new dalvik.system.DexFile(apkPath);
            try {
                Enumeration<String> en = dex.entries();
                while (en.hasMoreElements())
                    names.add(en.nextElement());
            } finally {
                dex.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
