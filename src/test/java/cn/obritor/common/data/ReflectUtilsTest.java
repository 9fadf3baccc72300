/*
 * Tests ReflectUtils on small nested beans: splitting a qualified method name, field order across
 * a class hierarchy, building a bean that merges getter values with Dict extras, and calling
 * numbered getters built from a format pattern.
 */
package cn.obritor.common.data;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.cglib.beans.BeanMap;

import static org.junit.jupiter.api.Assertions.*;

class ReflectUtilsTest {

    /**
     * Superclass whose private field must be listed after Item's own fields.
     */
    static class Base {
        private String name = "base";

        public String getName() {
            return name;
        }
    }

    static class Item extends Base {
        private Long id = 1L;
        private String label;

        public Long getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Numbered getters for "photo%d"; there is no getPhoto4, which the last assertion relies
         * on.
         */
        public String getPhoto1() {
            return "p1";
        }

        public String getPhoto2() {
            return "p2";
        }

        public String getPhoto3() {
            return "p3";
        }

        /**
         * Matches "back_label%d" only after the pattern is turned into upper camel case.
         */
        public String getBackLabel1() {
            return "b1";
        }
    }

    @Test
    void methodNamesResolveToClassAndDeclaredMethod() throws Exception {
        // The last dot splits class from method; a name with no dot throws here, while the lookups
        // below return null for it.
        assertArrayEquals(new String[]{"a.b.Foo", "bar"}, ReflectUtils.extractNames("a.b.Foo.bar"));
        assertThrows(IllegalArgumentException.class, () -> ReflectUtils.extractNames("bar"));
        assertEquals(String.class, ReflectUtils.getClassByMethodName("java.lang.String.length"));
        assertNull(ReflectUtils.getClassByMethodName("length"));
        assertEquals(String.class.getDeclaredMethod("length"), ReflectUtils.getUniqueMethodByName("java.lang.String.length"));
        assertNull(ReflectUtils.getUniqueMethodByName("java.lang.String.none"));
    }

    @Test
    void declaredFieldsListOwnFieldsBeforeSuperclassFields() {
        List<String> names = ReflectUtils.getDeclaredFields(Item.class).stream().map(Field::getName).toList();
        // Own fields come first in declaration order, then the superclass field.
        assertEquals(List.of("id", "label", "name"), names);
    }

    @Test
    void addFieldsJoinsGetterValuesDictsAndOrigin() throws IllegalAccessException {
        Item item = new Item();
        Object bean = ReflectUtils.addFields(item,
                new Dict<>("id", 9L), new Dict<>("label", "from dict"), new Dict<>("extra", 5));
        Map<?, ?> map = BeanMap.create(bean);

        // A non-null getter value beats a Dict with the same key, so id stays 1 rather than 9,
        // while the null label is replaced by the Dict's value.
        assertEquals(1L, map.get("id"));
        assertEquals("from dict", map.get("label"));
        assertEquals("base", map.get("name"));
        assertEquals(5, map.get("extra"));
        // The wrapped object itself is exposed under the key originBean.
        assertSame(item, map.get("originBean"));
    }

    @Test
    void extractFieldValuesIntCallsNumberedGettersInclusive() {
        Item item = new Item();
        assertEquals(List.of("p1", "p2", "p3"), ReflectUtils.extractFieldValuesInt(item, "photo%d", 1, 3, String.class));
        assertEquals(List.of("b1"), ReflectUtils.extractFieldValuesInt(item, "back_label%d", 1, 1, String.class));
        // Asking for 3 to 4 throws because getPhoto4 is missing, rather than returning a partial
        // list.
        assertThrows(RuntimeException.class, () -> ReflectUtils.extractFieldValuesInt(item, "photo%d", 3, 4, String.class));
    }
}
