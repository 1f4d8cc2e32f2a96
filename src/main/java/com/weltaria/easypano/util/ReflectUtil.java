/*
 * Collects static reflection helpers: method lookup by exact signature or by case-insensitive
 * name, getter and setter name building, string-to-type conversion, classpath resource paths, and
 * package scanning over directories or jars. Setter calls go from getSetMethod or getSetMethods to
 * invokeSetMethod with a string. That method converts the string by the setter's first parameter
 * type, partly through getAttrValue, and then invokes the setter. Method lookups return null
 * instead of throwing when nothing matches. The class is abstract, has only static members and
 * keeps no state.
 */
package com.weltaria.easypano.util;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 反射工具类
 * 
 * 
 */
public abstract class ReflectUtil {

    /**
     * 根据方法名，获得指定参数的方法 getMethodByName
     * 
     * @param c
     *            类
     * @param methodName
     *            方法名
     * @param paramsClasses
     *            方法参数数组
     * @return 指定的方法
     */
    public static Method getMethod(Class c, String methodName, Class[] paramsClasses) {
        // Looks only at public methods, inherited ones included. A missing method and a denied
        // security check both end in null, so callers must test the result.
        Method m = null;
        try {
            m = c.getMethod(methodName, paramsClasses);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        return m;
    }

    /**
     * 获取 类 中 所有有效的 set 方法.
     * 
     * @param myClass
     * @return
     */
    public static List<Method> getSetMethods(Class myClass) {
        Method[] methods = myClass.getMethods();
        List<Method> sets = new ArrayList<Method>();
        for (Method method : methods) {
            String methodName = method.getName();
            // A method counts when its name is longer than "set" and it takes exactly one
            // parameter. "set" on its own and setters with two arguments are left out.
            if (methodName.startsWith("set")) {
                if (methodName.length() > 3) {
                    if (method.getParameterTypes() != null
                            && method.getParameterTypes().length == 1) {
                        sets.add(method);
                    }
                }
            }
        }
        return sets;
    }

    public static boolean isDbType(Class type) {
        // Tests exact class equality against a fixed list, so a subclass of a listed type gives
        // false. The primitives byte, char and boolean are not in the list.
        return type.equals(int.class) || type.equals(Integer.class) || type.equals(long.class)
                || type.equals(Long.class) || type.equals(String.class) || type.equals(Date.class)
                || type.equals(double.class) || type.equals(Double.class)
                || type.equals(float.class) || type.equals(Float.class) || type.equals(short.class)
                || type.equals(Short.class) || type.equals(Timestamp.class)
                || type.equals(Time.class) || type.equals(URL.class) || type.equals(Blob.class)
                || type.equals(Object.class) || type.equals(Blob.class)
                || type.equals(BigDecimal.class) || type.equals(Clob.class)
                || type.equals(Byte.class);
    }

    /**
     * 获取 方法 根据方法名称
     * 
     * @param c
     * @param methodName
     * @return
     */
    public static Method getMethod(Class c, String methodName) {
        Method s_method = null;
        // Compares names ignoring case and returns the first hit. getMethods returns methods in no
        // set order, so with overloads the method chosen can vary. Returns null when nothing
        // matches.
        Method[] s_methods = c.getMethods();
        for (Method method : s_methods) {
            String _methodName = method.getName();
            if (_methodName.equalsIgnoreCase(methodName)) {
                s_method = method;
                break;
            }
        }
        return s_method;
    }

    /**
     * 获取 方法 中，已 设置过的属性名
     * 
     * @param method
     * @return
     */
    public static String getSettedPropertyName(Method method) {
        // Strips "set" and lowercases only the next letter: setPanoName gives panoName and setURL
        // gives uRL. "set" alone, and names without the prefix, give null.
        String mName = method.getName();
        if (mName.startsWith("set")) {
            String ret = "";
            if (mName.length() > 3) {
                ret += mName.substring(3, 4).toLowerCase();
                ret += mName.substring(4);
                return ret;
            }
            return null;
        }
        return null;
    }

    /**
     * 根据属性默认生成并获取类的set方法
     * 
     * @param c
     * @param fieldName
     * @param paramsClasses
     * @return
     */
    public static Method getSetMethod(Class c, String fieldName, Class[] paramsClasses) {
        String setMethdName = getSetMethodName(fieldName);
        return getMethod(c, setMethdName, paramsClasses);
    }

    /**
     * 根据属性默认生成set方法名称
     * 
     * @param name
     * @return
     */
    public static String getSetMethodName(String name) {
        // Uppercases only the first letter, so panoName gives setPanoName. An empty name throws
        // StringIndexOutOfBoundsException.
        return "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    public static Method getSetMethod(Class c, String fieldName) {
        // Matches by name ignoring case and parameters, so an overloaded setter yields whichever
        // one getMethods lists first.
        return getMethod(c, getSetMethodName(fieldName));
    }

    /**
     * 根据属性默认生成get方法名
     * 
     * @param name
     * @return
     */
    public static String getGetMethodName(String name) {
        return "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    public static String getGetMethodNameByType(String name, Class type) {
        // Only boolean and Boolean take the is prefix, so recommend gives isRecommend. Every other
        // type falls back to the get form.
        if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            return "is" + name.substring(0, 1).toUpperCase() + name.substring(1);
        } else {
            return getGetMethodName(name);
        }
    }

    /**
     * 根据属性默认生成并获取类的get方法
     * 
     * @param c
     * @param fieldName
     * @param paramsClasses
     * @return
     */
    public static Method getGetMethod(Class c, String fieldName, Class[] paramsClasses) {
        // Uses exact-signature lookup, where a null parameter array is treated as empty, as it is
        // for a no-argument getter.
        String getMethdName = getGetMethodName(fieldName);
        return getMethod(c, getMethdName, paramsClasses);
    }

    /**
     * 根据属性及其类型默认生成并获取类的get方法
     * 
     * @param c
     * @param fieldName
     * @param type
     * @return
     */
    public static Method getGetMethodByType(Class c, String fieldName, Class type) {
        // The derived name goes through the case-insensitive lookup that ignores parameters, and
        // the result is null when no method is found.
        String getMethdName = getGetMethodNameByType(fieldName, type);
        return getMethod(c, getMethdName);
    }

    public static Method getGetMethod(Class c, String fieldName) {
        return getMethod(c, getGetMethodName(fieldName));
    }

    /**
     * 对 对象的Set方法，执行指定值
     * 
     * @param method
     * @param obj
     * @param paramValue
     */
    public static void invokeSetMethod(Method method, Object obj, String paramValue) {
        // Only the first parameter type decides the conversion. Types without a branch here pass
        // null on to invoke.
        if (method.getParameterTypes() != null && method.getParameterTypes().length >= 1) {
            Object paramValueObj = null;
            Class s_param_class = method.getParameterTypes()[0];
            if (s_param_class == String.class) {
                paramValueObj = paramValue;
            } else if (s_param_class == int.class) {
                // Primitive numbers are parsed directly, and text that does not parse throws
                // NumberFormatException before the setter runs.
                paramValueObj = Integer.parseInt(paramValue);
            } else if (s_param_class == double.class) {
                paramValueObj = Double.parseDouble(paramValue);
            } else if (s_param_class == long.class) {
                paramValueObj = Long.parseLong(paramValue);
            } else if (s_param_class == Boolean.class || s_param_class == boolean.class) {
                // This branch never fails: only "true", in any case, gives true, and anything
                // else, null included, gives false.
                paramValueObj = Boolean.parseBoolean(paramValue);
            } else if (s_param_class == Date.class) {
                DateFormat s_formatter;
                Date s_dateValue = null;
                // The pattern expects year-month-day, a space, then hours, minutes and seconds,
                // with kk reading hours as 1 to 24. A new formatter per call avoids sharing
                // SimpleDateFormat, which is not thread-safe.
                s_formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                try {
                    s_dateValue = s_formatter.parse(paramValue);
                } catch (ParseException e) {
                    // Unparseable text becomes a null date, so the setter still runs and receives
                    // null.
                    s_dateValue = null;
                }
                paramValueObj = s_dateValue;
            } else if (s_param_class == Integer.class || s_param_class == Long.class
                    || s_param_class == float.class || s_param_class == Float.class
                    || s_param_class == short.class || s_param_class == Short.class
                    || s_param_class == Double.class) {
                // Wrapper types, float and short go through getAttrValue, which also throws
                // NumberFormatException on bad text.
                paramValueObj = getAttrValue(s_param_class, paramValue);
            }
            invokeSetMethod(method, obj, paramValueObj);
        }
    }

    public static void invokeSetMethod(Method method, Object obj, Object value) {
        try {
            // Failures are rethrown unchecked, so the caller learns that the setter did not run. A
            // null for a primitive parameter fails here with IllegalArgumentException.
            method.invoke(obj, value);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalAccessException e) {
            // Checked reflection failures are wrapped. For an exception thrown by the setter
            // itself, the cause is unwrapped, so callers find the setter's own exception inside
            // the RuntimeException.
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public static boolean isSimpleType(Class cls) {
        // Exact equality against a fixed list of primitives, wrappers and String, so byte, char,
        // arrays and other classes give false.
        return cls.equals(long.class) || cls.equals(int.class) || cls.equals(float.class)
                || cls.equals(double.class) || cls.equals(short.class) || cls.equals(boolean.class)
                || cls.equals(Integer.class) || cls.equals(Float.class)
                || cls.equals(Double.class) || cls.equals(Short.class)
                || cls.equals(Boolean.class) || cls.equals(String.class);

    }

    public static Object getAttrValue(Class cls, String value) {
        Object o = null;
        // Primitives are parsed to boxed values, so (int.class, "42") gives Integer 42. Wrapper
        // targets are built from the string, and any number that does not parse throws
        // NumberFormatException.
        if (cls.equals(int.class)) {
            o = Integer.parseInt(value);
        } else if (cls.equals(float.class)) {
            o = Float.parseFloat(value);
        } else if (cls.equals(long.class)) {
            o = Long.parseLong(value);
        } else if (cls.equals(double.class)) {
            o = Double.parseDouble(value);
        } else if (cls.equals(short.class)) {
            o = Short.parseShort(value);
        } else if (cls.equals(boolean.class)) {
            o = Boolean.parseBoolean(value);
        } else if (cls.equals(Integer.class)) {
            o = new Integer(value);
        } else if (cls.equals(Long.class)) {
            o = Long.valueOf(value);
        } else if (cls.equals(Float.class)) {
            o = new Float(value);
        } else if (cls.equals(Double.class)) {
            o = new Double(value);
        } else if (cls.equals(Short.class)) {
            o = new Short(value);
        } else if (cls.equals(Boolean.class)) {
            o = new Boolean(value);
        } else if (cls.equals(Class.class)) {
            // A Class target is loaded by name. A failure is logged, and null is returned instead
            // of throwing.
            try {
                o = Class.forName(value);
            } catch (Exception e) {
                Log.e("ReflectUtil", "Class forName fail:" + value, e);
            }
        } else {
            // Any other target type, String included, gets the input string itself.
            o = value;
        }

        return o;
    }

    public static String getPath(String bean) {
        // Tries the thread's context loader first and the class's own loader second. With neither,
        // the name comes back unchanged rather than as a path.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null)
            classLoader = ReflectUtil.class.getClassLoader();
        if (classLoader == null)
            return bean;
        // The resource must exist, because getResource gives null when it is missing and getPath
        // on that throws NullPointerException.
        return classLoader.getResource(bean).getPath();
    }

    public static String getProjectPath() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null)
            classLoader = ReflectUtil.class.getClassLoader();
        // Keeps the part of the stg resource path before the first "webroot":
        // /srv/app/webroot/WEB-INF/classes/stg gives /srv/app/. Without stg or without webroot in
        // the path, a NullPointerException or StringIndexOutOfBoundsException follows.
        String path = classLoader.getResource("stg").getPath();
        int pos = path.indexOf("webroot");
        return path.substring(0, pos);
    }

    public static String getClassPath(String bean) {
        // The prefix test ignores case but the cut uses a fixed length, so CLASSPATH:conf.xml and
        // classpath:conf.xml both become conf.xml.
        if (bean.toLowerCase().startsWith("classpath:")) {
            bean = bean.substring("classpath:".length());
        }
        return getPath(bean);
    }

    public static Class getBigClass(Class cls) {
        // Maps the six primitive types handled here to their wrappers. Every other class, byte and
        // char included, comes back unchanged.
        if (cls.equals(int.class)) {
            return Integer.class;
        } else if (cls.equals(float.class)) {
            return Float.class;
        } else if (cls.equals(long.class)) {
            return Long.class;
        } else if (cls.equals(double.class)) {
            return Double.class;
        } else if (cls.equals(short.class)) {
            return Short.class;
        } else if (cls.equals(boolean.class)) {
            return Boolean.class;
        } else {
            return cls;
        }
    }

    /**
     * Class name convert to class object.
     * 
     * @param className
     * @return
     * @throws Exception
     */
    public static Class getClassByName(String className) throws Exception {
        // Only the keyword names match ignoring case: Int.class gives int.class and map.class
        // gives HashMap. Anything else goes to Class.forName in its original case and throws
        // ClassNotFoundException when the class is not found.
        String lname = className.toLowerCase();
        if (lname.equals("int.class")) {
            return int.class;
        } else if (lname.equals("float.class")) {
            return float.class;
        } else if (lname.equals("double.class")) {
            return double.class;
        } else if (lname.equals("long.class")) {
            return long.class;
        } else if (lname.equals("short.class")) {
            return short.class;
        } else if (lname.equals("boolean.class")) {
            return boolean.class;
        } else if (lname.equals("map.class")) {
            return HashMap.class;
        } else if (lname.equals("list.class")) {
            return ArrayList.class;
        } else {
            return Class.forName(className);
        }
    }

    public static Set<Class<?>> getClasses(String pack, ClassLoader classLoader) {
        // class类的集合
        Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
        // 获取包的名字 并进行替换
        String packageName = pack;
        // Dots become slashes so the package can be requested from the loader as a resource
        // directory, with com.a.b becoming com/a/b. Every matching directory or jar on the
        // classpath is visited.
        String packageDirName = packageName.replace('.', '/');
        // 定义一个枚举的集合 并进行循环来处理这个目录下的things
        Enumeration<URL> dirs;
        try {
            // An IOException while listing or decoding stops the scan, and the classes collected
            // so far are returned.
            dirs = classLoader.getResources(packageDirName);
            // 循环迭代下去
            while (dirs.hasMoreElements()) {
                // 获取下一个元素
                URL url = dirs.nextElement();

                // 得到协议的名称
                String protocol = url.getProtocol();

                // 如果是以文件的形式保存在服务器上

                if ("file".equals(protocol)) {
                    // 获取包的物理路径
                    String filePath = URLDecoder.decode(url.getFile(), "UTF-8");
                    // 以文件的方式扫描整个包下的文件 并添加到集合中
                    getClassesInFile(packageName, filePath, classLoader, classes);

                } else if ("jar".equals(protocol)) {

                    // 定义一个JarFile

                    JarFile jar;

                    // Only file and jar URLs are scanned, and other protocols are passed over. A
                    // jar that cannot be opened is reported and skipped.
                    try {

                        // 获取jar

                        jar = ((JarURLConnection) url.openConnection()).getJarFile();

                        // 从此jar包 得到一个枚举类

                        Enumeration<JarEntry> entries = jar.entries();

                        // 同样的进行循环迭代

                        while (entries.hasMoreElements()) {

                            // 获取jar里的一个实体 可以是目录 和一些jar包里的其他文件 如META-INF等文件

                            JarEntry entry = entries.nextElement();

                            String name = entry.getName();

                            // 如果是以/开头的

                            if (name.charAt(0) == '/') {

                                // 获取后面的字符串

                                name = name.substring(1);

                            }

                            // 如果前半部分和定义的包名相同

                            if (name.startsWith(packageDirName + "/")) {

                                // A matching entry always contains a slash, so packageName is
                                // reset to that entry's directory in dotted form, which also
                                // covers subpackages.
                                int idx = name.lastIndexOf('/');

                                // 如果含有"/" 取其所在的包

                                if (idx != -1) {

                                    // 获取包名 把"/"替换成"."

                                    packageName = name.substring(0, idx).replace('/', '.');

                                }

                                // Worked example: com/a/b/C.class has the directory com/a/b of
                                // length 7, so the name is cut from index 8 to the length minus
                                // six, giving C and then com.a.b.C.
                                if (name.endsWith(".class") && !entry.isDirectory()) {
                                    // 如果是一个.class文件 而且不是目录
                                    // 去掉后面的".class" 获取真正的类名
                                    String className = name
                                            .substring(packageName.length() + 1, name.length() - 6);
                                    try {
                                        // 添加到classes

                                        if (packageName.length() != 0)
                                            className = packageName + "." + className;

                                        // loadClass does not run static initializers. A class that
                                        // cannot be found is reported and skipped.
                                        classes.add(classLoader.loadClass(className));

                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The LinkedHashSet keeps discovery order and drops classes found through more than one
        // URL.
        return classes;
    }

    /**
     * 以文件的形式来获取包下的所有Class
     * 
     * @param packageName
     * @param packagePath
     * @param loader
     * @param classes
     */
    public static void getClassesInFile(String packageName, String packagePath, ClassLoader loader,
            Set<Class<?>> classes) {
        // 获取此包的目录 建立一个File
        File dir = new File(packagePath);
        // 如果不存在或者 也不是目录就直接返回
        if (!dir.exists() || !dir.isDirectory()) {
            // A missing path or a plain file adds nothing to the set.
            return;
        }
        // 如果存在 就获取包下的所有文件 包括目录
        File[] dirfiles = dir.listFiles(new FileFilter() {
            // 自定义过滤规则 如果可以循环(包含子目录) 或则是以.class结尾的文件(编译好的java类文件)
            @Override
            public boolean accept(File file) {
                // Keeps subdirectories for recursion and .class files, and ignores everything
                // else.
                return (file.isDirectory()) || (file.getName().endsWith(".class"));
            }
        });
        // 循环所有文件
        for (File file : dirfiles) {
            // 如果是目录 则继续扫描
            if (file.isDirectory()) {
                // Descends by appending the directory name, so com.a plus b gives com.a.b. An
                // empty package starts with the bare directory name.
                getClassesInFile(packageName.length() == 0 ? file.getName()
                        : packageName + "." + file.getName(),
                        file.getAbsolutePath(), loader, classes);
            } else {
                // 如果是java类文件 去掉后面的.class 只留下类名
                String className = file.getName().substring(0, file.getName().length() - 6);
                // Dropping the six characters of ".class" from Foo.class leaves Foo, which is
                // prefixed with the package unless the package is empty.
                try {
                    // 添加到集合中去
                    if (packageName.length() != 0)
                        className = packageName + "." + className;
                    // A class that fails to load is reported and skipped, and the scan goes on
                    // with the rest.
                    classes.add(loader.loadClass(className));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
