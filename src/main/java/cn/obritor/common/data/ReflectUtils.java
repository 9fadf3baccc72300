/*
 * Reflection helpers that resolve "class.method" strings, list a class's fields including
 * inherited ones, and call numbered getters in a loop. addFields chains them: getDeclaredFields
 * lists the source object's fields, and genBean generates a CGLIB class with one property per
 * distinct field name plus the Dict keys. BeanMap then fills that class from the dicts, the source
 * object and its getters.
 */
package cn.obritor.common.data;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.cglib.beans.BeanGenerator;
import org.springframework.cglib.beans.BeanMap;

public class ReflectUtils {

    /**
     * The class group is greedy and takes everything up to the last dot, so "a.b.Svc.run" gives
     * class "a.b.Svc" and method "run". "a.b.Svc.run()" does not match, because parentheses fall
     * outside the method group.
     */
    final static Pattern METHOD_PATTERN = Pattern.compile("^(?<class>.*)\\.(?<method>[a-zA-Z0-9_]*)$");

    public static String[] extractNames(String methodName) {
        Matcher m = METHOD_PATTERN.matcher(methodName);
        if (m.matches()) {
            return new String[]{m.group("class"), m.group("method")};
        } else {
            throw new IllegalArgumentException("匹配失败无效的方法名：" + methodName);
        }
    }

    public static Class<?> getClassByMethodName(String methodName) throws ClassNotFoundException {
        Matcher m = METHOD_PATTERN.matcher(methodName);
        String className = m.matches() ? m.group("class") : null;
        return className != null ? Class.forName(className) : null;
    }

    public static Method getUniqueMethodByName(String methodName) throws ClassNotFoundException {
        String[] names = extractNames(methodName);

        Class<?> clz = Class.forName(names[0]);
        // Only methods declared on that class are searched, not inherited ones, and null comes
        // back when none has the name. With overloads, getDeclaredMethods does not fix which one
        // comes first.
        return Arrays.stream(clz.getDeclaredMethods())
                .filter(e -> names[1].equals(e.getName()))
                .findFirst().orElse(null);
    }

    /**
     * The class's own fields come first, then each superclass's in turn. Static fields are
     * included, and a shadowed name appears once per declaring class.
     */
    public static List<Field> getDeclaredFields(Class<?> clz) {
        List<Field> fields = Arrays.stream(clz.getDeclaredFields())
                .collect(Collectors.toList());
        appendParentFields(clz, fields);

        return fields;
    }

    private static void appendParentFields(Class<?> clz, List<Field> list) {
        Class<?> superclass = clz.getSuperclass();
        if (superclass == null) {
            return;
        }
        list.addAll(Arrays.asList(superclass.getDeclaredFields()));
        appendParentFields(superclass, list);
    }

    @SafeVarargs
    private static Object genBean(List<Field> base, Dict<String, Object>... dicts) {
        Set<String> set = new HashSet<>();

        BeanGenerator gen = new BeanGenerator();
        gen.addProperty("originBean", Object.class);

        for (Field field : base) {
            String name = field.getName();
            if (set.contains(name)) {
                continue;
            }

            gen.addProperty(name, field.getType());
            set.add(name);
        }

        for (Dict<String, Object> dict : dicts) {
            String name = dict.getKey();
            if (!set.contains(name)) {
                gen.addProperty(name, dict.getValue() != null ? dict.getValue().getClass() : Object.class);
                set.add(name);
            }
        }

        return gen.create();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @SafeVarargs
    public static Object addFields(Object o, Dict<String, Object>... dicts) throws IllegalAccessException {
        Class<?> clz = o.getClass();
        List<Field> fields = getDeclaredFields(clz);

        BeanMap map = BeanMap.create(genBean(fields, dicts));
        map.putAll(Maps.asMap(dicts));
        map.put("originBean", o);

        // Getter results are copied after the dict values, so a non-null result overrides a dict
        // entry of the same name. Fields without a public get-prefixed getter, such as boolean
        // is-getters, are skipped.
        for (Field f : fields) {
            String fieldName = f.getName();
            try {
                Method method = clz.getMethod("get" + fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1));
                Object result = method.invoke(o);

                if (result != null) {
                    map.put(fieldName, result);
                }
            } catch (NoSuchMethodException | InvocationTargetException ignored) {
            }
        }
        return map.getBean();
    }

    public static <T, R> List<R> extractFieldValues(
            Object o,
            String fieldFormat,
            T start,
            Predicate<T> predicate,
            Function<T, T> change,
            Class<R> resultType
            ) {
        Class<?> clz = o.getClass();
        ArrayList<R> list = new ArrayList<>();
        try {
            // Each value of i fills the placeholders in the getter-name pattern built from
            // fieldFormat. Only methods declared on the object's own class are found, and any
            // lookup or call failure is rethrown wrapped in a RuntimeException.
            for (T i = start;predicate.test(i);i=change.apply(i)) {
                String getterName = String.format("get" + StringUtils.upperHump(fieldFormat), i);
                Method method = clz.getDeclaredMethod(getterName);
                list.add((R) method.invoke(o));
            }
            return list;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static <R> List<R> extractFieldValuesInt(Object o, String fieldFormat, int start, int end, Class<R> resultType) {
        // The end bound is inclusive: start 1 and end 3 call the getter for 1, 2 and 3, while a
        // start above end returns an empty list.
        return extractFieldValues(o, fieldFormat, start, e -> e <= end, e -> e + 1, resultType);
    }
}
