/*
 * Stand-in for the response to a Graph API request of the Facebook SDK 3 (see Request): the
 * answered object or an error. getGraphObjectAs gives the object through a typed interface whose
 * getters read its fields (getId reads "id", getFirstName "first_name").
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Response {
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    Response(JSONObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        if (graphObject == null) {
            return null;
        }
        Object view = Proxy.newProxyInstance(graphObjectClass.getClassLoader(), new Class<?>[] { graphObjectClass },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (method.getDeclaringClass() == Object.class) {
                            if (name.equals("equals")) {
                                return proxy == args[0];
                            } else if (name.equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            }
                            return graphObject.toString();
                        }
                        // The SDK's proxy also serves setters and the GraphObject methods; here
                        // any call but an argument-free getter throws.
                        if (!name.startsWith("get") || args != null) {
                            throw new UnsupportedOperationException(name);
                        }
                        // Values come back as stored, where the SDK's proxy converts them to the
                        // getter's return type.
                        Object value = graphObject.opt(fieldName(name.substring(3)));
                        return value == JSONObject.NULL ? null : value;
                    }
                });
        return graphObjectClass.cast(view);
    }

    private static String fieldName(String getterName) {
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < getterName.length(); i++) {
            char c = getterName.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    field.append('_');
                }
                field.append(Character.toLowerCase(c));
            } else {
                field.append(c);
            }
        }
        return field.toString();
    }
}
