/* Stand-in for the platform's automation service (not the platform's code): operations by id and alias, injection, the method chosen by the input. */
package org.nuxeo.ecm.automation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.BlobList;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.runtime.api.Framework;

public class AutomationService {

    private final Map<String, Class<?>> operations = new HashMap<>();

    public void putOperation(Class<?> type) {
        Operation operation = type.getAnnotation(Operation.class);
        // Here a second class with the same id or alias silently replaces the first; the
        // platform's putOperation refuses an id already bound unless told to replace it.
        operations.put(operation.id(), type);
        Arrays.stream(operation.aliases()).forEach(alias -> operations.put(alias, type));
    }

    public Object run(OperationContext ctx, String operationId) throws OperationException {
        return run(ctx, operationId, Map.of());
    }

    public Object run(OperationContext ctx, OperationChain chain) throws OperationException {
        Object result = ctx.getInput();
        for (OperationParameters parameters : chain.getOperations()) {
            result = run(ctx, parameters.id(), parameters.map());
            ctx.setInput(result);
        }
        return result;
    }

    public Object run(OperationContext ctx, String operationId, Map<String, ?> params) throws OperationException {
        Class<?> type = operations.get(operationId);
        if (type == null) {
            // An unknown id raises a plain OperationException here, where the platform raises its
            // subclass OperationNotFoundException.
            throw new OperationException("No operation with id " + operationId);
        }
        try {
            Object operation = type.getDeclaredConstructor().newInstance();
            inject(operation, ctx, params);
            return invoke(operation, ctx);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof OperationException ? (OperationException) cause
                    : new OperationException("Failed to invoke operation " + operationId, cause);
        } catch (ReflectiveOperationException e) {
            throw new OperationException("Cannot run operation " + operationId, e);
        }
    }

    private void inject(Object operation, OperationContext ctx, Map<String, ?> params)
            throws ReflectiveOperationException, OperationException {
        for (Class<?> c = operation.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(Context.class)) {
                    Class<?> t = field.getType();
                    field.set(operation, t == CoreSession.class ? ctx.getCoreSession()
                            : t == OperationContext.class ? ctx : Framework.getService(t));
                }
                Param param = field.getAnnotation(Param.class);
                if (param == null) {
                    continue;
                }
                Object value = params.get(param.name());
                if (value == null && !param.alias().isEmpty()) {
                    value = params.get(param.alias());
                }
                if (value != null) {
                    field.set(operation, convert(value, field.getType(), ctx));
                } else if (param.required() && field.get(operation) == null) {
                    throw new OperationException("Failed to inject parameter '" + param.name() + "'");
                }
            }
        }
    }

    /**
     * Only the types listed below are converted, and any other type fails. The platform converts
     * further types, such as dates from strings, through its type adapters.
     */
    private static Object convert(Object value, Class<?> type, OperationContext ctx) throws OperationException {
        if (type.isInstance(value) || (type.isPrimitive() && !(value instanceof String))) {
            return value;
        }
        if (type == String.class) {
            return value instanceof Collection ? String.join(",", (Collection<String>) value) : value.toString();
        }
        if (type == DocumentRef.class) {
            return value instanceof DocumentModel ? ((DocumentModel) value).getRef() : ref(value.toString());
        }
        if (type == DocumentModel.class) {
            return ctx.getCoreSession().getDocument(value instanceof DocumentRef ? (DocumentRef) value : ref(value.toString()));
        }
        if (type == StringList.class) {
            return new StringList(value instanceof Collection ? (Collection<String>) value
                    : value instanceof String[] ? Arrays.asList((String[]) value) : Arrays.asList(value.toString().split(",")));
        }
        if (type == Properties.class && value instanceof Map) {
            Properties properties = new Properties();
            ((Map<?, ?>) value).forEach((k, v) -> properties.put(String.valueOf(k), String.valueOf(v)));
            return properties;
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value.toString());
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value.toString());
        }
        throw new OperationException("Cannot convert " + value + " to " + type.getSimpleName());
    }

    private static DocumentRef ref(String value) {
        return value.startsWith("/") ? new PathRef(value) : new IdRef(value);
    }

    /** Runs the method taking the input as it is, else one taking it converted, else one taking each item of a list. */
    private Object invoke(Object operation, OperationContext ctx) throws ReflectiveOperationException {
        Object input = ctx.getInput();
        List<Method> methods = new ArrayList<>();
        Arrays.stream(operation.getClass().getMethods())
              .filter(m -> m.isAnnotationPresent(OperationMethod.class))
              .forEach(methods::add);
        // When several methods fit, the first in getMethods order wins, an order Java leaves
        // unspecified; the platform ranks them by the priority on @OperationMethod.
        for (Method m : methods) {
            if (m.getParameterCount() == 0 || (input != null && m.getParameterTypes()[0].isInstance(input))) {
                return result(m, operation, m.getParameterCount() == 0 ? new Object[0] : new Object[] { input }, input);
            }
        }
        for (Method m : methods) {
            Class<?> p = m.getParameterTypes()[0];
            if (p == DocumentRef.class && input instanceof DocumentModel) {
                return result(m, operation, new Object[] { ((DocumentModel) input).getRef() }, input);
            }
            if (p == DocumentModel.class && input instanceof DocumentRef) {
                return result(m, operation, new Object[] { ctx.getCoreSession().getDocument((DocumentRef) input) }, input);
            }
        }
        for (Method m : methods) {
            if (input instanceof Collection && m.getParameterTypes()[0] == DocumentModel.class) {
                List<Object> results = new ArrayList<>();
                for (Object item : (Collection<?>) input) {
                    Object result = m.invoke(operation, item);
                    if (result != null) {
                        results.add(result);
                    }
                }
                if (m.getReturnType() == void.class) {
                    return input;
                }
                @SuppressWarnings({ "rawtypes", "unchecked" })
                List<Object> collected = m.getReturnType() == Blob.class ? (List) new BlobList() : (List) new DocumentModelListImpl();
                collected.addAll(results);
                return collected;
            }
        }
        throw new NoSuchMethodException("No method of " + operation.getClass().getSimpleName() + " takes " + input);
    }

    private static Object result(Method m, Object operation, Object[] args, Object input) throws ReflectiveOperationException {
        Object result = m.invoke(operation, args);
        return m.getReturnType() == void.class ? input : result;
    }
}
