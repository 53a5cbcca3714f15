/*
 * Reads a class's own Java source with JavaParser to collect documentation data. domain() gathers
 * private instance fields with their types and cleaned comments, and method() gathers public
 * instance methods with their Javadoc description and @param texts. Both find the source by
 * rewriting the compiled class's resource URL from target/classes/ to src/main/java/, so they need
 * the sources in that layout. unifyType and isCollectionType turn the type strings JavaParser
 * reports into simple type names and a collection check.
 */
package com.hn.doc.xyj.parse;

import cn.hutool.core.io.FileUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.hn.doc.xyj.Xyj;
import com.hn.utils.AssertUtils;
import lombok.Data;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 解析工具
 */
@Data
public class ParseUtils {

    private static final Log log = LogFactory.get();

    public static DomainParse domain(Class clazz){
        String className = clazz.getSimpleName();
        log.info("className:{}", className);

        // getResource with an empty name yields the URL of the package directory holding the class
        // file; the assertion rejects a null result before the path is built.
        URL classUrl = clazz.getResource("");
        AssertUtils.notNull(classUrl, "class URL not found");
        // Example: a package URL ending in /app/target/classes/com/a/ for class User becomes
        // /app/src/main/java/com/a/User.java; a URL without target/classes/ is left as is before
        // the file name is appended.
        String javaSrcPath = String.valueOf(classUrl).replace("target/classes/", "src/main/java/") + clazz.getSimpleName() + ".java";
        log.info("class文件路径:{}", javaSrcPath);

        CompilationUnit compilationUnit = null;
        try {
            compilationUnit = JavaParser.parse(FileUtil.file(javaSrcPath));
        } catch (FileNotFoundException e) {
            log.error("JavaParser解析失败");
            // A missing source file is rethrown as IllegalArgumentException carrying the computed
            // path.
            throw new IllegalArgumentException("JavaParser解析失败:" + javaSrcPath, e);
        }
        log.info("JavaParser解析成功");

        DomainParse domainParse = new DomainParse();
        domainParse.setClassName(className);
        domainParse.setJavaSrcPath(javaSrcPath);
        List<DomainParse.Field> fieldList = new ArrayList<>();
        // Only a class whose simple name matches is searched; if none is found the returned field
        // list stays empty.
        compilationUnit.getClassByName(className).ifPresent(c -> {
            // findAll searches all descendants, so fields of nested classes that pass the private,
            // non-static, non-final filter are included too.
            c.findAll(FieldDeclaration.class).stream()
                    .filter(fd -> fd.getModifiers().contains(Modifier.PRIVATE) && !fd.getModifiers().contains(Modifier.STATIC) && !fd.getModifiers().contains(Modifier.FINAL))
                    .forEach(fd -> {
                        NodeList<VariableDeclarator> variables = fd.getVariables();
                        variables.forEach(v -> {
                            // One entry per declarator: private int a, b; yields two fields that
                            // share the declaration's comment.
                            DomainParse.Field field = domainParse.createField();
                            String name = v.getNameAsString();
                            String type = v.getTypeAsString();

                            field.setName(name);
                            field.setType(type);

                            fd.getComment().ifPresent(comment -> {
                                String content = comment.getContent();
                                content = cleanCommentContent(content);
                                field.setComment(content);
                            });

                            fieldList.add(field);
                        });
                    });
        });
        domainParse.setFieldList(fieldList);
        return domainParse;
    }

    public static List<MethodParse> method(Class clazz){
        String className = clazz.getSimpleName();
        log.info("className:{}", className);

        URL classUrl = clazz.getResource("");
        AssertUtils.notNull(classUrl, "class URL not found");
        String javaSrcPath = String.valueOf(classUrl).replace("target/classes/", "src/main/java/") + clazz.getSimpleName() + ".java";
        log.info("class文件路径:{}", javaSrcPath);

        CompilationUnit compilationUnit = null;
        try {
            compilationUnit = JavaParser.parse(FileUtil.file(javaSrcPath));
        } catch (FileNotFoundException e) {
            log.error("JavaParser解析失败");
            throw new IllegalArgumentException("JavaParser解析失败:" + javaSrcPath, e);
        }
        log.info("JavaParser解析成功");

        List<MethodParse> methodParses = new ArrayList<>();
        compilationUnit.getClassByName(className).ifPresent(c -> {
            // Only public methods that are neither static nor final are kept, including any found
            // in nested classes.
            c.findAll(MethodDeclaration.class).stream()
                    .filter(md -> md.getModifiers().contains(Modifier.PUBLIC) && !md.getModifiers().contains(Modifier.STATIC) && !md.getModifiers().contains(Modifier.FINAL))
                    .forEach(md -> {
                        MethodParse methodParse = new MethodParse();
                        methodParse.setName(md.getName().asString());

                        md.getJavadoc().ifPresent(javaDoc -> {
                            methodParse.setDescription(javaDoc.getDescription().toText());
                            javaDoc.getBlockTags()
                                    .stream()
                                    .filter(javadocBlockTag -> "param".equals(javadocBlockTag.getTagName()))
                                    .forEach(jbt -> {
                                String name = jbt.getName().get();
                                String content = jbt.getContent().toText();

                                methodParse.addParam(name, content);
                            });
                            // The add sits inside the Javadoc branch, so a method without a
                            // Javadoc comment is left out of the result.
                            methodParses.add(methodParse);
                        });

                    });
        });
        return methodParses;
    }

    /**
     * Reparses the source on every call and returns the first method with exactly this name, or
     * null when none matches or the method has no Javadoc.
     */
    public static MethodParse method(Class clazz, String methodName){
        List<MethodParse> methodParses = method(clazz);
        for (MethodParse methodParse : methodParses) {
            if(methodName.equals(methodParse.getName())){
                return methodParse;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        method(Xyj.class, "req");
        method(Xyj.class);
        System.out.println();
    }

    /**
     * 清理注释内容
     * @param content 注释内容
     * @return str
     */
    public static String cleanCommentContent(String content){
        // Removes every asterisk and line break, including ones inside the text, then trims; for
        // example a body made of a line break, ' * user name' and another line break becomes 'user
        // name'.
        return content.replace("*", "").replace("\n", "").trim();
    }

    /**
     * Returned by unifyType for any type name it does not recognise.
     */
    private static final String TYPE_MODEL = "unkown";

    /**
     * 统一类型
     * @param className javaParser解析时获取的类名边形
     * @return simple type
     */
    public static String unifyType(String className){
        // Only the part after the last dot is compared, ignoring case, so java.math.BigDecimal
        // gives double and Long or Boolean map like their primitives; a generic name such as
        // List<String> matches nothing and gives the fallback.
        String[] cPaths = className.split("\\.");
        String rawType = cPaths[cPaths.length-1];

        if("byte".equalsIgnoreCase(rawType)){
            return "byte";
        }else if("short".equalsIgnoreCase(rawType)){
            return "short";
        }else if("int".equalsIgnoreCase(rawType) || "Integer".equalsIgnoreCase(rawType) || "BigInteger".equalsIgnoreCase(rawType)){
            return "int";
        }else if("long".equalsIgnoreCase(rawType)){
            return "long";
        }else if("float".equalsIgnoreCase(rawType)){
            return "float";
        }else if("double".equalsIgnoreCase(rawType) || "BigDecimal".equalsIgnoreCase(rawType)){
            return "double";
        }else if("boolean".equalsIgnoreCase(rawType)){
            return "boolean";
        }else if("char".equalsIgnoreCase(rawType) || "Character".equalsIgnoreCase(rawType)){
            return "char";
        }else if("String".equalsIgnoreCase(rawType)){
            return "string";
        }else if("date".equalsIgnoreCase(rawType) || "ZonedDateTime".equalsIgnoreCase(rawType)){
            return "date";
        }else if("file".equalsIgnoreCase(rawType)){
            return "file";
        }else{
            return TYPE_MODEL;
        }
    }

    /**
     * Resolves the raw type against java.util only and checks that it is a Collection; a class
     * outside java.util or an unknown name gives false.
     */
    public static boolean isCollectionType(String className){
        String[] cPaths = className.split("\\.");
        String genericType = cPaths[cPaths.length-1];
        // Picks the last dot-separated piece containing '<'; for java.util.List<com.a.User> that
        // piece is List<com, so the raw type is List and the result is true.
        for (String cPath : cPaths) {
            if(cPath.contains("<")){
                genericType = cPath;
            }
        }

        int genericLeftIndex = genericType.indexOf("<");
        String rawType;
        if(genericLeftIndex != -1){
            rawType = genericType.substring(0, genericLeftIndex);
        }else{
            rawType = genericType;
        }

        String collectionClassName = "java.util." + rawType;
        try {
            Class collectionClass = Class.forName(collectionClassName);
            // Map types give false here because Map does not extend Collection.
            return Collection.class.isAssignableFrom(collectionClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
