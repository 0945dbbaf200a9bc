/*
 * Converts a Java object into a JavaScript object inside the Cocos script engine by reflection.
 * Public fields are turned into a chain of JavaScript statements: strings become escaped template
 * literals, boxed primitives are written as text, lists become arrays and other objects are
 * handled recursively. The top-level call evaluates the whole script at once and returns the name
 * of the global it bound. A static counter numbers the temporary variables, and each top-level
 * conversion resets it, so conversions must not overlap.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ObjectAdapter {
    private static final String TAG = "ObjectAdapter";
    private static ObjectAdapter instance = null;
    /**
     * Suffix for the next temporary variable. It is shared across all callers and reset to 0 by
     * convertToJsObject.
     */
    public static int JsObIndex = 0;

    /**
     * Lazily creates one shared instance, with no locking.
     */
    public static ObjectAdapter GetInstance() {
        if(instance != null) return instance;
        instance = new ObjectAdapter();
        return instance;
    }

    // Emits JS statements rebuilding obj's public fields; the top-level call evaluates them
    // and binds the result to a global named after the class.
    private String convertToJsObjectEx(Object obj, boolean hasDeclared, StringBuilder stringBuilder) {
        Class cls = obj.getClass();
        // Nested objects take the next numbers depth-first. For example, a root with a field b
        // holding an object with int n=3 emits var jsObject_0= {}, then var jsObject_1= {},
        // jsObject_1.n=3, then jsObject_0.b=jsObject_1.
        String jsObName = "jsObject_" + JsObIndex++;
        stringBuilder.append("var " + jsObName + "= {};\r\n");
        // Only public fields, including inherited ones, are converted.
        Field[] fields = cls.getFields();
        try {
            for (Field field : fields) {
                Object fieldObj = field.get(obj);
                String fieldName = field.getName();
                String line = "";
                if(fieldObj == null) {
                    // A null field becomes an empty object, not null.
                    line = jsObName + "." + fieldName + "={}";
                } else {
                    if(isString(fieldObj.getClass())) {
                        line = jsObName + "." + fieldName + "=" + getJsStr(fieldObj);
                    } else if(isPrimitive(fieldObj.getClass())) {
                        line = jsObName + "." + fieldName + "=" + fieldObj;
                    } else if(isList(fieldObj)) {
                        stringBuilder.append(jsObName + "." + fieldName + "=[]" + ";\r\n");
                        List list = (List)fieldObj;
                        for (int i = 0; i < list.size(); ++i) {
                            Object element = list.get(i);
                            // List elements may be strings, boxed primitives or objects; objects
                            // recurse and are pushed by their temporary name.
                            String elementName = isString(element.getClass()) ? getJsStr(element)
                                    : isPrimitive(element.getClass()) ? String.valueOf(element)
                                    : convertToJsObjectEx(element, false, stringBuilder);
                            stringBuilder.append(jsObName + "." + fieldName + ".push(" + elementName + ")" + ";\r\n");
                        }
                        // The array was already filled with push statements, so no assignment line
                        // is added.
                        continue;
                    } else {
                        String fieldJsObName = convertToJsObjectEx(fieldObj, false, stringBuilder);
                        line = jsObName + "." + fieldName + "=" + fieldJsObName;
                    }
                }
                stringBuilder.append(line + ";\r\n");
            }
            if(hasDeclared) {
                String declaredName = cls.getName().replace(".", "_");
                stringBuilder.append("var " + declaredName + "=" + jsObName + ";\r\n");
                // Only the top-level call evaluates. Recursive calls just add statements to the
                // shared builder and return their temporary name.
                Cocos2dxJavascriptJavaBridge.evalString(stringBuilder.toString());
                Log.d(TAG, "ConvertToJsObjectEx: " + stringBuilder.toString().replaceFirst("\r\n", " rn "));
                return declaredName;
            }
        } catch (Exception e) {
            Log.d(TAG, "ConvertToJsObject: " + e.getMessage());
            return "";
        }
        return jsObName;
    }

    /**
     * The returned name is a global that stays in the script engine. A later conversion of the
     * same class overwrites it.
     */
    public String convertToJsObject(Object obj) {
        JsObIndex = 0;
        StringBuilder sb = new StringBuilder();
        return convertToJsObjectEx(obj, true, sb);
    }

    // Quotes the value as a JS template literal
    public String getJsStr(Object obj) {
        String str = obj.toString();
        // An empty string maps to undefined rather than an empty literal.
        if(str.isEmpty()) return "undefined";
        // Backslashes are doubled first so the escapes added next are not doubled again. The
        // backtick and $ escapes stop the text from ending the literal or starting an
        // interpolation; for example, a`b becomes `a\`b`.
        str = str.replace("\\", "\\\\");
        str = str.replace("`", "\\`");
        str = str.replace("$", "\\$");
        return ("`" + str + "`");
    }

    public boolean isArray(Object obj) {
        return obj.getClass().isArray();
    }

    public boolean isList(Object obj) {
        return obj instanceof List;
    }

    /**
     * Matches the boxed wrapper types only, since field values arrive boxed through reflection.
     * Their toString output is emitted as is.
     */
    public boolean isPrimitive(Class argCls) {
        String className = argCls.getName();
        return  className.equals("java.lang.Boolean") ||
                className.equals("java.lang.Character") ||
                className.equals("java.lang.Byte") ||
                className.equals("java.lang.Short") ||
                className.equals("java.lang.Integer") ||
                className.equals("java.lang.Long") ||
                className.equals("java.lang.Float") ||
                className.equals("java.lang.Double");
    }

    public boolean isString(Class argCls) {
        String className = argCls.getName();
        return className.equals("java.lang.String");
    }
}
