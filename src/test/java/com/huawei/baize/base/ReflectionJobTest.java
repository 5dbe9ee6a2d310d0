/*
 * Tests reading and writing a private field by reflection, and scanning packages for classes. The
 * recursive scan is expected to reach classes in sub-packages.
 */
package com.huawei.baize.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.baize.base.function.TripleConsumer;
import com.huawei.baize.base.reflect.BeanReflectUtils;
import com.huawei.baize.base.reflect.ClassFindUtils;
import com.huawei.baize.base.string.StringCheckUtils;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ReflectionJobTest {
    /**
     * The field is private with no accessors, so only reflection can read or change it.
     */
    static class Bean {
        private String name = "before";
    }

    @Test
    void getsAndSetsPrivateFields() throws Exception {
        Bean bean = new Bean();
        assertEquals("before", BeanReflectUtils.getFieldValue(bean, "name"));
        BeanReflectUtils.setFieldValue(bean, "name", "after");
        assertEquals("after", bean.name);
    }

    @Test
    void scansPackagesForClasses() {
        // A scan of a single package must still find a class declared directly in it.
        Set<Class<?>> classes = ClassFindUtils.getClasses("com.huawei.baize.base.function");
        assertTrue(classes.contains(TripleConsumer.class), classes.toString());
        assertTrue(ClassFindUtils.getClassesRecursive("com.huawei.baize.base").contains(StringCheckUtils.class));
    }
}
