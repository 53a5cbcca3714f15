/*
 * Checks ParseUtils against real classes of the project. It reads the field lists of DocContent
 * and TableUtils and the documented public methods of Xyj and DocContent. It checks that a class
 * whose source is not under src/main/java is refused. It also checks the helpers that unify type
 * names and clean comment text.
 */
package com.hn.doc;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.*;

import com.hn.doc.xyj.Xyj;
import com.hn.doc.xyj.domain.DocContent;
import com.hn.doc.xyj.parse.ParseUtils;
import com.hn.doc.xyj.parse.MethodParse;
import com.hn.utils.table.TableUtils;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Kept out of the packages parsed: ParseUtils finds a source through its package directory, which
 * test classes of the same package would shadow.
 */
class ParseUtilsTest {

    @Test
    void domainGivesPrivateFieldsWithTypesAndComments() {
        List<String> fields = ParseUtils.domain(DocContent.class).getFieldList().stream()
                .map(f -> f.getName() + " " + f.getType() + " " + f.getComment()).collect(toList());
        // DocContent yields eleven fields. The one at index 3 is requestArgs, with its generic
        // type kept and its Javadoc text as its comment.
        assertEquals(11, fields.size());
        assertEquals("requestArgs List<DocData> 请求参数", fields.get(3));
        // its fields are all static or final
        assertTrue(ParseUtils.domain(TableUtils.class).getFieldList().isEmpty());
    }

    @Test
    void methodGivesDocumentedPublicMethods() throws Exception {
        // main is run with no arguments before the lookups and must finish without throwing.
        ParseUtils.main(new String[0]);
        MethodParse req = ParseUtils.method(Xyj.class, "req");
        assertEquals("实体类转为接口请求参数", req.getDescription());
        assertEquals(Map.of("clazz", "实体类，源码需在src/main/java下"), req.getParams());
        // An unknown method name gives null rather than an exception.
        assertNull(ParseUtils.method(Xyj.class, "none"));
        // no static create(), no getters (no Javadoc)
        assertEquals(6, ParseUtils.method(DocContent.class).size());
    }

    @Test
    void sourceNotUnderSrcMainJavaIsRefused() {
        // a test class: its package directory is under target/test-classes
        assertThrows(IllegalArgumentException.class, () -> ParseUtils.domain(ParseUtilsTest.class));
        assertThrows(IllegalArgumentException.class, () -> ParseUtils.method(ParseUtilsTest.class));
    }

    @Test
    void typeRulesAndCommentCleaning() {
        String[] types = {"java.util.Date", "date", "Long", "long", "java.lang.INTEGER", "int", "BigDecimal", "double",
                "List<String>", "unkown"};
        // The array holds input and expected pairs, so each step of two compares
        // unifyType(types[i]) with types[i + 1], for example java.lang.INTEGER to int and
        // List<String> to unkown. The input is the failure message.
        for (int i = 0; i < types.length; i += 2) {
            assertEquals(types[i + 1], ParseUtils.unifyType(types[i]), types[i]);
        }
        // A List counts by its raw type even with a generic argument, while a Map and an array do
        // not.
        assertTrue(ParseUtils.isCollectionType("java.util.List<com.a.User>"));
        assertFalse(ParseUtils.isCollectionType("Map<String, Object>"));
        assertFalse(ParseUtils.isCollectionType("String[]"));
        // The newlines, the leading asterisk, the asterisk inside the text and the outer spaces
        // are removed, but the space between the words stays.
        assertEquals("用户 名", ParseUtils.cleanCommentContent("\n     * 用户 *名\n     "));
    }
}
